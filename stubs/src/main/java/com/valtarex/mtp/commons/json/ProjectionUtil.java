// Stand-in for the MTP platform's API: builds the field list of a Filter.
package com.valtarex.mtp.commons.json;

import java.util.Arrays;
import java.util.List;

public final class ProjectionUtil {

    private ProjectionUtil() {
    }

    public static List<String> includeFields(String... fields) {
        return Arrays.asList(fields);
    }
}

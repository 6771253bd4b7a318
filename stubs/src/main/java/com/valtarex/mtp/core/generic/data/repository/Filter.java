// Stand-in for the MTP platform's API: which documents a domain service reads, and which of their fields.
package com.valtarex.mtp.core.generic.data.repository;

import java.util.List;

public class Filter {

    /** A MongoDB query as JSON text; null matches every document. */
    private String query;

    /** The fields to load; null loads every field. */
    private List<String> propertyNames;

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public List<String> getPropertyNames() {
        return propertyNames;
    }

    public void setPropertyNames(List<String> propertyNames) {
        this.propertyNames = propertyNames;
    }
}

// Stand-in for the MTP platform's API: the platform calls this with each event it raises.
package com.valtarex.mtp.core.generic.handlers;

import com.fasterxml.jackson.databind.JsonNode;

public interface OnEntryAdded {

    JsonNode onEntryAdded(JsonNode event);
}

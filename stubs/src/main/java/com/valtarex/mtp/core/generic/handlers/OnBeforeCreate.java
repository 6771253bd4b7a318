// Stand-in for the MTP platform's API: the platform calls this before it stores a new document.
package com.valtarex.mtp.core.generic.handlers;

import com.fasterxml.jackson.databind.JsonNode;

public interface OnBeforeCreate {

    JsonNode onBeforeCreate(JsonNode dataIn);
}

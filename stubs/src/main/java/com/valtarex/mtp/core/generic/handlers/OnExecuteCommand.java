// Stand-in for the MTP platform's API: the platform calls this to run a job command.
package com.valtarex.mtp.core.generic.handlers;

import com.fasterxml.jackson.databind.JsonNode;

public interface OnExecuteCommand {

    JsonNode onExecuteCommand(JsonNode job);
}

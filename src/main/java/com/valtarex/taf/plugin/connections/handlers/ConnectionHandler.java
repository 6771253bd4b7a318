/*
 * Runs before a connection document is created. It rejects a connection whose two ends are the
 * same connector of one device, then looks up both device names to set the connection names, and
 * finally passes the document to ConnectionUtils.adjustContext. The same ObjectNode is changed in
 * place and returned.
 */
package com.valtarex.taf.plugin.connections.handlers;

import static com.valtarex.taf.plugin.connections.ConnectionConstants.SOURCE_CONNECTOR;
import static com.valtarex.taf.plugin.connections.ConnectionConstants.SOURCE_ID;
import static com.valtarex.taf.plugin.connections.ConnectionConstants.TARGET_CONNECTOR;
import static com.valtarex.taf.plugin.connections.ConnectionConstants.TARGET_ID;

import com.valtarex.mtp.core.generic.handlers.OnBeforeCreate;
import com.valtarex.mtp.core.model.exception.MtpRuntimeException;
import com.valtarex.taf.plugin.connections.ConnectionResources;
import com.valtarex.taf.plugin.connections.service.ConnectionService;
import com.valtarex.taf.plugin.connections.utils.ConnectionUtils;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;

/**
 * This class handles onBeforeCreate of Connections. It will also set the connection
 * names. It validates that a connection to the same device uses separate openings.
 **/
public class ConnectionHandler implements OnBeforeCreate {

    private static final Logger LOGGER = LoggerFactory
        .getLogger(ConnectionHandler.class);

    @Autowired
    private ConnectionUtils utils;

    @Autowired
    private ConnectionService connectionService;

    @Override
    public JsonNode onBeforeCreate(JsonNode dataIn) {
        LOGGER.debug("ConnectionHandler.onBeforeCreate called.");
        ObjectNode connection = (ObjectNode) dataIn;
        // Validation comes first, so a rejected document triggers no name lookups and is left
        // unchanged.
        validateConnectionToSameOpening(connection);
        setNames(connection);
        utils.adjustContext(connection);
        return dataIn;
    }

    /**
     * sourceId and targetId must both be present; if either is missing, get returns null and the
     * asText call throws.
     */
    private void setNames(ObjectNode connection) {
        String sourceName = connectionService
            .getAssetName(connection.get(SOURCE_ID).asText());
        String targetName = connectionService
            .getAssetName(connection.get(TARGET_ID).asText());
        connectionService.updateConnectionNames(connection,
                                                sourceName,
                                                targetName);
    }

    private void validateConnectionToSameOpening(ObjectNode connection) {
        String sourceID = connection.get(SOURCE_ID).asText();
        // A missing connector field counts as an empty string, so two missing connectors on the
        // same device are treated as equal and rejected.
        String sourceConnector = connection.get(SOURCE_CONNECTOR) == null ? ""
                : connection.get(SOURCE_CONNECTOR).asText();
        String targetID = connection.get(TARGET_ID).asText();
        String targetConnector = connection.get(TARGET_CONNECTOR) == null ? ""
                : connection.get(TARGET_CONNECTOR).asText();
        
        // Ids and connectors compare ignoring case. For example, sourceId dev1 and targetId DEV1
        // with connectors A and a is rejected, while connectors A and B on the same device pass.
        if (sourceID.equalsIgnoreCase(targetID)
                && sourceConnector.equalsIgnoreCase(targetConnector)) {
            LOGGER.error("Connection to the same device must be on seperate openings");
            // The exception carries HTTP 400 and the same-device message key, and it propagates
            // out of onBeforeCreate before any names are set.
            throw new MtpRuntimeException(null,
                                          HttpStatus.BAD_REQUEST,
                                          ConnectionResources.ERROR_CONNECTION_TO_SAME_DEVICE_CONNECTOR);            
        }
    }
}

/*
 * Fills in display names for connection JSON objects and looks up asset names.
 * updateConnectionNames writes any given source and target names into the connection, then calls
 * updateName, which builds a name like source[label]->target[label] only when the connection has
 * none. getConnectorLabel picks the bracketed label for each side. getAssetName fetches just the
 * name of one asset from the assets domain service.
 */
package com.valtarex.taf.plugin.connections.service;

import com.valtarex.mtp.commons.json.ProjectionUtil;
import com.valtarex.mtp.core.generic.data.repository.Filter;
import com.valtarex.mtp.core.generic.service.DomainService;
import com.valtarex.mtp.core.generic.service.DomainServiceFactory;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.StringUtils;

public class ConnectionService {
    private static final String CONNECTOR_START = "[", CONNECTOR_END = "]", CONNECTION_TO = "->";

    @Autowired
    private DomainServiceFactory factory;

    /**
     * Names must be written before updateName runs, because it reads sourceName and targetName
     * back from the connection; blank or null arguments leave existing values in place.
     */
    public void updateConnectionNames(ObjectNode connection, String sourceName, String targetName) {
        // override the source/target names if given
        if (StringUtils.hasText(sourceName))
            connection.put("sourceName", sourceName);
        if (StringUtils.hasText(targetName))
            connection.put("targetName", targetName);
        // set the connection name if it is missing
        updateName(connection);
    }

    public void updateName(ObjectNode connection) {
        // get the source/target names from the connection
        String sourceName = connection.path("sourceName").asText();
        // path never returns null, so a missing name field yields an empty string and the derived
        // name then starts or ends with the arrow.
        String targetName = connection.path("targetName").asText();
        // only replace the name if one hasn't been given
        if (!connection.has("name")) {
            // build the new name using the source name
            StringBuilder name = new StringBuilder();
            name.append(sourceName);
            String sourceConnectorLabel = getConnectorLabel(connection, true);
            if (StringUtils.hasText(sourceConnectorLabel)) {
                name.append(CONNECTOR_START);
                name.append(sourceConnectorLabel);
                name.append(CONNECTOR_END);
            }
            // add the destination to the connection name
            name.append(CONNECTION_TO);

            // add the target name to the connection
            name.append(targetName);
            String targetConnectorLabel = getConnectorLabel(connection, false);
            if (StringUtils.hasText(targetConnectorLabel)) {
                name.append(CONNECTOR_START);
                name.append(targetConnectorLabel);
                name.append(CONNECTOR_END);
            }
            // For example, sourceName Pump with sourceConnectorLabel out and targetName Tank with
            // no target label gives Pump[out]->Tank.
            connection.put("name", name.toString());
        }
    }

    /**
     * Returns null when no assets service is registered or the asset has no name field; the filter
     * limits the fetched fields to name.
     */
    public String getAssetName(String id) {
        String name = null;
        // get the asset information from the assets domain
        DomainService service = factory.get("assets");
        if (service != null) {
            Filter filter = new Filter();
            filter.setPropertyNames(ProjectionUtil.includeFields("name"));
            JsonNode asset = service.getById(id, filter);
            if (asset != null && asset.has("name")) {
                name = asset.get("name").asText();
            }
        }
        return name;
    }

    private String getConnectorLabel(ObjectNode dataIn, boolean source) {
        String connectorLabelField = source ? "sourceConnectorLabel" : "targetConnectorLabel";
        String connectorProgrammaticNameField = source ? "sourceConnectorProgrammaticName" : "targetConnectorProgrammaticName";
        // An explicit label wins even when blank, in which case no brackets are added and the
        // programmatic name is not consulted; a blank or UNKNOWN programmatic name also yields
        // null.
        if (dataIn.has(connectorLabelField)) {
            return dataIn.get(connectorLabelField).asText();
        } else if (dataIn.has(connectorProgrammaticNameField)) {
            String connector = dataIn.get(connectorProgrammaticNameField).asText();
            if (StringUtils.hasText(connector) && !"UNKNOWN".equals(connector)) {
                return connector;
            }
        }
        return null;
    }

}

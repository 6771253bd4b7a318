package com.valtarex.taf.plugin.connections.handlers;

import static com.valtarex.taf.plugin.connections.ConnectionConstants.CONNECTION_NAME;
import static com.valtarex.taf.plugin.connections.ConnectionConstants.CONNECTION_SOURCE_NAME;
import static com.valtarex.taf.plugin.connections.ConnectionConstants.CONNECTION_TARGET_NAME;
import static com.valtarex.taf.plugin.connections.ConnectionConstants.DEVICE_SERVICE;
import static com.valtarex.taf.plugin.connections.ConnectionConstants.PATH;
import static com.valtarex.taf.plugin.connections.ConnectionConstants.SOURCE_CONNECTOR;
import static com.valtarex.taf.plugin.connections.ConnectionConstants.SOURCE_CONNECTOR_LABEL;
import static com.valtarex.taf.plugin.connections.ConnectionConstants.SOURCE_ID;
import static com.valtarex.taf.plugin.connections.ConnectionConstants.TARGET_CONNECTOR;
import static com.valtarex.taf.plugin.connections.ConnectionConstants.TARGET_CONNECTOR_LABEL;
import static com.valtarex.taf.plugin.connections.ConnectionConstants.TARGET_ID;

import com.valtarex.mtp.commons.json.ProjectionUtil;
import com.valtarex.mtp.core.generic.data.repository.Filter;
import com.valtarex.mtp.core.generic.handlers.OnEntryAdded;
import com.valtarex.mtp.core.generic.service.DomainService;
import com.valtarex.mtp.core.generic.service.DomainServiceFactory;
import com.valtarex.taf.plugin.connections.service.ConnectionService;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Iterator;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.query.Criteria;

/**
 * This class is responsible to handle the changing of the device name.
 * When the device name changes, we must update the source name and target name for the connections that have changed device name.
 *
 */
public class AssetNameChangeListener implements OnEntryAdded {

    @Autowired
    private ConnectionService connectionService;

    @Autowired
    private DomainServiceFactory domainServiceFactory;

    /**
     * Nested keys read from the event: data.type, data.path and data.delta. resourceId is read at
     * the top level.
     */
    private static final String[] TYPE_PATH = new String[] { "data", "type" };
    private static final String[] PATH_PATH = new String[] { "data", "path" };
    private static final String[] DELTA_PATH = new String[] { "data", "delta" };

    private static final String EVENT_RESOURCE_ID = "resourceId";
    private static final String AFTER_UPDATE_EVENT = "AfterUpdateEvent";
    private static final String DELTA_ELEMENT_OPERATION = "op";
    private static final String DELTA_ELEMENT_PATH = "path";
    private static final String DELTA_ELEMENT_OPERATION_REPLACE = "replace";
    private static final String DELTA_ELEMENT_PATH_DEVICE_NAME = "/name";

    @Override
    public JsonNode onEntryAdded(JsonNode event) {
        // path() returns a missing node instead of null. Absent fields therefore fail the type
        // checks below rather than throwing.
        JsonNode type = getPath(event, TYPE_PATH);
        JsonNode path = getPath(event, PATH_PATH);
        JsonNode delta = getPath(event, DELTA_PATH);
        JsonNode resourceId = event.path(EVENT_RESOURCE_ID);

        if (isDeviceNameChangeEvent(type, path, delta, resourceId)) {
            String id = resourceId.asText();
            updateConnectionNames(id);
        }

        return event;
    }

    /**
     * This method tests if the event fired contains the devices.name change. Only in this case it will return true.
     */
    private boolean isDeviceNameChangeEvent(JsonNode type, JsonNode path, JsonNode delta, JsonNode resourceId) {
        // True only for an AfterUpdateEvent on the devices path, with a textual resourceId and a
        // delta entry replacing /name. Other entries in the same delta do not matter, and any
        // other event shape is ignored.
        if (type.isTextual() && path.isTextual() && delta.isArray() && resourceId.isTextual()) {
            if (AFTER_UPDATE_EVENT.equals(type.asText())) {
                if (DEVICE_SERVICE.equals(path.asText())) {
                    Iterator<JsonNode> deltaIterator = delta.elements();
                    while (deltaIterator.hasNext()) {
                        JsonNode deltaElement = deltaIterator.next();
                        if (deltaElement.isObject()) {
                            if (DELTA_ELEMENT_OPERATION_REPLACE.equals(deltaElement.path(DELTA_ELEMENT_OPERATION).asText())) {
                                if (DELTA_ELEMENT_PATH_DEVICE_NAME.equals(deltaElement.path(DELTA_ELEMENT_PATH).asText())) {
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * This method updates the connections for which the source or target name of the device with id assetId has changed.
     */
    private void updateConnectionNames(String assetId) {
        // A null or empty new name skips the update, so connections keep their current names.
        String assetNewName = connectionService.getAssetName(assetId);
        if (StringUtils.isNotEmpty(assetNewName)) {
            DomainService connections = domainServiceFactory.get(PATH);
            // search for connections where asset is either source or target.
            Filter filter = new Filter();

            Criteria query = new Criteria();
            query.orOperator(Criteria.where(SOURCE_ID).is(assetId), Criteria.where(TARGET_ID).is(assetId));
            filter.setQuery(query.getCriteriaObject().toString());
            // Only these fields are loaded, so updateName sees the ids, the names and the
            // connector fields.
            filter.setPropertyNames(
                ProjectionUtil.includeFields("_id", CONNECTION_NAME, CONNECTION_SOURCE_NAME,
                    CONNECTION_TARGET_NAME, SOURCE_CONNECTOR, SOURCE_CONNECTOR_LABEL,
                    TARGET_CONNECTOR, TARGET_CONNECTOR_LABEL, SOURCE_ID, TARGET_ID));

            // Each connection that matches gets its own patch.
            connections.forEach(filter, con -> updateConnection(connections, assetId, assetNewName, con));
        }
    }

    /**
     * Update the names of the connection. The updates are done for con parameter.
     *
     * @param connections - domain service to update the connections.
     * @param assetId - the id of the asset that has changed name.
     * @param assetNewName - the new name for the asset.
     * @param con - our current connection in the loop.
     */
    private void updateConnection(DomainService connections, String assetId, String assetNewName, JsonNode con) {
        // The fetched node is modified only to compute names. Only patchConnection is written
        // back.
        ObjectNode connection = (ObjectNode) con;
        // get connection id for our update.
        String connectionId = connection.get("_id").asText();
        // this patch is used for setting the names to the connections.
        ObjectNode patchConnection = JsonNodeFactory.instance.objectNode();
        // remember the old connection name, so we can compare old name with new name.
        String storedConnectionName = connection.path(CONNECTION_NAME).asText();

        // first step is to remove old name, as updateName will calculate the connection name and it will not update if connection name exists.
        connection.remove(CONNECTION_NAME);
        // this method will update connection name. Note, it will not update if connection name exists.
        connectionService.updateName(connection);
        // Computed from the stored source and target names, which still hold the old asset name.
        // This is the name the connection would get by default before the rename.
        String newConnectionName = connection.path(CONNECTION_NAME).asText();

        String sourceId = connection.path(SOURCE_ID).asText();
        String targetId = connection.path(TARGET_ID).asText();

        // this piece of code is just for updating connection source name and target name.
        if (assetId.equals(sourceId)) {
            patchConnection.put(CONNECTION_SOURCE_NAME, assetNewName);
        }
        if (assetId.equals(targetId)) {
            patchConnection.put(CONNECTION_TARGET_NAME, assetNewName);
        }

        // Equal means the stored name was the generated default, so it is regenerated from the new
        // asset name. A name that differs from the default is left as stored.
        if (StringUtils.equals(storedConnectionName, newConnectionName)) {
            // the stored name was the computed one, so recompute it from the new source or target name.
            connection.remove(CONNECTION_NAME);

            if (assetId.equals(sourceId)) {
                connection.put(CONNECTION_SOURCE_NAME, assetNewName);
            }
            if (assetId.equals(targetId)) {
                connection.put(CONNECTION_TARGET_NAME, assetNewName);
            }

            connectionService.updateName(connection);
            String name = connection.path(CONNECTION_NAME).asText();
            // The name is patched only in the default-name case.
            patchConnection.put(CONNECTION_NAME, name);
        }

        connections.patchUpdate(connectionId, patchConnection);
    }

    /**
     * Follows the keys in order. Any missing step yields a missing node, never null.
     */
    private JsonNode getPath(JsonNode node, String[] paths) {
        JsonNode result = node;
        for (String path : paths) {
            result = result.path(path);
        }
        return result;
    }

}

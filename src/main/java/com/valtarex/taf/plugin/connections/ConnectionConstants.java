/*
 * Collects the string keys shared across the plugin: domain service paths such as those passed to
 * DomainServiceFactory.get, and the JSON field names read from and written to connection
 * documents.
 */
package com.valtarex.taf.plugin.connections;

public class ConnectionConstants {

    /**
     * The private constructor keeps this constants holder from being instantiated.
     */
    private ConnectionConstants() {

    }

    // connections
    public static final String PATH = "connections";
    public static final String PATH_POWER = "powerconnections";
    public static final String DEVICE_SERVICE = "devices";

    /**
     * These fields hold the ids of the two linked devices, and queries match a device against
     * either one.
     */
    public static final String SOURCE_ID = "sourceId";
    public static final String SOURCE_CONNECTOR = "sourceConnectorProgrammaticName";
    public static final String SOURCE_CONNECTOR_LABEL = "sourceConnectorLabel";
    public static final String TARGET_ID = "targetId";
    public static final String TARGET_CONNECTOR = "targetConnectorProgrammaticName";
    public static final String TARGET_CONNECTOR_LABEL = "targetConnectorLabel";

    public static final String UKNOWN_OPENING = "UNKNOWN";
    public static final String CONTEXT_SEPARATOR = "-";
    public static final String CONNECTION_NAME = "name";
    public static final String CONNECTION_SOURCE_NAME = "sourceName";
    public static final String CONNECTION_TARGET_NAME = "targetName";

    public static final String CONTEXT_FIELD = "context";
    public static final String PARAMETER_DATA = "parameterData";
    public static final String DEVICE_ID = "deviceId";
    public static final String RECURSIVE_DELETE = "recursiveDelete";
    public static final String ASSET_SERVICE = "assets";
    /**
     * This has the same value as CONNECTION_NAME, so both name the same JSON field.
     */
    public static final String BASE_OBJECT_NAME = "name";

}

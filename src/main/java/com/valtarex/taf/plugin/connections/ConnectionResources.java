/*
 * Holds the message keys for the plugin's error messages; ConnectionHandler passes one of them to
 * an MtpRuntimeException that carries HTTP 400.
 */
package com.valtarex.taf.plugin.connections;

public class ConnectionResources {

    /**
     * The private constructor keeps this key holder from being instantiated.
     */
    private ConnectionResources() {

    }

    public static final String ERROR_DEVICE_SERVICE_MISSING = "taf-plugin-connections.error.device.service.missing";
    public static final String ERROR_CONNECTION_SERVICE_MISSING = "taf-plugin-connections.error.connection.service.missing";
    public static final String ERROR_MISSING_REQUIRED_FIELD = "taf-plugin-connections.error.missing.requred.field";
    public static final String ERROR_DUPLICATE_CONNECTION = "taf-plugin-connections.error.duplicate.connection";
    public static final String ERROR_CONNECTION_TO_SAME_DEVICE_CONNECTOR = "taf-plugin-connections.error.connection.to.same.device.connector";
}

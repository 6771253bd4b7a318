/*
 * Rebuilds a connection's context field from its _type and both connector programmatic names.
 */
package com.valtarex.taf.plugin.connections.utils;

import com.fasterxml.jackson.databind.node.ObjectNode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class ConnectionUtils {
	private static final Logger LOGGER = LoggerFactory.getLogger(ConnectionUtils.class);

	public void adjustContext(ObjectNode connection) {
		// All three fields must be present, since get returns null for a missing one; for example,
		// link, out and in give link-out-in.
		String newContext = connection.get("_type").asText() + "-" + connection.get("sourceConnectorProgrammaticName").asText()
				+ "-" + connection.get("targetConnectorProgrammaticName").asText();
		connection.put("context", newContext);
		LOGGER.debug("Adjusted the context to={}", newContext);
	}
}

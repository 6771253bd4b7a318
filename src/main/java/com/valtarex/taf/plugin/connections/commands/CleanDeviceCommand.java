package com.valtarex.taf.plugin.connections.commands;

import static com.valtarex.taf.plugin.connections.ConnectionConstants.DEVICE_ID;
import static com.valtarex.taf.plugin.connections.ConnectionConstants.DEVICE_SERVICE;
import static com.valtarex.taf.plugin.connections.ConnectionConstants.PARAMETER_DATA;
import static com.valtarex.taf.plugin.connections.ConnectionConstants.PATH;
import static com.valtarex.taf.plugin.connections.ConnectionConstants.RECURSIVE_DELETE;
import static com.valtarex.taf.plugin.connections.ConnectionConstants.SOURCE_ID;
import static com.valtarex.taf.plugin.connections.ConnectionConstants.TARGET_ID;

import com.valtarex.mtp.core.generic.data.repository.Filter;
import com.valtarex.mtp.core.generic.handlers.OnExecuteCommand;
import com.valtarex.mtp.core.generic.service.DomainService;
import com.valtarex.mtp.core.generic.service.DomainServiceFactory;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.mongodb.core.query.Criteria;

/**
 * Job command that deletes every connection from or to a device. When recursiveDelete is set, it
 * also deletes the devices that the device's outgoing connections point at.
 */
public class CleanDeviceCommand implements OnExecuteCommand {

    private static final Logger LOGGER = LoggerFactory.getLogger(CleanDeviceCommand.class);

    @Autowired
    private DomainServiceFactory domainServiceFactory;

    @Override
    public ObjectNode onExecuteCommand(JsonNode job) {
        // The job must carry parameterData with a deviceId, or this throws a NullPointerException.
        // recursiveDelete is false when absent.
        ObjectNode jobData = (ObjectNode) job.get(PARAMETER_DATA);
        // get the id of the device for cleanning up
        String deviceId = jobData.get(DEVICE_ID).asText();
        // recursive parameter, do we delete or just clean the device from DB.
        boolean recursiveDelete = jobData.get(RECURSIVE_DELETE) != null
                        ? jobData.get(RECURSIVE_DELETE).asBoolean()
                        : false;
        // All ids are collected before anything is deleted. Deleting while paging would shift the
        // later pages being read.
        DomainService connectionService = domainServiceFactory.get(PATH);
        List<String> connectionIds = new ArrayList<String>();
        List<String> deviceIds = new ArrayList<String>();
        // compute the connections and device(s) to delete.
        computeConnectionsAndDevices(deviceId,
                                     connectionService,
                                     connectionIds,
                                     deviceIds);
        // delete the connections
        deleteConnections(connectionService, connectionIds);
        // if recursive delete device
        if (recursiveDelete) {
            // A device reached by several outgoing connections is listed once per connection, so
            // delete is called for it more than once.
            deleteDevices(deviceIds);
        }
        // Returns the job parameters as received.
        return jobData;
    }

    /**
     * Delete one or more connection in DB.
     * @param connectionService the connection domain service used to persist
     * changes to the DB.
     * @param connectionIds list of the connection ids to be deleted.
     */
    private void deleteConnections(DomainService connectionService,
                                   List<String> connectionIds) {
        // delete all the found connections either pointing to
        // or from device.
        for (String id : connectionIds) {
            LOGGER.debug("Deleting connectionId: " + id);
            connectionService
                             .delete(id);
        }
    }

    /**
     * This method computes the connection and refered devices from connection
     * that connect from or to the cleanup device.
     * @param deviceId the device to be cleaned.
     * @param connectionService the connection domain service to use.
     * @param connectionIds array with ids to deleted in DB later.
     * @param deviceIds array with devices to be deleted later.
     */
    private void computeConnectionsAndDevices(String deviceId,
                                              DomainService connectionService,
                                              List<String> connectionIds,
                                              List<String> deviceIds) {
        // to find all connections either pointing to or from
        // the device we try to delete; the id is passed as a value, not as query text
        Filter primFilter = new Filter();
        Criteria query = new Criteria();
        // Matches connections with the device at either end. A connection from the device to
        // itself matches once.
        query.orOperator(Criteria.where(SOURCE_ID).is(deviceId), Criteria.where(TARGET_ID).is(deviceId));
        primFilter.setQuery(query.getCriteriaObject().toString());
        // get all connections either from or to our device
        Page<JsonNode> primPage = connectionService.getPage(new PageRequest(0, 100),
                                                            primFilter);
        // holds page number used to iterate through pages.
        int pageNum = 0;
        // hold the total pages number
        int totalPages = primPage.getTotalPages();
        // iterate through all pages retrieving connections.
        while (pageNum < totalPages) {
            // collect the connection ids of the current page.
            primPage.forEach(
                            node -> connectionIds.add(node.get("_id").asText()));
            // get the refered devices
            primPage.forEach(node -> addDevice(node, deviceId, deviceIds));
            // Page 0 is fetched before the loop, and a further page is fetched only if one
            // remains. With 250 matches at 100 per page, totalPages is 3 and pages 0, 1 and 2 are
            // read. With no matches, totalPages is 0 and nothing is collected.
            pageNum++;
            // is there a next page
            if (pageNum < totalPages) {
                // yes, then just read the next page
                primPage = connectionService
                                            .getPage(new PageRequest(pageNum, 100),
                                                     primFilter);
            }
        }
    }

    /**
     * Consider JsonNode in order to check if it is a connection to insert refered
     * device.
     * @param node JsonNode expected to contain a connection
     * @param deviceId device to ignore in case it is found in refered devices.
     * @param deviceIds List of devices to delete later in case recursive is used.
     */
    private void addDevice(JsonNode node, String deviceId, List<String> deviceIds) {
        // get source and target ids from JSON node we parsed
        String src = node.get(SOURCE_ID).asText();
        // Both sourceId and targetId must be present, or this throws. The comparison ignores case,
        // while the query matched exactly.
        String tgt = node.get(TARGET_ID).asText();
        // only the target of a connection starting at the cleaned
        // device is added to the list.
        // A connection from the device to itself adds nothing, so the cleaned device stays.
        if (src.equalsIgnoreCase(deviceId) && !tgt.equalsIgnoreCase(deviceId)) {
            deviceIds.add(tgt);
        }
    }

    /**
     * This method delete all the refered devices in the list.
     * @param deviceIds list of the devices to be deleted.
     */
    private void deleteDevices(List<String> deviceIds) {
        // get devices domain service
        DomainService deviceService = domainServiceFactory.get(DEVICE_SERVICE);
        // delete all devices on the list.
        deviceIds.forEach((deviceId) -> {
                            // Deletes run in list order. An exception stops the remaining
                            // deletions, and the connections are already gone by then.
                            deviceService.delete(deviceId);
                        });
    }
}

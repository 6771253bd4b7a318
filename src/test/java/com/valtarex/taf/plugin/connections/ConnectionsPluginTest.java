/*
 * Checks the connections plug-in's create handler, device-rename listener, clean-device command
 * and name builder by calling their beans straight from the context, with no platform request in
 * between. Each test starts with a fresh factory, an in-memory MongoDB with empty collections, and
 * a context built over it, and then seeds three assets. Documents are written as single-quoted
 * JSON, parsed by the one shared mapper and written or read through the factory's domain services.
 * The factory maps 'assets' and 'devices' to one collection, so a device patched under one path is
 * read under the other.
 */
package com.valtarex.taf.plugin.connections;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.valtarex.mtp.core.generic.data.repository.Filter;
import com.valtarex.mtp.core.generic.handlers.OnBeforeCreate;
import com.valtarex.mtp.core.generic.handlers.OnEntryAdded;
import com.valtarex.mtp.core.generic.handlers.OnExecuteCommand;
import com.valtarex.mtp.core.generic.service.DomainServiceFactory;
import com.valtarex.mtp.core.model.exception.MtpRuntimeException;
import com.valtarex.mtp.host.PluginHost;
import com.valtarex.taf.plugin.connections.service.ConnectionService;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.json.JsonReadFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.http.HttpStatus;

/** The plug-in's jobs, reached by bean name in the Spring context that PluginHost builds over the stand-in store. */
class ConnectionsPluginTest {

    /**
     * Single quotes are allowed so the JSON literals need no escaped double quotes inside Java
     * strings; every helper parses with this mapper.
     */
    private static final ObjectMapper MAPPER = JsonMapper.builder().enable(JsonReadFeature.ALLOW_SINGLE_QUOTES).build();

    private DomainServiceFactory factory;
    private AnnotationConfigApplicationContext context;

    @BeforeEach
    void load() throws JsonProcessingException {
        factory = new DomainServiceFactory();
        // load registers this factory as a singleton before the refresh, so the plug-in's beans
        // read and write the same domains the helpers use.
        context = PluginHost.load(factory);
        // The tests rely on these ids and names: d1 is Pump, d2 is Valve and d3 is Tank.
        store("assets", "{'_id':'d1','name':'Pump'}");
        store("assets", "{'_id':'d2','name':'Valve'}");
        store("assets", "{'_id':'d3','name':'Tank'}");
    }

    @AfterEach
    void close() {
        // The context is closed while the store it was built over is still open; the factory then
        // closes the client and the in-memory server, so no data carries over to the next test.
        context.close();
        factory.close();
    }

    @Test
    void createSetsNamesAndContextAndRefusesTheSameDeviceAndOpening() throws JsonProcessingException {
        // There is no source label, so the source connector shows its programmatic name 'out',
        // while the target shows its label 'Inlet' rather than 'in'; context joins the type and
        // both programmatic names with '-'.
        JsonNode created = create("{'_type':'pipe','sourceId':'d1','sourceConnectorProgrammaticName':'out',"
                + "'targetId':'d2','targetConnectorProgrammaticName':'in','targetConnectorLabel':'Inlet'}");
        assertEquals("Pump", created.get("sourceName").asText());
        assertEquals("Valve", created.get("targetName").asText());
        assertEquals("Pump[out]->Valve[Inlet]", created.get("name").asText());
        assertEquals("pipe-out-in", created.get("context").asText());

        // The two ends differ only in case ('d1'/'D1', 'p1'/'P1'), and the handler must still
        // refuse the connection with BAD_REQUEST.
        MtpRuntimeException refused = assertThrows(MtpRuntimeException.class, () -> create("{'_type':'pipe',"
                + "'sourceId':'d1','sourceConnectorProgrammaticName':'p1','targetId':'D1','targetConnectorProgrammaticName':'P1'}"));
        assertEquals(HttpStatus.BAD_REQUEST, refused.getStatus());
        assertEquals(ConnectionResources.ERROR_CONNECTION_TO_SAME_DEVICE_CONNECTOR, refused.getMessage());

        // The same device with different connectors is allowed.
        assertEquals("Pump[p1]->Pump[p2]", create("{'_type':'pipe','sourceId':'d1','sourceConnectorProgrammaticName':'p1',"
                + "'targetId':'d1','targetConnectorProgrammaticName':'p2'}").get("name").asText());
    }

    @Test
    void renamingADeviceRenamesItsConnectionsButKeepsOwnNames() throws JsonProcessingException {
        // create only enriches the document, so each result is stored here explicitly; c2 carries
        // its own name, and c3 joins d2 to itself.
        store("connections", create("{'_id':'c1','_type':'pipe','sourceId':'d1','sourceConnectorProgrammaticName':'out',"
                + "'targetId':'d2','targetConnectorProgrammaticName':'in','targetConnectorLabel':'Inlet'}"));
        store("connections", create("{'_id':'c2','_type':'pipe','name':'Main line','sourceId':'d2',"
                + "'sourceConnectorProgrammaticName':'out','targetId':'d1','targetConnectorProgrammaticName':'in'}"));
        store("connections", create("{'_id':'c3','_type':'pipe','sourceId':'d2','sourceConnectorProgrammaticName':'p1',"
                + "'targetId':'d2','targetConnectorProgrammaticName':'p2'}"));
        // This patch changes the stored name only; no connection changes until the event below is
        // handled.
        factory.get("devices").patchUpdate("d2", json("{'name':'Valve 2'}"));

        // renamed fixes resourceId at d2, the device renamed above.
        renamed("{'type':'AfterUpdateEvent','path':'devices','delta':[{'op':'replace','path':'/name'}]}");

        JsonNode c1 = find("connections", "c1");
        assertEquals("Valve 2", c1.get("targetName").asText());
        assertEquals("Pump[out]->Valve 2[Inlet]", c1.get("name").asText());
        JsonNode c2 = find("connections", "c2");
        assertEquals("Valve 2", c2.get("sourceName").asText());
        assertEquals("Main line", c2.get("name").asText());
        JsonNode c3 = find("connections", "c3");
        // c3 has d2 at both ends, so its name must show the new name twice.
        assertEquals("Valve 2", c3.get("targetName").asText());
        assertEquals("Valve 2[p1]->Valve 2[p2]", c3.get("name").asText());
    }

    @Test
    void eventsOfAnotherShapeChangeNoConnection() throws JsonProcessingException {
        store("connections", create("{'_id':'c1','_type':'pipe','sourceId':'d1','sourceConnectorProgrammaticName':'out',"
                + "'targetId':'d2','targetConnectorProgrammaticName':'in'}"));
        factory.get("devices").patchUpdate("d2", json("{'name':'Valve 2'}"));

        // Each of these three events differs from the one that triggers a rename in one field
        // only: path 'assets', delta path '/colour' or type 'AfterCreateEvent'.
        renamed("{'type':'AfterUpdateEvent','path':'assets','delta':[{'op':'replace','path':'/name'}]}");
        renamed("{'type':'AfterUpdateEvent','path':'devices','delta':[{'op':'replace','path':'/colour'}]}");
        renamed("{'type':'AfterCreateEvent','path':'devices','delta':[{'op':'replace','path':'/name'}]}");

        // No label was given, so 'in' is still shown, and the old name 'Valve' stays.
        assertEquals("Pump[out]->Valve[in]", find("connections", "c1").get("name").asText());
    }

    @Test
    void cleaningADeviceDeletesAllItsConnectionsAndRecursivelyTheDevicesTheyPointAt() throws JsonProcessingException {
        // 101 identical connections from d1 to d2; all of them must be deleted.
        for (int i = 0; i < 101; i++) {
            store("connections", "{'sourceId':'d1','targetId':'d2'}");
        }
        store("connections", "{'sourceId':'d3','targetId':'d1'}");
        store("connections", "{'sourceId':'d2','targetId':'d3'}");

        clean("{'parameterData':{'deviceId':'d1'}}");
        // Only d2->d3 is left: connections with d1 as source or as target are removed.
        assertEquals(1, all("connections").size());
        // Without recursiveDelete no asset is deleted, d1 included.
        assertEquals(3, all("assets").size());

        store("connections", "{'sourceId':'d1','targetId':'d2'}");
        store("connections", "{'sourceId':'d3','targetId':'d1'}");
        store("connections", "{'sourceId':'d1','targetId':'d1'}");
        // The store now holds d2->d3 from the first round plus these three.
        clean("{'parameterData':{'deviceId':'d1','recursiveDelete':true}}");
        // d2 is the target of d1->d2, so it is deleted; d3 is only a source of a d1 connection and
        // stays, although d2->d3 is still stored; d1 survives its own self-connection.
        assertNull(find("devices", "d2"));
        assertNotNull(find("devices", "d3"));
        assertNotNull(find("devices", "d1"));
    }

    @Test
    void updateNameUsesLabelsThenUsableProgrammaticNamesAndKeepsAGivenName() throws JsonProcessingException {
        // The empty source label gives the source no bracket although its programmatic name is p1,
        // and a target programmatic name of 'UNKNOWN' gives none either.
        assertEquals("A->B", name("{'sourceName':'A','targetName':'B','sourceConnectorLabel':'',"
                + "'sourceConnectorProgrammaticName':'p1','targetConnectorProgrammaticName':'UNKNOWN'}"));
        assertEquals("A[p1]->B[x]", name("{'sourceName':'A','targetName':'B','sourceConnectorProgrammaticName':'p1',"
                + "'targetConnectorLabel':'x','targetConnectorProgrammaticName':'p2'}"));
        // A blank programmatic name counts as missing, so no bracket is added.
        assertEquals("A->B", name("{'sourceName':'A','targetName':'B','sourceConnectorProgrammaticName':' '}"));
        // A name that is present, even an empty one, is kept and not rebuilt.
        assertEquals("", name("{'name':'','sourceName':'A','targetName':'B'}"));
    }

    private JsonNode json(String text) throws JsonProcessingException {
        return MAPPER.readTree(text);
    }

    private void store(String path, String document) throws JsonProcessingException {
        store(path, json(document));
    }

    private void store(String path, JsonNode document) {
        // The store's create writes _id into this same node, and a new ObjectId when it has none.
        factory.get(path).create(document);
    }

    private JsonNode find(String path, String id) {
        // An empty Filter loads every field; null comes back when no document has that id.
        return factory.get(path).getById(id, new Filter());
    }

    private List<JsonNode> all(String path) {
        List<JsonNode> documents = new ArrayList<>();
        factory.get(path).forEach(new Filter(), documents::add);
        return documents;
    }

    private JsonNode create(String connection) throws JsonProcessingException {
        // The handler's result is returned without being stored.
        return context.getBean("connectionHandler", OnBeforeCreate.class).onBeforeCreate(json(connection));
    }

    private void renamed(String data) throws JsonProcessingException {
        ObjectNode event = MAPPER.createObjectNode().put("resourceId", "d2");
        event.set("data", json(data));
        // The data goes under "data", with the renamed device's id beside it as resourceId.
        context.getBean("assetNameChangeListener", OnEntryAdded.class).onEntryAdded(event);
    }

    private void clean(String job) throws JsonProcessingException {
        context.getBean("cleanDeviceCommand", OnExecuteCommand.class).onExecuteCommand(json(job));
    }

    private String name(String connection) throws JsonProcessingException {
        ObjectNode node = (ObjectNode) json(connection);
        // updateName changes the node in place, so the name is read from it afterwards.
        context.getBean("connectionService", ConnectionService.class).updateName(node);
        return node.get("name").asText();
    }
}

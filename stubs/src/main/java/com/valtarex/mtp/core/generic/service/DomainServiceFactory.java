// Stand-in for the MTP platform's store: its MongoDB-backed domains, kept on an in-memory MongoDB server
// (mongo-java-server) bound to a free port on loopback while this factory is open.
package com.valtarex.mtp.core.generic.service;

import com.mongodb.MongoClient;
import com.mongodb.ServerAddress;
import com.mongodb.client.MongoDatabase;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.util.HashMap;
import java.util.Map;

public class DomainServiceFactory implements AutoCloseable {

    private final MongoServer server = new MongoServer(new MemoryBackend());
    private final MongoClient client = new MongoClient(new ServerAddress(server.bind()));
    private final Map<String, DomainService> domains = new HashMap<>();

    public DomainServiceFactory() {
        MongoDatabase database = client.getDatabase("mtp");
        DomainService assets = new DomainService(database.getCollection("assets"));
        domains.put("connections", new DomainService(database.getCollection("connections")));
        domains.put("assets", assets);
        // devices are assets: both domains reach the one collection
        domains.put("devices", assets);
    }

    /** The domain service of that path, or null for a domain the platform doesn't have. */
    public DomainService get(String path) {
        return domains.get(path);
    }

    @Override
    public void close() {
        client.close();
        server.shutdown();
    }
}

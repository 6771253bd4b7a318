// Stand-in for the MTP platform's store: one domain's documents in one collection of the in-memory MongoDB,
// going in and coming out as Jackson nodes with their _id as a string.
package com.valtarex.mtp.core.generic.service;

import com.valtarex.mtp.core.generic.data.repository.Filter;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.mongodb.BasicDBObject;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Projections;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.bson.Document;
import org.bson.types.ObjectId;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;

public class DomainService {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final MongoCollection<Document> collection;

    DomainService(MongoCollection<Document> collection) {
        this.collection = collection;
    }

    /** The document with that id, with the filter's fields, or null when there is none. */
    public JsonNode getById(String id, Filter filter) {
        Document found = project(collection.find(Filters.eq("_id", id)), filter).first();
        return found == null ? null : toNode(found);
    }

    public void forEach(Filter filter, Consumer<JsonNode> consumer) {
        for (Document document : find(filter)) {
            consumer.accept(toNode(document));
        }
    }

    public Page<JsonNode> getPage(Pageable pageable, Filter filter) {
        List<JsonNode> content = new ArrayList<>();
        for (Document document : find(filter).skip(pageable.getOffset()).limit(pageable.getPageSize())) {
            content.add(toNode(document));
        }
        return new PageImpl<>(content, pageable, collection.countDocuments(query(filter)));
    }

    /** Sets the patch's fields on the document and leaves its other fields. */
    public void patchUpdate(String id, JsonNode patch) {
        collection.updateOne(Filters.eq("_id", id), new Document("$set", toDocument(patch)));
    }

    public void delete(String id) {
        collection.deleteOne(Filters.eq("_id", id));
    }

    /** Stores the document, with its _id as a string, and a new one when it has none. */
    public JsonNode create(JsonNode document) {
        ObjectNode stored = (ObjectNode) document;
        stored.put("_id", stored.path("_id").asText(new ObjectId().toHexString()));
        collection.insertOne(toDocument(stored));
        return stored;
    }

    private FindIterable<Document> find(Filter filter) {
        return project(collection.find(query(filter)), filter);
    }

    private static BasicDBObject query(Filter filter) {
        return filter.getQuery() == null ? new BasicDBObject() : BasicDBObject.parse(filter.getQuery());
    }

    private static FindIterable<Document> project(FindIterable<Document> found, Filter filter) {
        List<String> fields = filter.getPropertyNames();
        return fields == null ? found : found.projection(Projections.include(fields));
    }

    @SuppressWarnings("unchecked")
    private static Document toDocument(JsonNode node) {
        return new Document(MAPPER.convertValue(node, Map.class));
    }

    private static JsonNode toNode(Document document) {
        return MAPPER.convertValue(document, JsonNode.class);
    }
}

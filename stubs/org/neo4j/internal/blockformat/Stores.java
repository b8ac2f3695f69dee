// Stands in for the host database's block-format store: entities in memory in id order, properties in key order.
package org.neo4j.internal.blockformat;

import java.util.Map;
import java.util.TreeMap;

public class Stores implements AutoCloseable {
    public final DatabaseLayout databaseLayout;
    public final VectorStores vectorStores = new VectorStores();
    final TreeMap<Long, Node> nodes = new TreeMap<>();
    final TreeMap<Long, Relationship> relationships = new TreeMap<>();
    private long lastCommittedTransactionId;

    public Stores(DatabaseLayout databaseLayout) {
        this.databaseLayout = databaseLayout;
    }

    public void createNode(long id, Map<String, Object> properties, String... labels) {
        commit(properties);
        nodes.put(id, new Node(labels, new TreeMap<>(properties)));
    }

    public void createRelationship(long id, long startNode, long endNode, String type, Map<String, Object> properties) {
        commit(properties);
        relationships.put(id, new Relationship(startNode, endNode, type, new TreeMap<>(properties)));
    }

    // Every write is its own transaction; a float[] value is what the vector stores hold.
    private void commit(Map<String, Object> properties) {
        if (properties.values().stream().anyMatch(float[].class::isInstance)) {
            vectorStores.containsVectorData = true;
        }
        lastCommittedTransactionId++;
    }

    public long lastCommittedTransactionId() {
        return lastCommittedTransactionId;
    }

    public BlockNodeCursor.BlockCursorType cursorSelector() {
        return BlockNodeCursor.BlockCursorType.BLOCK;
    }

    @Override
    public void close() {
        nodes.clear();
        relationships.clear();
    }

    interface Entity {
        Map<String, Object> properties();
    }

    record Node(String[] labels, Map<String, Object> properties) implements Entity {}

    record Relationship(long start, long end, String type, Map<String, Object> properties) implements Entity {}
}

// Host database stand-in: block-format store.
package org.neo4j.internal.blockformat;

import java.util.Map;
import java.util.TreeMap;

public class Stores implements AutoCloseable {
    public final DatabaseLayout databaseLayout;
    public final VectorStores vectorStores = new VectorStores();
    final TreeMap<Long, Entity> nodes = new TreeMap<>();
    final TreeMap<Long, Entity> relationships = new TreeMap<>();
    private long lastCommittedTransactionId;

    public Stores(DatabaseLayout databaseLayout) {
        this.databaseLayout = databaseLayout;
    }

    public void createNode(long id, Map<String, Object> properties, String... labels) {
        commit(properties);
        nodes.put(id, new Entity(labels, 0, 0, null, new TreeMap<>(properties)));
    }

    public void createRelationship(long id, long startNode, long endNode, String type, Map<String, Object> properties) {
        commit(properties);
        relationships.put(id, new Entity(null, startNode, endNode, type, new TreeMap<>(properties)));
    }

    // Each write is a transaction; float[] values are vectors.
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

    public void close() {
        nodes.clear();
        relationships.clear();
    }

    record Entity(String[] labels, long start, long end, String type, Map<String, Object> properties) {}
}

// Stands in for the host database's shared store cursors.
package org.neo4j.storageengine.api.cursor;

public interface StoreCursors extends AutoCloseable {
    @Override
    void close();
}

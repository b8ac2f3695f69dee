// Host database stand-in: shared store cursors.
package org.neo4j.storageengine.api.cursor;

public interface StoreCursors extends AutoCloseable {
    @Override
    default void close() {}
}

// Host database stand-in: page cursor context.
package org.neo4j.io.pagecache.context;

public record CursorContext(String tag) implements AutoCloseable {
    public void close() {}
}

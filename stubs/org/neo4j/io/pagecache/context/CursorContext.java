// Stands in for the host database's page cursor context.
package org.neo4j.io.pagecache.context;

public record CursorContext(String tag) implements AutoCloseable {
    @Override
    public void close() {}
}

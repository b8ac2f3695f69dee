// Stands in for the host database's cursor context factory.
package org.neo4j.io.pagecache.context;

public class CursorContextFactory {
    public CursorContext create(String tag) {
        return new CursorContext(tag);
    }
}

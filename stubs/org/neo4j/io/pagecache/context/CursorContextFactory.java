// Host database stand-in: cursor context factory.
package org.neo4j.io.pagecache.context;

public class CursorContextFactory {
    public CursorContext create(String tag) {
        return new CursorContext(tag);
    }
}

// Stands in for the host database's cached store cursors over one block-format store.
package org.neo4j.internal.blockformat;

import org.neo4j.io.pagecache.context.CursorContext;
import org.neo4j.storageengine.api.cursor.StoreCursors;

public class BlockCachedStoreCursors implements StoreCursors {
    public BlockCachedStoreCursors(Stores stores, CursorContext cursorContext) {}

    @Override
    public void close() {}
}

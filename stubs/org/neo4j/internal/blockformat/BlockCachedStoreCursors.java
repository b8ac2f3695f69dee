// Host database stand-in: cached store cursors.
package org.neo4j.internal.blockformat;

import org.neo4j.io.pagecache.context.CursorContext;
import org.neo4j.storageengine.api.cursor.StoreCursors;

public class BlockCachedStoreCursors implements StoreCursors {
    public BlockCachedStoreCursors(Stores stores, CursorContext cursorContext) {}
}

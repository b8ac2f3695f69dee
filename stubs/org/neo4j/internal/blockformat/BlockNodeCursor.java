// Host database stand-in: block-format node cursor.
package org.neo4j.internal.blockformat;

import org.neo4j.io.pagecache.context.CursorContext;
import org.neo4j.memory.MemoryTracker;
import org.neo4j.storageengine.api.cursor.StoreCursors;

public class BlockNodeCursor extends BlockEntityCursor {
    public enum BlockCursorType { SPD, BLOCK }

    public BlockNodeCursor(Stores stores, CursorAccessPatternTracer tracer, CursorContext context, StoreCursors storeCursors, MemoryTracker memoryTracker, BlockCursorType type) {
        super(stores.nodes);
    }

    public String[] labels() {
        return current.getValue().labels();
    }
}

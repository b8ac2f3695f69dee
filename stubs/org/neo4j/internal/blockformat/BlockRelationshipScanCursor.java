// Host database stand-in: block-format relationship cursor.
package org.neo4j.internal.blockformat;

import org.neo4j.io.pagecache.context.CursorContext;
import org.neo4j.memory.MemoryTracker;
import org.neo4j.storageengine.api.cursor.StoreCursors;

public class BlockRelationshipScanCursor extends BlockEntityCursor {
    public BlockRelationshipScanCursor(Stores stores, CursorAccessPatternTracer tracer, CursorContext context, StoreCursors storeCursors, MemoryTracker memoryTracker, BlockNodeCursor.BlockCursorType type) {
        super(stores.relationships);
    }

    public long sourceNodeReference() {
        return current.getValue().start();
    }

    public long targetNodeReference() {
        return current.getValue().end();
    }

    public String type() {
        return current.getValue().type();
    }
}

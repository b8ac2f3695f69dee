// Host database stand-in: block-format property cursor.
package org.neo4j.internal.blockformat;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

import org.neo4j.io.pagecache.context.CursorContext;
import org.neo4j.memory.MemoryTracker;
import org.neo4j.storageengine.api.cursor.StoreCursors;

public class BlockPropertyCursor implements AutoCloseable {
    private Iterator<Map.Entry<String, Object>> iterator = Collections.emptyIterator();
    private Map.Entry<String, Object> current;

    public BlockPropertyCursor(Stores stores, CursorAccessPatternTracer tracer, CursorContext context, StoreCursors storeCursors, MemoryTracker memoryTracker, BlockNodeCursor.BlockCursorType type) {}

    void load(Map<String, Object> properties) {
        iterator = properties.entrySet().iterator();
    }

    public boolean next() {
        current = iterator.hasNext() ? iterator.next() : null;
        return current != null;
    }

    public String propertyKey() {
        return current.getKey();
    }

    public Object propertyValue() {
        return current.getValue();
    }

    public void close() {}
}

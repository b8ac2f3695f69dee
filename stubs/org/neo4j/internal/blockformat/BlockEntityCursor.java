// Host database stand-in: entity cursor base.
package org.neo4j.internal.blockformat;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.NavigableMap;

import org.neo4j.storageengine.api.PropertySelection;

abstract class BlockEntityCursor implements AutoCloseable {
    private final NavigableMap<Long, Stores.Entity> entities;
    private Iterator<Map.Entry<Long, Stores.Entity>> iterator = Collections.emptyIterator();
    Map.Entry<Long, Stores.Entity> current;

    BlockEntityCursor(NavigableMap<Long, Stores.Entity> entities) {
        this.entities = entities;
    }

    public void scan() {
        iterator = entities.entrySet().iterator();
    }

    public void single(long id) {
        iterator = entities.subMap(id, true, id, true).entrySet().iterator();
    }

    public boolean next() {
        current = iterator.hasNext() ? iterator.next() : null;
        return current != null;
    }

    public long entityReference() {
        return current.getKey();
    }

    public void properties(BlockPropertyCursor propertyCursor, PropertySelection selection) {
        propertyCursor.load(current.getValue().properties());
    }

    public void close() {}
}

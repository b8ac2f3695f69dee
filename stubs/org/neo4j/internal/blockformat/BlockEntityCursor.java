// Stands in for what the host database's node and relationship cursors share: a walk over a store's entities in id order.
package org.neo4j.internal.blockformat;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.NavigableMap;

import org.neo4j.storageengine.api.PropertySelection;

abstract class BlockEntityCursor<E extends Stores.Entity> implements AutoCloseable {
    private final NavigableMap<Long, E> entities;
    private Iterator<Map.Entry<Long, E>> iterator = Collections.emptyIterator();
    Map.Entry<Long, E> current;

    BlockEntityCursor(NavigableMap<Long, E> entities) {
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

    @Override
    public void close() {}
}

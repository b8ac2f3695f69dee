/*
 * Feeds a batch import the nodes and relationships of a block-format store in id order, with
 * input node ids; a subclass's PropertiesReader decides where their properties are read.
 */
package org.neo4j.internal.blockformat.importer;

import java.io.Closeable;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.LongStream;

import org.neo4j.batchimport.api.ReadBehaviour;
import org.neo4j.batchimport.api.input.*;
import org.neo4j.internal.blockformat.*;
import org.neo4j.io.IOUtils;
import org.neo4j.io.pagecache.context.CursorContextFactory;
import org.neo4j.memory.MemoryTracker;
import org.neo4j.storageengine.api.PropertySelection;

import static org.neo4j.internal.blockformat.CursorAccessPatternTracer.NO_TRACING;

/**
 * Each of nodes(), relationships() and validateAndEstimate opens its own cursor context, store
 * cursors and cursors and closes them before returning, so these calls share no cursor state and
 * can run in any order before close(). The stores passed in are closed by close().
 */
public abstract class BlockBatchInput implements AutoCloseable {
    protected final Stores stores;
    protected final MemoryTracker memoryTracker;
    private final ReadBehaviour readBehaviour;
    /**
     * When set, node ids become positions among all the store's nodes in id order, so gaps in the
     * store's ids are closed up.
     */
    private final boolean compactNodeIdSpace;
    private final CursorContextFactory contextFactory;
    private final long firstNodeId;
    /**
     * When set, the store's own node ids are passed on unchanged, overriding both
     * compactNodeIdSpace and firstNodeId.
     */
    private final boolean actualNodeIds;
    /**
     * Reported by the estimates as both node updates and relationship updates.
     */
    private final boolean containsUpdates;
    private final boolean containsVectorData;

    protected BlockBatchInput(Stores stores, ReadBehaviour readBehaviour, boolean compactNodeIdSpace, MemoryTracker memoryTracker,
            CursorContextFactory contextFactory, long firstNodeId, boolean actualNodeIds, boolean containsUpdates,
            boolean containsVectorData) {
        this.stores = stores;
        this.readBehaviour = readBehaviour;
        this.compactNodeIdSpace = compactNodeIdSpace;
        this.memoryTracker = memoryTracker;
        this.contextFactory = contextFactory;
        this.firstNodeId = firstNodeId;
        this.actualNodeIds = actualNodeIds;
        this.containsUpdates = containsUpdates;
        this.containsVectorData = containsVectorData;
    }

    /**
     * Given a cursor already positioned on an entity, returns a property cursor over that entity's
     * properties; each scan creates one reader and closes it when the scan ends.
     */
    protected interface PropertiesReader extends Closeable {
        BlockPropertyCursor properties(BlockNodeCursor node);

        BlockPropertyCursor properties(BlockRelationshipScanCursor relationship);
    }

    protected abstract PropertiesReader newPropertiesReader();

    public void nodes(InputEntityVisitor visitor) throws IOException {
        try (final var context = contextFactory.create("nodes");
                final var storeCursors = new BlockCachedStoreCursors(stores, context);
                final var nodeCursor = new BlockNodeCursor(stores, NO_TRACING, context, storeCursors, memoryTracker, stores.cursorSelector());
                final var propertiesReader = newPropertiesReader()) {
            // The scan is expected to return nodes in ascending id order, so position equals the
            // node's index in the sorted id array that relationships() searches.
            nodeCursor.scan();
            // Left-out nodes count too, as relationships' ends do.
            for (long position = 0; nodeCursor.next(); position++) {
                if (readBehaviour.shouldIncludeNode(nodeCursor.labels())) {
                    // Example with compaction and a first node id of 100: store ids 0, 1, 2 and 5
                    // become 100, 101, 102 and 103, and skipping node 0 still leaves node 1 at
                    // 101.
                    visitor.node(inputNodeId(nodeCursor.entityReference(), position), nodeCursor.labels(),
                            read(propertiesReader.properties(nodeCursor)));
                }
            }
        }
    }

    public void relationships(InputEntityVisitor visitor) throws IOException {
        try (final var context = contextFactory.create("relationships");
                final var storeCursors = new BlockCachedStoreCursors(stores, context);
                final var nodeCursor = new BlockNodeCursor(stores, NO_TRACING, context, storeCursors, memoryTracker, stores.cursorSelector());
                final var relationshipCursor = new BlockRelationshipScanCursor(stores, NO_TRACING, context, storeCursors, memoryTracker, stores.cursorSelector());
                final var propertiesReader = newPropertiesReader()) {
            // A compacted id is a position among the store's node ids.
            final var nodeIds = compactNodeIdSpace && !actualNodeIds ? nodeIds(nodeCursor) : new long[0];
            // The node id array is filled by a full node scan before this relationship scan
            // starts; without compaction, or with actual ids, it stays empty and inputNodeId
            // ignores the binarySearch results.
            relationshipCursor.scan();
            while (relationshipCursor.next()) {
                if (readBehaviour.shouldIncludeRelationship(relationshipCursor.type())) {
                    final long start = relationshipCursor.sourceNodeReference();
                    final long end = relationshipCursor.targetNodeReference();
                    // binarySearch needs nodeIds in ascending order; example: over ids {0, 1, 2,
                    // 5}, a relationship from 1 to 2 finds positions 1 and 2, which become 101 and
                    // 102 with a first node id of 100.
                    visitor.relationship(inputNodeId(start, Arrays.binarySearch(nodeIds, start)),
                            inputNodeId(end, Arrays.binarySearch(nodeIds, end)),
                            relationshipCursor.type(),
                            read(propertiesReader.properties(relationshipCursor)));
                }
            }
        }
    }

    /**
     * Collects every node id in scan order, whether or not readBehaviour includes the node, and
     * keeps one long per node in memory.
     */
    private static long[] nodeIds(BlockNodeCursor nodeCursor) {
        final var nodeIds = LongStream.builder();
        nodeCursor.scan();
        while (nodeCursor.next()) {
            nodeIds.add(nodeCursor.entityReference());
        }
        return nodeIds.build().toArray();
    }

    /**
     * Example with a first node id of 100, node id 5 and position 3: actual ids give 5, compaction
     * gives 103, and otherwise the result is 105.
     */
    private long inputNodeId(long nodeId, long position) {
        if (actualNodeIds) {
            return nodeId;
        }
        return firstNodeId + (compactNodeIdSpace ? position : nodeId);
    }

    /**
     * Keys keep the cursor's order; a key seen twice keeps the later value; an entity with no
     * properties gives an empty map.
     */
    private static Map<String, Object> read(BlockPropertyCursor propertyCursor) {
        final var properties = new LinkedHashMap<String, Object>();
        while (propertyCursor.next()) {
            properties.put(propertyCursor.propertyKey(), propertyCursor.propertyValue());
        }
        return properties;
    }

    /**
     * Delegates to the overload with this input's own stores.
     */
    public Estimates validateAndEstimate(PropertySizeCalculator valueSizeCalculator, int numberOfThreads) {
        return validateAndEstimate(stores, valueSizeCalculator);
    }

    // Measures the given store's own properties, e.g. a property shard's.
    protected Estimates validateAndEstimate(Stores stores, PropertySizeCalculator valueSizeCalculator) {
        // Count, properties, their size.
        final var nodeTotals = new long[3];
        final var relationshipTotals = new long[3];
        // Counts the labels of every node, with readBehaviour not applied, so a node labelled A
        // and X adds 2; the entity and property totals skip no entity either.
        long labels = 0;
        try (final var context = contextFactory.create("estimates");
                final var storeCursors = new BlockCachedStoreCursors(stores, context);
                final var nodeCursor = new BlockNodeCursor(stores, NO_TRACING, context, storeCursors, memoryTracker, stores.cursorSelector());
                final var relationshipCursor = new BlockRelationshipScanCursor(stores, NO_TRACING, context, storeCursors, memoryTracker, stores.cursorSelector());
                final var propertyCursor = new BlockPropertyCursor(stores, NO_TRACING, context, storeCursors, memoryTracker, stores.cursorSelector())) {
            // One property cursor serves both loops; each properties() call repoints it at the
            // current entity before read() drains it.
            nodeCursor.scan();
            while (nodeCursor.next()) {
                labels += nodeCursor.labels().length;
                nodeCursor.properties(propertyCursor, PropertySelection.ALL_PROPERTIES);
                addTo(nodeTotals, read(propertyCursor), valueSizeCalculator);
            }
            relationshipCursor.scan();
            while (relationshipCursor.next()) {
                relationshipCursor.properties(propertyCursor, PropertySelection.ALL_PROPERTIES);
                addTo(relationshipTotals, read(propertyCursor), valueSizeCalculator);
            }
        }
        // Each totals array holds count, property count and summed size at indexes 0, 1 and 2, and
        // these feed the matching node and relationship arguments.
        return new Estimates(nodeTotals[0], relationshipTotals[0], nodeTotals[1], relationshipTotals[1],
                nodeTotals[2], relationshipTotals[2], labels, containsUpdates, containsUpdates);
    }

    /**
     * Example: an entity with {p=0, q=0}, under a calculator that gives a value's string length,
     * adds 1 to the count, 2 to the properties and 2 to the size.
     */
    private static void addTo(long[] totals, Map<String, Object> properties, PropertySizeCalculator valueSizeCalculator) {
        totals[0]++;
        totals[1] += properties.size();
        totals[2] += properties.values().stream().mapToLong(valueSizeCalculator::calculateSize).sum();
    }

    public boolean containsVectorData() {
        return containsVectorData;
    }

    /**
     * Closes only the stores, because the cursors and properties readers were already closed when
     * each scan returned; the test expects a failing close to surface as an UncheckedIOException.
     */
    @Override
    public void close() {
        IOUtils.closeAllUnchecked(stores);
    }
}

/*
 * Supplies a batch import with the nodes and relationships of a block-format store: it walks them
 * in id order, leaves out what the read behaviour rejects, gives each node its input id and reads
 * each entity's properties through the PropertiesReader that a subclass supplies, so a subclass
 * decides where properties live. Estimates count the entities and properties of one store.
 */
package org.neo4j.internal.blockformat.importer;

import java.io.Closeable;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.LongStream;

import org.neo4j.batchimport.api.ReadBehaviour;
import org.neo4j.batchimport.api.input.Estimates;
import org.neo4j.batchimport.api.input.InputEntityVisitor;
import org.neo4j.batchimport.api.input.PropertySizeCalculator;
import org.neo4j.internal.blockformat.BlockCachedStoreCursors;
import org.neo4j.internal.blockformat.BlockNodeCursor;
import org.neo4j.internal.blockformat.BlockPropertyCursor;
import org.neo4j.internal.blockformat.BlockRelationshipScanCursor;
import org.neo4j.internal.blockformat.Stores;
import org.neo4j.io.IOUtils;
import org.neo4j.io.pagecache.context.CursorContextFactory;
import org.neo4j.memory.MemoryTracker;
import org.neo4j.storageengine.api.PropertySelection;

import static org.neo4j.internal.blockformat.CursorAccessPatternTracer.NO_TRACING;

public abstract class BlockBatchInput implements AutoCloseable {
    protected final Stores stores;
    protected final MemoryTracker memoryTracker;
    private final ReadBehaviour readBehaviour;
    private final boolean compactNodeIdSpace;
    private final CursorContextFactory contextFactory;
    private final long firstNodeId;
    private final boolean actualNodeIds;
    private final boolean containsUpdates;
    private final boolean containsVectorData;

    protected BlockBatchInput(
            Stores stores,
            ReadBehaviour readBehaviour,
            boolean compactNodeIdSpace,
            MemoryTracker memoryTracker,
            CursorContextFactory contextFactory,
            long firstNodeId,
            boolean actualNodeIds,
            boolean containsUpdates,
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
            nodeCursor.scan();
            // The position counts every node of the store, left out or not, so a node keeps the
            // same compacted id whatever the read behaviour leaves out.
            for (long position = 0; nodeCursor.next(); position++) {
                if (readBehaviour.shouldIncludeNode(nodeCursor.labels())) {
                    visitor.node(
                            inputNodeId(nodeCursor.entityReference(), position),
                            nodeCursor.labels(),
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
            // A compacted id is a node's position among the store's nodes, so the ends need the
            // store's node ids in order to be translated; other ids ignore the position.
            final var nodeIds = compactNodeIdSpace && !actualNodeIds ? nodeIds(nodeCursor) : new long[0];
            relationshipCursor.scan();
            while (relationshipCursor.next()) {
                if (readBehaviour.shouldIncludeRelationship(relationshipCursor.type())) {
                    final long start = relationshipCursor.sourceNodeReference();
                    final long end = relationshipCursor.targetNodeReference();
                    visitor.relationship(
                            inputNodeId(start, Arrays.binarySearch(nodeIds, start)),
                            inputNodeId(end, Arrays.binarySearch(nodeIds, end)),
                            relationshipCursor.type(),
                            read(propertiesReader.properties(relationshipCursor)));
                }
            }
        }
    }

    private static long[] nodeIds(BlockNodeCursor nodeCursor) {
        final var nodeIds = LongStream.builder();
        nodeCursor.scan();
        while (nodeCursor.next()) {
            nodeIds.add(nodeCursor.entityReference());
        }
        return nodeIds.build().toArray();
    }

    private long inputNodeId(long nodeId, long position) {
        if (actualNodeIds) {
            return nodeId;
        }
        return firstNodeId + (compactNodeIdSpace ? position : nodeId);
    }

    private static Map<String, Object> read(BlockPropertyCursor propertyCursor) {
        final var properties = new LinkedHashMap<String, Object>();
        while (propertyCursor.next()) {
            properties.put(propertyCursor.propertyKey(), propertyCursor.propertyValue());
        }
        return properties;
    }

    public Estimates validateAndEstimate(PropertySizeCalculator valueSizeCalculator, int numberOfThreads) {
        return validateAndEstimate(stores, valueSizeCalculator);
    }

    // Reads properties from the given store itself, so a property shard can be measured too.
    protected Estimates validateAndEstimate(Stores stores, PropertySizeCalculator valueSizeCalculator) {
        // Entities, their properties and the properties' summed size, for nodes and relationships.
        final var nodeTotals = new long[3];
        final var relationshipTotals = new long[3];
        long labels = 0;
        try (final var context = contextFactory.create("estimates");
                final var storeCursors = new BlockCachedStoreCursors(stores, context);
                final var nodeCursor = new BlockNodeCursor(stores, NO_TRACING, context, storeCursors, memoryTracker, stores.cursorSelector());
                final var relationshipCursor = new BlockRelationshipScanCursor(stores, NO_TRACING, context, storeCursors, memoryTracker, stores.cursorSelector());
                final var propertyCursor = new BlockPropertyCursor(stores, NO_TRACING, context, storeCursors, memoryTracker, stores.cursorSelector())) {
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
        return new Estimates(nodeTotals[0], relationshipTotals[0], nodeTotals[1], relationshipTotals[1],
                nodeTotals[2], relationshipTotals[2], labels, containsUpdates, containsUpdates);
    }

    private static void addTo(long[] totals, Map<String, Object> properties, PropertySizeCalculator valueSizeCalculator) {
        totals[0]++;
        totals[1] += properties.size();
        totals[2] += properties.values().stream().mapToLong(valueSizeCalculator::calculateSize).sum();
    }

    public boolean containsVectorData() {
        return containsVectorData;
    }

    @Override
    public void close() {
        IOUtils.closeAllUnchecked(stores);
    }
}

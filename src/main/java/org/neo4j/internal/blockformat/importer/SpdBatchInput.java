/*
 * Supplies a batch import with data from a sharded database: the inherited BlockBatchInput logic
 * walks nodes and relationships on the graph shard stores, and SpdPropertiesReader fetches each
 * entity's properties from one of the property shard stores. For each entity, the reader asks the
 * sharding function which shard holds it and what its shard-local id is, repositions that shard's
 * node or relationship cursor, and loads the properties into the shard's single property cursor.
 * Each property shard has one ShardCursors bundle whose cursors share a cursor context and store
 * cursors. Import estimates take graph-shard counts and scale them by property ratios measured on
 * the first property shard. Closing releases base resources first and then the property shard
 * stores.
 */
package org.neo4j.internal.blockformat.importer;

import com.neo4j.api.sharded.PropertyDataShardingFunction;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.neo4j.batchimport.api.ReadBehaviour;
import org.neo4j.batchimport.api.input.Estimates;
import org.neo4j.batchimport.api.input.PropertySizeCalculator;
import org.neo4j.exceptions.InternalException;
import org.neo4j.internal.blockformat.BlockCachedStoreCursors;
import org.neo4j.internal.blockformat.BlockNodeCursor;
import org.neo4j.internal.blockformat.BlockPropertyCursor;
import org.neo4j.internal.blockformat.BlockRelationshipScanCursor;
import org.neo4j.internal.blockformat.CursorAccessPatternTracer;
import org.neo4j.internal.blockformat.Stores;
import org.neo4j.io.IOUtils;
import org.neo4j.io.pagecache.context.CursorContext;
import org.neo4j.io.pagecache.context.CursorContextFactory;
import org.neo4j.memory.MemoryTracker;
import org.neo4j.storageengine.api.PropertySelection;
import org.neo4j.storageengine.api.cursor.StoreCursors;

/**
 * Uses both the graph shard stores and the property shard stores as inputs.
 * <p>
 * Node/relationship iteration is done on the graph shard, and properties are retrieved by a lookup of the
 * node/relationship on the property shard where they reside.
 */
public class SpdBatchInput extends BlockBatchInput {
    /**
     * Shard ids from the sharding function index this array directly, because the reader builds
     * its cursor bundles in this same order; this input closes these stores in close().
     */
    private final Stores[] propertyShardStores;
    private final PropertyDataShardingFunction shardingFunction;
    private final CursorContextFactory contextFactory;

    public SpdBatchInput(
            Stores graphShardStores,
            Stores[] propertyShardStores,
            PropertyDataShardingFunction shardingFunction,
            ReadBehaviour readBehaviour,
            boolean compactNodeIdSpace,
            MemoryTracker memoryTracker,
            CursorContextFactory contextFactory,
            long firstNodeId,
            boolean actualNodeIds
    ) {
        // Vector support is reported as present when any property shard holds vector data; the
        // check is a static method so it can run before the superclass constructor.
        super(
                graphShardStores,
                readBehaviour,
                compactNodeIdSpace,
                memoryTracker,
                contextFactory,
                firstNodeId,
                actualNodeIds,
                false,
                containsVectorData(propertyShardStores));

        this.propertyShardStores = propertyShardStores;
        this.shardingFunction = shardingFunction;
        this.contextFactory = contextFactory;
    }

    /**
     * Reads from the inherited graph shard stores, not from any property shard.
     */
    public long graphShardLastCommittedTransactionId() {
        return stores.lastCommittedTransactionId();
    }

    /**
     * Keyed by each shard's database name, so two shards with the same name leave only the later
     * shard's id in the map.
     */
    public Map<String, Long> propertyShardLastCommittedTransactionIds() {
        var shardTxIds = new HashMap<String, Long>();
        for (final var propertyShardStore : propertyShardStores) {
            shardTxIds.put(
                    propertyShardStore.databaseLayout.getDatabaseName(),
                    propertyShardStore.lastCommittedTransactionId());
        }
        return shardTxIds;
    }

    @Override
    protected PropertiesReader newPropertiesReader() {
        // Each reader opens its own cursor bundle for every property shard and closes them in its
        // own close().
        return new SpdPropertiesReader(
                propertyShardStores,
                shardingFunction,
                contextFactory,
                memoryTracker);
    }

    /**
     * An empty shard array yields false.
     */
    private static boolean containsVectorData(final Stores... propertyShardStores) {
        for (final var propertyShardStore : propertyShardStores) {
            if (propertyShardStore.vectorStores.containsVectorData()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Estimates validateAndEstimate(PropertySizeCalculator valueSizeCalculator, int numberOfThreads) {
        Estimates graphShardEstimates = super.validateAndEstimate(valueSizeCalculator, numberOfThreads);
        // Only propertyShardStores[0] is measured, and its per-entity ratios are applied to the
        // graph shard's totals; with no property shards this index throws.
        Estimates propertyShardEstimates = validateAndEstimate(propertyShardStores[0], valueSizeCalculator);
        // Example: if shard 0 has 1000 nodes with 5000 properties totalling 200000 bytes, the
        // ratios are 5 properties and 200 bytes per node. A graph shard with 10000 nodes then
        // gives estimates of 50000 properties and 2000000 bytes. If shard 0 has zero nodes, the
        // double division gives NaN or infinity, which the long casts below turn into 0 or
        // Long.MAX_VALUE.
        double numPropertiesPerNode = ((double) propertyShardEstimates.numberOfNodeProperties()) / propertyShardEstimates.numberOfNodes();
        double numPropertiesPerRelationship =
                ((double) propertyShardEstimates.numberOfRelationshipProperties()) / propertyShardEstimates.numberOfRelationships();
        double propertySizePerNode = ((double) propertyShardEstimates.sizeOfNodeProperties()) / propertyShardEstimates.numberOfNodes();
        double propertySizePerRelationship = ((double) propertyShardEstimates.sizeOfRelationshipProperties()) / propertyShardEstimates.numberOfRelationships();

        // Node, relationship and label counts and the update flags come unchanged from the graph
        // shard; only the property counts and sizes are scaled.
        return new Estimates(
                graphShardEstimates.numberOfNodes(),
                graphShardEstimates.numberOfRelationships(),
                (long) (numPropertiesPerNode * graphShardEstimates.numberOfNodes()),
                (long) (numPropertiesPerRelationship * graphShardEstimates.numberOfRelationships()),
                (long) (propertySizePerNode * graphShardEstimates.numberOfNodes()),
                (long) (propertySizePerRelationship * graphShardEstimates.numberOfRelationships()),
                graphShardEstimates.numberOfNodeLabels(),
                graphShardEstimates.containsNodeUpdates(),
                graphShardEstimates.containsRelationshipUpdates());
    }

    @Override
    public void close() {
        // The finally block ensures the property shard stores are closed even when the base close
        // throws.
        try {
            super.close();
        } finally {
            IOUtils.closeAllUnchecked(propertyShardStores);
        }
    }

    /**
     * Cursors are created once per shard and reused across lookups instead of being opened for
     * each entity.
     */
    private static class SpdPropertiesReader implements PropertiesReader {
        private final ShardCursors[] shardCursors;
        private final PropertyDataShardingFunction shardingFunction;

        private SpdPropertiesReader(
                Stores[] propertyShardStores,
                PropertyDataShardingFunction shardingFunction,
                CursorContextFactory contextFactory,
                MemoryTracker memoryTracker) {
            this.shardingFunction = shardingFunction;

            // Element i wraps propertyShardStores[i], so an index from nodeShard or
            // relationshipShard selects the matching shard's cursors.
            this.shardCursors = Arrays.stream(propertyShardStores)
                    .map(stores -> new ShardCursors(stores, contextFactory, memoryTracker))
                    .toArray(ShardCursors[]::new);
        }

        @Override
        public BlockPropertyCursor properties(BlockNodeCursor node) {
            // The graph-side id picks the shard, and it is then translated into the id the entity
            // has on that shard's store.
            long nodeId = node.entityReference();
            int shardId = shardingFunction.nodeShard(nodeId);
            var shard = shardCursors[shardId];

            // Replace the node cursor with the nodeId on this store
            shard.nodeCursor.single(shardingFunction.nodeIdTranslateEntityGraphToShard(nodeId));

            // Advance to the tangible node data
            if (!shard.nodeCursor.next()) {
                // A node that is missing from its assigned shard is treated as an internal error
                // rather than being given an empty property set.
                throw InternalException.internalError(getClass().getSimpleName(), String.format(
                        "Node[%d] not found on property shard %d", nodeId, shardId));
            }

            // Use that node cursor to ask for the properties, instead of using
            // node.properties(propertyCursor)
            shard.nodeCursor.properties(shard.propertyCursor, PropertySelection.ALL_PROPERTIES);
            // The shard's single property cursor is returned, so the caller must finish reading it
            // before the next lookup on the same shard repositions it.
            return shard.propertyCursor;
        }

        @Override
        public BlockPropertyCursor properties(BlockRelationshipScanCursor relationship) {
            // Uses the same routing as node lookups, but through the sharding function's
            // relationship-specific shard and id-translation methods.
            long relationshipId = relationship.entityReference();
            int shardId = shardingFunction.relationshipShard(relationshipId);
            var shard = shardCursors[shardId];

            // Replace the relationship cursor with the relationshipId on this store
            shard.relationshipCursor.single(shardingFunction.relationshipIdTranslateEntityGraphToShard(relationshipId));

            // Advance to the tangible relationship data
            if (!shard.relationshipCursor.next()) {
                // A missing relationship aborts with an internal error naming both the graph id
                // and the shard id.
                throw InternalException.internalError(getClass().getSimpleName(), String.format(
                        "Relationship[%d] not found on property shard %d", relationshipId, shardId));
            }

            // Use that relationship cursor to ask for the properties, instead of using
            // relationship.properties(propertyCursor)
            shard.relationshipCursor.properties(shard.propertyCursor, PropertySelection.ALL_PROPERTIES);
            // The same property cursor serves both node and relationship lookups on a shard, so
            // the most recent lookup of either kind decides what it holds.
            return shard.propertyCursor;
        }

        @Override
        public void close() throws IOException {
            // Closes the cursor bundle of every shard.
            IOUtils.closeAll(shardCursors);
        }
    }

    /**
     * Groups the cursors for one property shard; all of them share one cursor context and one
     * cached StoreCursors over that shard's stores.
     */
    private static class ShardCursors implements AutoCloseable {
        private final CursorContext cursorContext;
        private final StoreCursors storeCursors;
        private final BlockNodeCursor nodeCursor;
        private final BlockRelationshipScanCursor relationshipCursor;
        private final BlockPropertyCursor propertyCursor;

        ShardCursors(Stores stores, CursorContextFactory contextFactory, MemoryTracker memoryTracker) {
            // Each bundle gets its own context, labelled for tracing, so work on different shards
            // is tracked separately.
            this.cursorContext = contextFactory.create("shard property reader");
            this.storeCursors = new BlockCachedStoreCursors(stores, cursorContext);
            // Uses the SPD block cursor type and no access-pattern tracing, with the same context,
            // store cursors and memory tracker as the other two cursors.
            this.nodeCursor = new BlockNodeCursor(
                    stores, CursorAccessPatternTracer.NO_TRACING, cursorContext, storeCursors, memoryTracker, BlockNodeCursor.BlockCursorType.SPD);
            this.relationshipCursor = new BlockRelationshipScanCursor(
                    stores, CursorAccessPatternTracer.NO_TRACING, cursorContext, storeCursors, memoryTracker, stores.cursorSelector());
            this.propertyCursor = new BlockPropertyCursor(
                    stores, CursorAccessPatternTracer.NO_TRACING, cursorContext, storeCursors, memoryTracker, stores.cursorSelector());
        }

        @Override
        public void close() throws Exception {
            // Closes in reverse order of creation, so the cursors are released before the store
            // cursors and context they depend on.
            IOUtils.closeAll(propertyCursor, relationshipCursor, nodeCursor, storeCursors, cursorContext);
        }
    }
}

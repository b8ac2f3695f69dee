/*
 * Checks SpdBatchInput against a graph store holding labels, ends and types and two property
 * shards split by id parity. Each shard entity's p property equals its graph id, so the visitor
 * output shows which shard entity was read. The stores record their names when closed, and the
 * graph store throws on close, so the tests can check close order and failure handling. JUnit
 * builds a new instance for each test, so each test starts from freshly built stores.
 */
package org.neo4j.internal.blockformat.importer;

import static org.junit.jupiter.api.Assertions.*;

import com.neo4j.api.sharded.PropertyDataShardingFunction;
import java.io.UncheckedIOException;
import java.util.*;
import org.junit.jupiter.api.Test;
import org.neo4j.batchimport.api.ReadBehaviour;
import org.neo4j.batchimport.api.input.*;
import org.neo4j.exceptions.InternalException;
import org.neo4j.internal.blockformat.*;
import org.neo4j.io.pagecache.context.CursorContextFactory;
import org.neo4j.memory.MemoryTracker;

class SpdBatchInputTest {
    /**
     * Example: graph node 5 goes to shard 1 as local id 2.
     */
    private static final PropertyDataShardingFunction BY_PARITY = new PropertyDataShardingFunction() {
        public int nodeShard(long id) { return (int) (id % 2); }
        public int relationshipShard(long id) { return (int) (id % 2); }
        public long nodeIdTranslateEntityGraphToShard(long id) { return id / 2; }
        public long relationshipIdTranslateEntityGraphToShard(long id) { return id / 2; }
    };
    /**
     * closed gets store names in the order they are closed; seen gets each visited entity as one
     * string.
     */
    private final List<String> closed = new ArrayList<>(), seen = new ArrayList<>();
    private final Stores graph = recording("graph");
    private final Stores[] shards = {recording("p0"), recording("p1")};
    private final InputEntityVisitor visitor = new InputEntityVisitor() {
        public void node(long id, String[] labels, Map<String, Object> properties) {
            seen.add(id + Arrays.toString(labels) + properties);
        }

        public void relationship(long startId, long endId, String type, Map<String, Object> properties) {
            seen.add(startId + type + endId + properties);
        }
    };

    // Nodes 0, 1, 2 and 5 (a gap), relationships 0, 1 and 2.
    SpdBatchInputTest() {
        for (final long id : new long[] {0, 1, 2, 5}) {
            // Node 0 is labelled A and X, node 5 is labelled B, and nodes 1 and 2 are labelled A;
            // graph nodes hold no properties.
            graph.createNode(id, Map.of(), id == 0 ? new String[] {"A", "X"} : new String[] {id == 5 ? "B" : "A"});
            shards[(int) (id % 2)].createNode(id / 2, Map.of("p", id, "q", 0));
        }
        final long[][] ends = {{0, 5}, {1, 2}, {2, 5}};
        for (int id = 0; id < 3; id++) {
            graph.createRelationship(id, ends[id][0], ends[id][1], id == 1 ? "S" : "R", Map.of());
            // Every shard relationship has ends 0 and 0 and type R, so expected output such as 1S2
            // shows that ends and types are read from the graph store.
            shards[id % 2].createRelationship(id / 2, 0, 0, "R", Map.of("p", id, "q", 0));
        }
    }

    /**
     * The graph store's close throws IllegalStateException after it records its name.
     */
    private Stores recording(String name) {
        return new Stores(new DatabaseLayout(name)) {
            @Override
            public void close() {
                closed.add(name);
                if (name.equals("graph")) {
                    throw new IllegalStateException(name);
                }
            }
        };
    }

    private SpdBatchInput input(ReadBehaviour behaviour, boolean compact, long firstNodeId, boolean actual) {
        return new SpdBatchInput(graph, shards, BY_PARITY, behaviour, compact, MemoryTracker.NONE, new CursorContextFactory(), firstNodeId, actual);
    }

    private SpdBatchInput input() {
        return input(new ReadBehaviour() {}, false, 0, false);
    }

    @Test
    void nodesAndRelationshipsGetTheirOwnShardsProperties() throws Exception {
        final var input = input();
        input.nodes(visitor);
        input.relationships(visitor);
        // With no compaction and a first id of 0, input ids match graph ids; p and q print in that
        // order because the stub stores sort keys and read() keeps the cursor's order.
        assertEquals(List.of("0[A, X]{p=0, q=0}", "1[A]{p=1, q=0}", "2[A]{p=2, q=0}", "5[B]{p=5, q=0}", "0R5{p=0, q=0}", "1S2{p=1, q=0}", "2R5{p=2, q=0}"), seen);
    }

    @Test
    void entityMissingOnItsPropertyShardFails() {
        graph.createNode(7, Map.of(), "A");
        graph.createRelationship(3, 0, 1, "R", Map.of());
        final var input = input();
        // Node 7 maps to shard 1 as local id 3, and relationship 3 maps to shard 1 as local id 1;
        // p1 holds neither. Only the suffix is checked because the exception message starts with a
        // location.
        assertTrue(assertThrows(InternalException.class, () -> input.nodes(visitor)).getMessage().endsWith("Node[7] not found on property shard 1"));
        assertTrue(assertThrows(InternalException.class, () -> input.relationships(visitor)).getMessage().endsWith("Relationship[3] not found on property shard 1"));
    }

    @Test
    void estimatesScaleGraphCountsByShardZerosPropertyRatios() {
        // Shard 0 has 2 properties of 1 byte each an entity.
        assertEquals(new Estimates(4, 3, 8, 6, 8, 6, 5, false, false), input().validateAndEstimate(v -> v.toString().length(), 1));
    }

    @Test
    void transactionIdsComeFromGraphAndEachShard() {
        // The graph saw 4 node writes and 3 relationship writes; p0 holds nodes 0 and 2 and
        // relationships 0 and 2, so 4; p1 holds nodes 1 and 5 and relationship 1, so 3.
        assertEquals(7, input().graphShardLastCommittedTransactionId());
        assertEquals(Map.of("p0", 4L, "p1", 3L), input().propertyShardLastCommittedTransactionIds());
    }

    @Test
    void vectorDataOnAnyShardIsReported() {
        assertFalse(input().containsVectorData());
        // A float[] value marks the stub store as holding vector data, and input() then builds a
        // fresh input that is expected to report it.
        shards[1].createNode(9, Map.of("v", new float[] {1}));
        assertTrue(input().containsVectorData());
    }

    @Test
    void shardsCloseEvenWhenGraphCloseFails() {
        // The stub IOUtils wraps the graph's IllegalStateException in an IOException and then in
        // an UncheckedIOException, and it still closes both shards.
        assertThrows(UncheckedIOException.class, input()::close);
        assertEquals(List.of("graph", "p0", "p1"), closed);
    }

    @Test
    void inputIdsFollowCompactionFirstIdActualIdsAndReadBehaviour() throws Exception {
        // Drops node 0 and relationships 0 and 2, which leaves nodes 1, 2 and 5 and relationship
        // 1.
        final var skipXAndR = new ReadBehaviour() {
            public boolean shouldIncludeNode(String[] labels) { return !List.of(labels).contains("X"); }
            public boolean shouldIncludeRelationship(String type) { return !type.equals("R"); }
        };
        final var compacted = input(skipXAndR, true, 100, false);
        compacted.nodes(visitor);
        compacted.relationships(visitor);
        // Actual ids override compaction and the first id, so relationship 1 prints as 1S2.
        input(skipXAndR, true, 100, true).relationships(visitor);
        // Compacted ids keep their positions among all four nodes, so with node 0 skipped the
        // others still get 101, 102 and 103.
        assertEquals(List.of("101[A]{p=1, q=0}", "102[A]{p=2, q=0}", "103[B]{p=5, q=0}", "101S102{p=1, q=0}", "1S2{p=1, q=0}"), seen);
    }
}

// Does the host importer's part: shards a graph, walks it via SpdBatchInput.
import com.neo4j.api.sharded.PropertyDataShardingFunction;
import java.util.*;
import org.neo4j.batchimport.api.ReadBehaviour;
import org.neo4j.batchimport.api.input.InputEntityVisitor;
import org.neo4j.internal.blockformat.*;
import org.neo4j.internal.blockformat.importer.SpdBatchInput;
import org.neo4j.io.pagecache.context.CursorContextFactory;
import org.neo4j.memory.MemoryTracker;

/**
 * Builds three Person nodes joined in a ring by KNOWS relationships (0 to 1, 1 to 2, 2 to 0), then
 * prints what the input reports and every entity it yields.
 */
public class SpdBatchInputExample {
    public static void main(String[] args) throws Exception {
        // Shard = graph id % 2, local id = graph id / 2.
        final var sharding = new PropertyDataShardingFunction() {
            public int nodeShard(long id) { return (int) (id % 2); }
            public int relationshipShard(long id) { return (int) (id % 2); }
            public long nodeIdTranslateEntityGraphToShard(long id) { return id / 2; }
            public long relationshipIdTranslateEntityGraphToShard(long id) { return id / 2; }
        };
        // The graph store gets labels, ends and types with empty property maps; the two shard
        // stores get the properties under their local ids.
        final var graph = new Stores(new DatabaseLayout("graph"));
        final Stores[] shards = {new Stores(new DatabaseLayout("p0")), new Stores(new DatabaseLayout("p1"))};
        for (int id = 0; id < 3; id++) {
            graph.createNode(id, Map.of(), "Person");
            // Nodes 0 and 2 land on p0 as local ids 0 and 1, and node 1 lands on p1 as local id 0.
            shards[id % 2].createNode(id / 2, Map.of("name", "person" + id));
            graph.createRelationship(id, id, (id + 1) % 3, "KNOWS", Map.of());
            // The shard copy carries the since property; the visitor gets the graph store's ends
            // and type instead, as the test's relationship 1 shows.
            shards[id % 2].createRelationship(id / 2, 0, 0, "KNOWS", Map.of("since", 2020 + id));
        }
        // With no compaction, a first node id of 0 and no actual-id flag, each input node id
        // equals its graph node id.
        final var input = new SpdBatchInput(graph, shards, sharding, new ReadBehaviour() {}, false, MemoryTracker.NONE, new CursorContextFactory(), 0, false);
        // Each create call counts as one commit in these stores, so the graph reports 6, p0
        // reports 4 and p1 reports 2; no float[] value is stored, so the vector flag is false.
        System.out.println(input.graphShardLastCommittedTransactionId() + " " + input.propertyShardLastCommittedTransactionIds()
                + " " + input.containsVectorData() + "\n" + input.validateAndEstimate(value -> value.toString().length(), 1));
        final var printer = new InputEntityVisitor() {
            public void node(long id, String[] labels, Map<String, Object> properties) { System.out.println(id + List.of(labels).toString() + properties); }
            public void relationship(long startId, long endId, String type, Map<String, Object> properties) { System.out.println(startId + "-" + type + "->" + endId + properties); }
        };
        // Prints 0[Person]{name=person0} and the other nodes first, then 0-KNOWS->1, 1-KNOWS->2
        // and 2-KNOWS->0, each with its since value.
        input.nodes(printer);
        input.relationships(printer);
        // Call this last: it closes the graph store and both shard stores that nodes() and
        // relationships() read.
        input.close();
    }
}

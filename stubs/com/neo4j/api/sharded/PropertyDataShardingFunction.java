// Stands in for the host database's sharding function: which property shard holds an entity, and its id there.
package com.neo4j.api.sharded;

public interface PropertyDataShardingFunction {
    int nodeShard(long nodeId);

    int relationshipShard(long relationshipId);

    long nodeIdTranslateEntityGraphToShard(long nodeId);

    long relationshipIdTranslateEntityGraphToShard(long relationshipId);
}

// Host database stand-in: sharding function.
package com.neo4j.api.sharded;

public interface PropertyDataShardingFunction {
    int nodeShard(long nodeId);

    int relationshipShard(long relationshipId);

    long nodeIdTranslateEntityGraphToShard(long nodeId);

    long relationshipIdTranslateEntityGraphToShard(long relationshipId);
}

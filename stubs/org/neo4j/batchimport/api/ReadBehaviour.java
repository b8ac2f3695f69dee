// Host importer stand-in: entity filter.
package org.neo4j.batchimport.api;

public interface ReadBehaviour {
    default boolean shouldIncludeNode(String[] labels) {
        return true;
    }

    default boolean shouldIncludeRelationship(String type) {
        return true;
    }
}

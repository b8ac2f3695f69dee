// Stands in for the host importer's filter on which entities an import reads.
package org.neo4j.batchimport.api;

public interface ReadBehaviour {
    default boolean shouldIncludeNode(String[] labels) {
        return true;
    }

    default boolean shouldIncludeRelationship(String type) {
        return true;
    }
}

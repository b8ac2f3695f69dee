// Stands in for the host importer's receiver of the entities an input walks.
package org.neo4j.batchimport.api.input;

import java.util.Map;

public interface InputEntityVisitor {
    void node(long id, String[] labels, Map<String, Object> properties);

    void relationship(long startId, long endId, String type, Map<String, Object> properties);
}

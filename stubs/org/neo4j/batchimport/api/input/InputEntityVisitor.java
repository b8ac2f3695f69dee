// Host importer stand-in: entity visitor.
package org.neo4j.batchimport.api.input;

import java.util.Map;

public interface InputEntityVisitor {
    void node(long id, String[] labels, Map<String, Object> properties);

    void relationship(long startId, long endId, String type, Map<String, Object> properties);
}

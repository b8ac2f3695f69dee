// Host database stand-in: memory tracker.
package org.neo4j.memory;

public interface MemoryTracker {
    MemoryTracker NONE = new MemoryTracker() {};
}

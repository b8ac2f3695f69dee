// Stands in for the host database's memory tracker.
package org.neo4j.memory;

public interface MemoryTracker {
    MemoryTracker NONE = new MemoryTracker() {};
}

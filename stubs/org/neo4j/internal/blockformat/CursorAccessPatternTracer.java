// Stands in for the host database's tracer of cursor access patterns.
package org.neo4j.internal.blockformat;

public enum CursorAccessPatternTracer {
    NO_TRACING
}

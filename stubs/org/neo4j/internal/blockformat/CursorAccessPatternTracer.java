// Host database stand-in: cursor tracer.
package org.neo4j.internal.blockformat;

public enum CursorAccessPatternTracer {
    NO_TRACING
}

// Host importer stand-in: value size measure.
package org.neo4j.batchimport.api.input;

public interface PropertySizeCalculator {
    long calculateSize(Object value);
}

// Stands in for the host importer's measure of a property value's stored size.
package org.neo4j.batchimport.api.input;

public interface PropertySizeCalculator {
    long calculateSize(Object value);
}

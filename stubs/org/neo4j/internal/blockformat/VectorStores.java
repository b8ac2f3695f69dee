// Stands in for the host database's vector index stores; it only tells whether any vector was written.
package org.neo4j.internal.blockformat;

public class VectorStores {
    boolean containsVectorData;

    public boolean containsVectorData() {
        return containsVectorData;
    }
}

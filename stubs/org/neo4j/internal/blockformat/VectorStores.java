// Host database stand-in: vector stores.
package org.neo4j.internal.blockformat;

public class VectorStores {
    boolean containsVectorData;

    public boolean containsVectorData() {
        return containsVectorData;
    }
}

// Host database stand-in: property selection.
package org.neo4j.storageengine.api;

public enum PropertySelection {
    ALL_PROPERTIES
}

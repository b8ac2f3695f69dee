// Stands in for the host database's choice of properties a cursor loads.
package org.neo4j.storageengine.api;

public enum PropertySelection {
    ALL_PROPERTIES
}

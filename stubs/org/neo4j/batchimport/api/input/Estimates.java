// Host importer stand-in: input estimates.
package org.neo4j.batchimport.api.input;

public record Estimates(long numberOfNodes, long numberOfRelationships, long numberOfNodeProperties,
        long numberOfRelationshipProperties, long sizeOfNodeProperties, long sizeOfRelationshipProperties,
        long numberOfNodeLabels, boolean containsNodeUpdates, boolean containsRelationshipUpdates) {}

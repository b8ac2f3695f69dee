// Host database stand-in: file layout.
package org.neo4j.internal.blockformat;

public record DatabaseLayout(String getDatabaseName) {}

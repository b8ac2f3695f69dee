// Stands in for the host database's layout of a database's files; only its name is kept.
package org.neo4j.internal.blockformat;

public record DatabaseLayout(String databaseName) {
    public String getDatabaseName() {
        return databaseName;
    }
}

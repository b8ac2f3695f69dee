// Host database stand-in: internal error.
package org.neo4j.exceptions;

public class InternalException extends RuntimeException {
    private InternalException(String message) {
        super(message);
    }

    public static InternalException internalError(String where, String message) {
        return new InternalException(where + ": " + message);
    }
}

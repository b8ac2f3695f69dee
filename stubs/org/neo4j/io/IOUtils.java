// Host database stand-in: close helpers.
package org.neo4j.io;

import java.io.IOException;
import java.io.UncheckedIOException;

public final class IOUtils {
    public static void closeAll(AutoCloseable... closeables) throws IOException {
        IOException failure = null;
        for (final var closeable : closeables) {
            try {
                closeable.close();
            } catch (Exception e) {
                if (failure == null) {
                    failure = e instanceof IOException io ? io : new IOException(e);
                } else {
                    failure.addSuppressed(e);
                }
            }
        }
        if (failure != null) {
            throw failure;
        }
    }

    public static void closeAllUnchecked(AutoCloseable... closeables) {
        try {
            closeAll(closeables);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}

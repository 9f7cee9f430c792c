/*
 * Declares a closable connection type whose close may throw IOException.
 */
package unnamed;

import java.io.IOException;

public abstract interface Connection {
    public abstract void close() throws IOException;
}

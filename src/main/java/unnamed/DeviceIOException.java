/*
 * Declares a final IOException subtype that adds nothing beyond a serial id.
 */
package unnamed;

import java.io.IOException;

public final class DeviceIOException extends IOException {
	private static final long serialVersionUID = 1L;
}

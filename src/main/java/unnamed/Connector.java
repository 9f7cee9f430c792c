/*
 * Opens connections by URL through MIDPDevice, always asking for read-write mode with the final
 * flag true, and defines the access-mode constants.
 */
package unnamed;

import java.io.IOException;

import org.briviro.plugin.device.MIDPDevice;

public final class Connector {
    public static Connection openConnection(String url) throws IOException {
        return MIDPDevice.open(url, READ_WRITE, true);
    }

    public static final int WRITE = 2;
    public static final int READ_WRITE = 3;
    public static final int READ = 1;
}

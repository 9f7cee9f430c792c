package unnamed;

import java.io.IOException;

/**
 * A connection that sends short messages to the number of its "sms://" URL.
 */
public interface MessageConnection extends Connection {
	/**
	 * The body of the returned message is set with setAddressLabel before send.
	 */
	public LabeledAddress newMessage(String type);

	public void send(LabeledAddress message) throws IOException;
}

package unnamed;

import java.io.IOException;

/**
 * A connection that sends short messages to the number of its "sms://" URL.
 */
public interface MessageConnection extends Connection {
	public TextMessage newMessage(String type);

	public void send(TextMessage message) throws IOException;
}

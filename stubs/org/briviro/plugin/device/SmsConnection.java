package org.briviro.plugin.device;

import java.io.IOException;

import unnamed.TextMessage;
import unnamed.MessageConnection;

/**
 * Stand-in for the phone's SMS sender, the game's billing channel: no message is sent here.
 * It answers unpaid (send fails) unless a test's own call sets paid.
 */
public final class SmsConnection implements MessageConnection {
	/** Set only by a test. */
	public static boolean paid = false;
	/** The last message that went through, for a test to read. */
	public static String lastSent;

	private final String number;

	SmsConnection(String number) {
		this.number = number;
	}

	@Override
	public TextMessage newMessage(String type) {
		return new TextMessage();
	}

	@Override
	public void send(TextMessage message) throws IOException {
		if (!paid)
			throw new IOException("SMS to " + number + " not sent: billing unavailable");
		lastSent = number + ":" + message.getPayloadText();
	}

	@Override
	public void close() {
	}
}

package org.briviro.plugin.device;

import java.io.IOException;

import unnamed.LabeledAddress;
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
	public LabeledAddress newMessage(String type) {
		return new LabeledAddress();
	}

	@Override
	public void send(LabeledAddress message) throws IOException {
		if (!paid)
			throw new IOException("SMS to " + number + " not sent: billing unavailable");
		lastSent = number + ":" + message.getAddressLabel();
	}

	@Override
	public void close() {
	}
}

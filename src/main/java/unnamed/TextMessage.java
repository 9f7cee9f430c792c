package unnamed;

/**
 * A text message; setPayloadText sets its body.
 */
public class TextMessage {
	private String text;

	public void setPayloadText(String text) {
		this.text = text;
	}

	public String getPayloadText() {
		return text;
	}
}

package unnamed;

/**
 * A text message; setAddressLabel sets its body.
 */
public class LabeledAddress {
	private String text;

	/**
	 * The text is stored and returned as given, including null.
	 */
	public void setAddressLabel(String text) {
		this.text = text;
	}

	public String getAddressLabel() {
		return text;
	}
}

package ru.torteza.cards.v2.model;

/**
 * Prefix lists of the BIN list that the card module starts with: the acquirer's own card prefixes
 * (IIN), accepted, refused and captured prefixes.
 */
public class PanFilterOptions {
	private final String[] iin;
	private final String[] valid;
	private final String[] invalid;
	private final String[] capture;

	/**
	 * The arrays are kept, not copied. The order here is iin, valid, invalid, capture, while
	 * PanFilterSimple takes valid, invalid, capture, iin.
	 */
	public PanFilterOptions(String[] iin, String[] valid, String[] invalid, String[] capture) {
		this.iin = iin;
		this.valid = valid;
		this.invalid = invalid;
		this.capture = capture;
	}

	public String[] getIin() {
		return iin;
	}

	public String[] getValid() {
		return valid;
	}

	public String[] getInvalid() {
		return invalid;
	}

	public String[] getCapture() {
		return capture;
	}
}

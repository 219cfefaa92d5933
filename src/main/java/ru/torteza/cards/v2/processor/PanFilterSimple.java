package ru.torteza.cards.v2.processor;

/**
 * Decides by the prefixes of the BIN list what to do with a card number. A number that starts with
 * a refused prefix is refused, one with a capture prefix is captured; when the list of accepted
 * prefixes is not empty, a number must start with one of them. Null lists are empty.
 */
public class PanFilterSimple {

	/** Decision on a card */
	public enum Decision {
		ACCEPT, REFUSE, CAPTURE
	}

	private final String[] valid;
	private final String[] invalid;
	private final String[] capture;
	private final String[] iin;

	public PanFilterSimple(String[] valid, String[] invalid, String[] capture, String[] iin) {
		this.valid = valid == null ? new String[0] : valid;
		this.invalid = invalid == null ? new String[0] : invalid;
		this.capture = capture == null ? new String[0] : capture;
		this.iin = iin == null ? new String[0] : iin;
	}

	/**
	 * Capture is checked before refusal, so a number matching both lists is captured: with capture
	 * {"4276"} and invalid {"42"}, 4276... gives CAPTURE. Null or empty numbers are refused.
	 */
	public Decision check(String pan) {
		if (pan == null || pan.isEmpty()) {
			return Decision.REFUSE;
		}
		if (startsWithAny(pan, capture)) {
			return Decision.CAPTURE;
		}
		if (startsWithAny(pan, invalid)) {
			return Decision.REFUSE;
		}
		if (valid.length > 0 && !startsWithAny(pan, valid)) {
			return Decision.REFUSE;
		}
		return Decision.ACCEPT;
	}

	/** True for a card of the acquirer itself */
	public boolean isIin(String pan) {
		return pan != null && startsWithAny(pan, iin);
	}

	private static boolean startsWithAny(String pan, String[] prefixes) {
		for (String p : prefixes) {
			// Prefixes are trimmed and blank ones ignored; the card number itself is not trimmed.
			if (p != null && !p.trim().isEmpty() && pan.startsWith(p.trim())) {
				return true;
			}
		}
		return false;
	}
}

package ru.torteza.hdw.dev.crd;

/**
 * Тексты кодов картридера для журналов.
 */
public class CRMsg {

	private CRMsg() {
	}

	public static String getCardState(int state) {
		switch (state) {
		case CardReader.CARD_NONE:
			return "NO_CARD";
		case CardReader.CARD_AT_GATE:
			return "CARD_AT_GATE";
		case CardReader.CARD_INSIDE:
			return "CARD_INSIDE";
		default:
			// Unknown codes keep their number, for example 5 gives "UNKNOWN(5)".
			return "UNKNOWN(" + state + ")";
		}
	}
}

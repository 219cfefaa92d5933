package ru.torteza.cards.v2.connector.model;

import java.io.Serializable;

/**
 * What was read from the card: the masked PAN, the raw tracks and whether the card is one of the
 * acquirer's own (its number starts with one of the IIN prefixes of the BIN list).
 */
public class CardData implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String pan;
	private final String track1;
	private final String track2;
	private final String track3;
	private final boolean iinCard;

	public CardData(String pan, String track1, String track2, String track3, boolean iinCard) {
		this.pan = pan;
		this.track1 = track1;
		this.track2 = track2;
		this.track3 = track3;
		this.iinCard = iinCard;
	}

	/** Masked PAN, e.g. 427600******1234 */
	public String getPan() {
		return pan;
	}

	public String getTrack1() {
		return track1;
	}

	public String getTrack2() {
		return track2;
	}

	public String getTrack3() {
		return track3;
	}

	public boolean isIinCard() {
		return iinCard;
	}

	/** Tracks are left out so that they do not reach the logs */
	@Override
	public String toString() {
		return "CardData[pan=" + pan + ", iin=" + iinCard + "]";
	}
}

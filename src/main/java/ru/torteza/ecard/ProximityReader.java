package ru.torteza.ecard;

/**
 * The contactless reader of the transport module.
 */
public interface ProximityReader {

	/** Number of the card lying on the reader, or null */
	String getCardNumber();
}

package ru.torteza.hdw.dev.crd;

/**
 * Дорожка магнитной полосы не прочитана (пустая или с ошибкой).
 */
public class TrackErrorException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Kept apart from CardReaderException so that a bad track can be told from a device error.
	 */
	public TrackErrorException(String message) {
		super(message);
	}
}

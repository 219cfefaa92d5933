package ru.torteza.hdw.dev.crd;

/**
 * Чтение магнитной полосы карты.
 */
public interface MagneticApi {

	/**
	 * Данные дорожки track (1..3) вставленной карты.
	 */
	String readTrack(int track) throws CardReaderException, TrackErrorException;
}

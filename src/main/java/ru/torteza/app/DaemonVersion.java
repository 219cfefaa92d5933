package ru.torteza.app;

/**
 * Версия программы.
 */
public class DaemonVersion {

	/**
	 * The MD5 of this string is sent with every operation as the program hash.
	 */
	public static final String version = "1.0";

	private DaemonVersion() {
	}
}

package org.networkupstools.jnut;

/**
 * Stand-in for the jNut library (org.networkupstools.jnut, not served by any registry here):
 * an error answer ({@code ERR <code>}) of a NUT server.
 */
public class NutException extends Exception {

	private static final long serialVersionUID = 1L;

	private final String code;

	public NutException(String code, String message) {
		super(message == null ? code : code + ": " + message);
		this.code = code;
	}

	public NutException(String message) {
		this(message, null);
	}

	/** The NUT error code, for example VAR-NOT-SUPPORTED or UNKNOWN-UPS */
	public String getCode() {
		return code;
	}
}

package it.sauronsoftware.ftp4j;

/**
 * Stand-in for the ftp4j library (it.sauronsoftware.ftp4j, not served by any registry here):
 * a negative reply of the FTP server.
 */
public class FTPException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int code;

	public FTPException(int code, String message) {
		super(code + " " + message);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}

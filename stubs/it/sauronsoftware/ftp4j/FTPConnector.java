package it.sauronsoftware.ftp4j;

/**
 * Stand-in for the ftp4j library (it.sauronsoftware.ftp4j, not served by any registry here):
 * the connection settings of an {@link FTPClient}.
 */
public class FTPConnector {

	private int connectionTimeout = 10;
	private int readTimeout = 10;

	/** @param connectionTimeout seconds */
	public void setConnectionTimeout(int connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
	}

	/** @param readTimeout seconds (ftp4j measures it in seconds) */
	public void setReadTimeout(int readTimeout) {
		this.readTimeout = readTimeout;
	}

	int getConnectionTimeout() {
		return connectionTimeout;
	}

	int getReadTimeout() {
		return readTimeout;
	}
}

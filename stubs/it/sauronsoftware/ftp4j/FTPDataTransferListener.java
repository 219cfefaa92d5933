package it.sauronsoftware.ftp4j;

/**
 * Stand-in for the ftp4j library (it.sauronsoftware.ftp4j, not served by any registry here):
 * listener of a file transfer.
 */
public interface FTPDataTransferListener {

	void started();

	void transferred(int length);

	void completed();

	void aborted();

	void failed();
}

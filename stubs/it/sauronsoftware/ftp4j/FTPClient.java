package it.sauronsoftware.ftp4j;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;

/**
 * Stand-in for the ftp4j library (it.sauronsoftware.ftp4j, not served by any registry here):
 * the ftp4j client API handed on to the FTP client of Apache commons-net. Plain FTP uses
 * commons-net's FTPClient; FTPS (implicit TLS) and FTPES (explicit AUTH TLS) use its FTPSClient
 * with protected data connections (PROT P). commons-net builds its own TLS context, so the SSL
 * socket factory set here is only kept: server certificates are checked against the default
 * trust store and no client key store is presented.
 */
public class FTPClient {

	public static final int SECURITY_FTP = 0;
	public static final int SECURITY_FTPS = 1;
	public static final int SECURITY_FTPES = 2;

	public static final int TYPE_AUTO = 0;
	public static final int TYPE_TEXTUAL = 1;
	public static final int TYPE_BINARY = 2;

	private final FTPConnector connector = new FTPConnector();
	private int security = SECURITY_FTP;
	private SSLSocketFactory sslSocketFactory;
	private boolean passive = true;
	private int type = TYPE_AUTO;
	private org.apache.commons.net.ftp.FTPClient client;

	public FTPConnector getConnector() {
		return connector;
	}

	/**
	 * Unlike ftp4j, which throws IllegalStateException when the security is changed while
	 * connected, this stub allows it; the value is used at the next connect.
	 */
	public void setSecurity(int security) {
		if (security != SECURITY_FTP && security != SECURITY_FTPS && security != SECURITY_FTPES) {
			throw new IllegalArgumentException("Invalid security");
		}
		this.security = security;
	}

	public int getSecurity() {
		return security;
	}

	public void setSSLSocketFactory(SSLSocketFactory sslSocketFactory) {
		this.sslSocketFactory = sslSocketFactory;
	}

	public SSLSocketFactory getSSLSocketFactory() {
		return sslSocketFactory;
	}

	public String[] connect(String host) throws IOException, FTPException {
		return connect(host, security == SECURITY_FTPS ? 990 : 21);
	}

	public String[] connect(String host, int port) throws IOException, FTPException {
		if (client != null && client.isConnected()) {
			throw new IllegalStateException("Client already connected");
		}
		org.apache.commons.net.ftp.FTPClient c;
		if (security == SECURITY_FTP) {
			c = new org.apache.commons.net.ftp.FTPClient();
		} else {
			c = new FTPSClient(security == SECURITY_FTPS);
		}
		c.setConnectTimeout(connector.getConnectionTimeout() * 1000);
		c.setDefaultTimeout(connector.getReadTimeout() * 1000);
		c.connect(host, port);
		c.setSoTimeout(connector.getReadTimeout() * 1000);
		client = c;
		check();
		if (c instanceof FTPSClient) {
			((FTPSClient) c).execPBSZ(0);
			((FTPSClient) c).execPROT("P");
		}
		return c.getReplyStrings();
	}

	public void login(String username, String password) throws IOException, FTPException {
		connected();
		client.login(username, password == null ? "" : password);
		check();
	}

	public void setPassive(boolean passive) {
		this.passive = passive;
	}

	public void setType(int type) {
		if (type != TYPE_AUTO && type != TYPE_TEXTUAL && type != TYPE_BINARY) {
			throw new IllegalArgumentException("Invalid type");
		}
		this.type = type;
	}

	public void changeDirectory(String path) throws IOException, FTPException {
		connected();
		client.changeWorkingDirectory(path);
		check();
	}

	public void createDirectory(String directoryName) throws IOException, FTPException {
		connected();
		client.makeDirectory(directoryName);
		check();
	}

	/**
	 * Uploads the stream as a file of the current directory.
	 *
	 * @param restartAt position in the remote file to resume at (0 - from the start)
	 * @param streamOffset bytes of the stream already sent (skipped here)
	 */
	public void upload(String fileName, InputStream inputStream, long restartAt, long streamOffset,
			final FTPDataTransferListener listener) throws IOException, FTPException {
		connected();
		if (passive) {
			client.enterLocalPassiveMode();
		} else {
			client.enterLocalActiveMode();
		}
		// TYPE_AUTO is sent as binary in this stub; ftp4j picks textual or binary from the file
		// name's extension.
		client.setFileType(type == TYPE_TEXTUAL ? FTP.ASCII_FILE_TYPE : FTP.BINARY_FILE_TYPE);
		if (streamOffset > 0) {
			inputStream.skip(streamOffset);
		}
		client.setRestartOffset(restartAt);
		InputStream in = listener == null ? inputStream : new FilterInputStream(inputStream) {
			@Override
			public int read() throws IOException {
				int b = super.read();
				if (b >= 0) {
					listener.transferred(1);
				}
				return b;
			}

			@Override
			public int read(byte[] buf, int off, int len) throws IOException {
				int n = super.read(buf, off, len);
				if (n > 0) {
					listener.transferred(n);
				}
				return n;
			}
		};
		// This stub never calls aborted(), since it cannot abort a transfer; ftp4j calls it for an
		// aborted transfer.
		if (listener != null) {
			listener.started();
		}
		boolean done;
		try {
			done = client.storeFile(fileName, in);
		} catch (IOException ex) {
			if (listener != null) {
				listener.failed();
			}
			throw ex;
		}
		if (!done) {
			if (listener != null) {
				listener.failed();
			}
			check();
			throw new FTPException(client.getReplyCode(), client.getReplyString());
		}
		if (listener != null) {
			listener.completed();
		}
	}

	public void logout() throws IOException, FTPException {
		connected();
		client.logout();
		check();
	}

	/**
	 * @param sendQuitCommand send QUIT before closing the connection
	 */
	public void disconnect(boolean sendQuitCommand) throws IOException, FTPException {
		connected();
		try {
			if (sendQuitCommand) {
				client.quit();
			}
		} finally {
			client.disconnect();
			client = null;
		}
	}

	public boolean isConnected() {
		return client != null && client.isConnected();
	}

	private void connected() {
		if (client == null || !client.isConnected()) {
			throw new IllegalStateException("Client not connected");
		}
	}

	/** Turns a negative reply into an FTPException */
	private void check() throws FTPException {
		int code = client.getReplyCode();
		if (!FTPReply.isPositiveCompletion(code) && !FTPReply.isPositiveIntermediate(code)
				&& !FTPReply.isPositivePreliminary(code)) {
			throw new FTPException(code, client.getReplyString() == null ? "" : client.getReplyString().trim());
		}
	}
}

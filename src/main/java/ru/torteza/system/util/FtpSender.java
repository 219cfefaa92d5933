/*
 * Uploads one stream as a file to an FTP server, optionally over implicit or explicit TLS with a
 * client certificate from a key store. Settings come from the constructors and do not change
 * afterwards. Each send opens a new connection, logs in and switches to passive binary mode. It
 * then enters or creates the target directory, uploads the file and disconnects. A failure at any
 * of these steps surfaces as an IOException.
 */
package ru.torteza.system.util;

import it.sauronsoftware.ftp4j.FTPClient;
import it.sauronsoftware.ftp4j.FTPException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

public class FtpSender {
    private String server;
    /**
     * Null or not positive selects the client's default port.
     */
    private Integer port;
    /**
     * Null skips the login step.
     */
    private String login;
    private String password;
    private boolean useSSL;
    /**
     * Client key material is loaded only if path, type and password are all set.
     */
    private String keyStorePath;
    private String keyStoreType;
    private String keyStorePassword;
    /**
     * Read only when useSSL is true: true selects explicit TLS (FTPES), false selects implicit TLS
     * (FTPS).
     */
    private boolean useExplicit;
    
    
    public FtpSender(String server, String login, String password) {
        this.server = server;
        this.login = login;
        this.password = password;
    }

    public FtpSender(String server, Integer port, String login, String password) {
        this.server = server;
        this.port = port;
        this.login = login;
        this.password = password;
    }
    
    public FtpSender(String server, Integer port, String login, String password, boolean useSSL) {
        this.server = server;
        this.port = port;
        this.login = login;
        this.password = password;
        this.useSSL = useSSL;
    }

    public FtpSender(String server, Integer port, String login, String password, boolean useSSL, String keyStorePath, String keyStoreType, String keyStorePassword) {
        this.server = server;
        this.port = port;
        this.login = login;
        this.password = password;
        this.useSSL = useSSL;
        this.keyStorePath = keyStorePath;
        this.keyStoreType = keyStoreType;
        this.keyStorePassword = keyStorePassword;
    }
    
    public FtpSender(String server, Integer port, String login, String password, boolean useSSL, String keyStorePath, String keyStoreType, String keyStorePassword, boolean useExplicit) {
        this.server = server;
        this.port = port;
        this.login = login;
        this.password = password;
        this.useSSL = useSSL;
        this.keyStorePath = keyStorePath;
        this.keyStoreType = keyStoreType;
        this.keyStorePassword = keyStorePassword;
        this.useExplicit = useExplicit;
    }
    
    
    
    public void send(InputStream in, String fileName) throws IOException {
        send(in, fileName, null);
    }

    /**
     * The stream is read but not closed here; the caller owns it.
     */
    public void send(InputStream in, String fileName, String path) throws IOException{
        FTPClient client = new FTPClient();
        // Read timeout in milliseconds, 60 seconds.
        client.getConnector().setReadTimeout(60000);
        try {
            if (useSSL) {
                client.setSSLSocketFactory(getSocketFactory());
                if (useExplicit) {
                    client.setSecurity(FTPClient.SECURITY_FTPES);
                } else {
                    client.setSecurity(FTPClient.SECURITY_FTPS);
                }                
            }
            if (port!=null && port>0) {
                client.connect(server, port);
            } else {
                client.connect(server);
            }
            if (login!=null) client.login(login, password);
            client.setPassive(true);
            client.setType(FTPClient.TYPE_BINARY);
            if (path!=null && !path.isEmpty()) {
                try {
                    // The first character is dropped, so path is expected to start with a
                    // separator: "/in/day" becomes "in/day".
                    client.changeDirectory(path.substring(1));
                } catch(FTPException e) {
                    // Directory is missing: create it step by step
                    String[] paths = path.substring(1).split("/");
                    // Each segment is created, ignoring errors such as an existing folder, then
                    // entered: "/in/day" creates and enters in, then day. A failed change of
                    // directory still aborts the send.
                    for (String p:paths) {
                        try {
                            client.createDirectory(p);
                        } catch (FTPException e1) {}
                        client.changeDirectory(p);
                    }                    
                }
            }
            // Restart offset 0 and stream offset 0 upload the whole stream from its start, with no
            // progress listener.
            client.upload(fileName, in, 0, 0, null);
            // Logout errors are ignored, so a completed upload is not reported as failed.
            try {client.logout();} catch (Exception e) {}
        }
        catch (Exception e) {
            throw new IOException(e);
        }
        finally {
             // false closes the connection without sending QUIT. Errors here are ignored so they
             // cannot replace the result above.
             try {client.disconnect(false);} catch (Exception e) {}
        }
    }
    
    /**
     * Without complete key store settings the key managers stay null and no client certificate is
     * offered.
     */
    private SSLSocketFactory getSocketFactory() throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, IOException, UnrecoverableKeyException, CertificateException {
        KeyManager[] keymanagers = null;
        if(keyStorePath != null && keyStoreType != null && keyStorePassword != null){
            KeyStore keystore = KeyStore.getInstance(keyStoreType);
            keystore.load(new FileInputStream(keyStorePath), keyStorePassword.toCharArray());
            keymanagers = createKeyManagers(keystore, keyStorePassword);
        }
        
        SSLContext sslContext = SSLContext.getInstance("SSL");
        // Server certificates are checked against the default trust store
        sslContext.init(keymanagers, null, new SecureRandom());
        return sslContext.getSocketFactory();
    }
    
    /**
     * Uses the platform's default key manager algorithm, with the store password also used as the
     * key password.
     */
    private static KeyManager[] createKeyManagers(final KeyStore keystore, final String password) throws KeyStoreException, NoSuchAlgorithmException,
            UnrecoverableKeyException {
        if (keystore == null) {
            throw new IllegalArgumentException("Keystore may not be null");
        }
        KeyManagerFactory kmfactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmfactory.init(keystore, password != null ? password.toCharArray(): null);
        return kmfactory.getKeyManagers();
    }
}

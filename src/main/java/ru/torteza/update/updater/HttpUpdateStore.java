package ru.torteza.update.updater;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.binary.Base64;

import ru.torteza.update.updater.exceptions.CreateStoreException;
import ru.torteza.update.updater.exceptions.InvalidStoreException;
import ru.torteza.update.updater.exceptions.RemoteFileNotFoundException;

/**
 * Хранилище обновлений на HTTP-сервере: файлы запрашиваются GET по адресу корня и пути файла,
 * с базовой авторизацией и номером точки в заголовке X-PayLogic-Update.
 */
public class HttpUpdateStore implements UpdateStore {

	/** Тайм-аут по умолчанию, мс */
	private static final int DEFAULT_TIMEOUT = 30000;

	private final String url;
	private final String login;
	private final String password;
	private final int point;
	private final int timeout;

	/**
	 * @param url      адрес корня хранилища
	 * @param login    логин или null
	 * @param password пароль
	 * @param point    номер точки
	 * @param timeout  тайм-аут сокета, мс; null - по умолчанию
	 * @throws CreateStoreException неверный адрес
	 */
	public HttpUpdateStore(String url, String login, String password, int point, Integer timeout)
			throws CreateStoreException {
		if (url == null || url.isEmpty()) {
			throw new CreateStoreException("Не задан адрес хранилища обновлений");
		}
		try {
			// Built only to validate the address, so a bad one fails here and not on the first
			// download.
			new URL(url);
		} catch (MalformedURLException ex) {
			throw new CreateStoreException(ex);
		}
		this.url = url.endsWith("/") ? url : url + "/";
		this.login = login;
		this.password = password;
		this.point = point;
		// Null, zero or negative falls back to 30 s, used for both connect and read.
		this.timeout = timeout == null || timeout <= 0 ? DEFAULT_TIMEOUT : timeout;
	}

	@Override
	public void download(UpdateItem item, File file, StateListener listener, UpdateMetric metric)
			throws IOException, InvalidStoreException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url + encode(item.getFilename())).openConnection();
		try {
			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(timeout);
			conn.setRequestProperty("X-PayLogic-Update", "Pay-logic " + point);
			// Authorization is sent only with a non-empty login; a null password is sent as empty.
			if (login != null && !login.isEmpty()) {
				String auth = login + ":" + (password == null ? "" : password);
				conn.setRequestProperty("Authorization",
						"Basic " + Base64.encodeBase64String(auth.getBytes(StandardCharsets.UTF_8)));
			}
			int code = conn.getResponseCode();
			// A 404 gets its own exception type so callers can tell a missing file apart. Any
			// other non-200 code is a plain IOException.
			if (code == HttpURLConnection.HTTP_NOT_FOUND) {
				throw new RemoteFileNotFoundException(item.getFilename());
			}
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + code + " для " + item.getFilename());
			}
			try (InputStream in = conn.getInputStream()) {
				// The content length is -1 when the server gives none; StoreCopy then reports
				// progress against the bytes read so far.
				StoreCopy.copy(in, conn.getContentLengthLong(), item, file, listener, metric);
			}
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * Encodes each path segment on its own so the slashes stay. Backslashes become slashes, and
	 * empty segments from leading or doubled slashes are dropped.
	 */
	private static String encode(String path) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (String part : path.replace('\\', '/').split("/")) {
			if (part.isEmpty()) {
				continue;
			}
			if (sb.length() > 0) {
				sb.append('/');
			}
			// URLEncoder turns a space into "+", which a path keeps literally, so it is replaced:
			// "my app.jar" becomes "my%20app.jar".
			sb.append(URLEncoder.encode(part, "UTF-8").replace("+", "%20"));
		}
		return sb.toString();
	}

	@Override
	public String toString() {
		return "HttpUpdateStore[" + url + "]";
	}
}

package ru.torteza.cards.v2.connector;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Client of the card processing centre. A request is a set of fields sent by HTTP POST as UTF-8
 * lines {@code key=value}; the answer comes back the same way. Field {@code code} of the answer is
 * the ISO 8583 response code ("00" approved), {@code message} its text.
 */
public class HostConnector {
	private static final Logger log = Logger.getLogger("cardmodule");

	/** Approved */
	public static final String APPROVED = "00";

	private final URL url;
	private final int timeout;

	/**
	 * @param timeout connect and read timeout in milliseconds
	 */
	public HostConnector(URL url, int timeout) {
		this.url = url;
		this.timeout = timeout;
	}

	public URL getUrl() {
		return url;
	}

	/**
	 * Sends the request and returns the answer's fields.
	 *
	 * @throws IOException when the host cannot be reached or answers with an HTTP error
	 */
	public Map<String, String> send(Map<String, String> request) throws IOException {
		log.info("Request to host: " + safe(request));
		HttpURLConnection c = (HttpURLConnection) url.openConnection();
		try {
			c.setConnectTimeout(timeout);
			c.setReadTimeout(timeout);
			c.setDoOutput(true);
			c.setRequestMethod("POST");
			c.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
			try (OutputStream out = c.getOutputStream()) {
				out.write(format(request).getBytes(StandardCharsets.UTF_8));
			}
			int status = c.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				throw new IOException("Host answered HTTP " + status);
			}
			Map<String, String> answer;
			try (InputStream in = c.getInputStream()) {
				answer = parse(readAll(in));
			}
			log.info("Answer of host: " + answer);
			return answer;
		} finally {
			c.disconnect();
		}
	}

	/** key=value lines; line breaks inside values become spaces */
	public static String format(Map<String, String> fields) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : fields.entrySet()) {
			if (e.getValue() != null) {
				sb.append(e.getKey()).append('=').append(e.getValue().replace('\r', ' ').replace('\n', ' ')).append('\n');
			}
		}
		return sb.toString();
	}

	public static Map<String, String> parse(String text) {
		Map<String, String> m = new LinkedHashMap<String, String>();
		for (String line : text.split("\r?\n")) {
			int i = line.indexOf('=');
			if (i > 0) {
				m.put(line.substring(0, i).trim(), line.substring(i + 1));
			}
		}
		return m;
	}

	static String readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) > 0) {
			bo.write(buf, 0, n);
		}
		return new String(bo.toByteArray(), StandardCharsets.UTF_8);
	}

	/** The request without track and PIN data, for the log */
	private static Map<String, String> safe(Map<String, String> request) {
		Map<String, String> m = new LinkedHashMap<String, String>(request);
		if (m.containsKey("track2")) m.put("track2", "***");
		if (m.containsKey("pinblock")) m.put("pinblock", "***");
		if (m.containsKey("pan")) m.put("pan", mask(m.get("pan")));
		return m;
	}

	/** 4276001234567890 -> 427600******7890 */
	public static String mask(String pan) {
		if (pan == null || pan.length() < 11) {
			return pan;
		}
		StringBuilder sb = new StringBuilder(pan.substring(0, 6));
		for (int i = 6; i < pan.length() - 4; i++) {
			sb.append('*');
		}
		return sb.append(pan.substring(pan.length() - 4)).toString();
	}
}

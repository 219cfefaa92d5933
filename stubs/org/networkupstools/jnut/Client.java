package org.networkupstools.jnut;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the jNut library (org.networkupstools.jnut, not served by any registry here):
 * a small client of the NUT network protocol (upsd, TCP port 3493). It sends the text commands
 * USERNAME, PASSWORD, LIST UPS, GET VAR and LOGOUT and reads the line answers.
 */
public class Client {

	/** Connect and read timeout, ms */
	private static final int TIMEOUT = 10000;

	private Socket socket;
	private BufferedReader reader;
	private Writer writer;

	public Client() {
	}

	/**
	 * Connects to the server and logs in when a login is given (empty login: no login).
	 */
	public synchronized void connect(String host, int port, String login, String password) throws IOException, NutException {
		disconnect();
		Socket s = new Socket();
		s.connect(new InetSocketAddress(host, port), TIMEOUT);
		s.setSoTimeout(TIMEOUT);
		socket = s;
		reader = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
		writer = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
		try {
			if (login != null && !login.isEmpty()) {
				expectOk(query("USERNAME " + login));
				if (password != null && !password.isEmpty()) {
					expectOk(query("PASSWORD " + password));
				}
			}
		} catch (IOException | NutException ex) {
			disconnect();
			throw ex;
		}
	}

	public synchronized boolean isConnected() {
		return socket != null && socket.isConnected() && !socket.isClosed();
	}

	/**
	 * Sends LOGOUT and closes the connection; errors are ignored.
	 */
	public synchronized void disconnect() {
		if (socket == null) {
			return;
		}
		try {
			writer.write("LOGOUT\n");
			writer.flush();
		} catch (IOException ignored) {
		}
		try {
			socket.close();
		} catch (IOException ignored) {
		}
		socket = null;
		reader = null;
		writer = null;
	}

	/**
	 * @return the devices (UPS) the server knows
	 */
	public Device[] getDeviceList() throws IOException, NutException {
		List<String[]> items = list("UPS");
		List<Device> devices = new ArrayList<>();
		for (String[] item : items) {
			// UPS <name> "<description>"
			if (item.length >= 2) {
				devices.add(new Device(item[1], item.length > 2 ? item[2] : null, this));
			}
		}
		return devices.toArray(new Device[0]);
	}

	/**
	 * @return the device of this name or null if the server does not know it
	 */
	public Device getDevice(String name) throws IOException, NutException {
		for (Device d : getDeviceList()) {
			if (d.getName().equals(name)) {
				return d;
			}
		}
		return null;
	}

	/**
	 * GET VAR: the value of a variable of a device.
	 */
	String getVariableValue(String device, String variable) throws IOException, NutException {
		String answer = query("GET VAR " + device + " " + variable);
		String[] words = split(answer);
		// VAR <ups> <var> "<value>"
		if (words.length >= 4 && "VAR".equals(words[0])) {
			return words[3];
		}
		throw new NutException("PROTOCOL", "unexpected answer: " + answer);
	}

	/**
	 * LIST command: the item lines between BEGIN LIST and END LIST, split into words.
	 */
	synchronized List<String[]> list(String what) throws IOException, NutException {
		String answer = query("LIST " + what);
		if (!answer.startsWith("BEGIN LIST " + what)) {
			throw new NutException("PROTOCOL", "unexpected answer: " + answer);
		}
		List<String[]> items = new ArrayList<>();
		while (true) {
			String line = readLine();
			if (line.startsWith("END LIST")) {
				return items;
			}
			items.add(split(line));
		}
	}

	private synchronized String query(String command) throws IOException, NutException {
		if (!isConnected()) {
			throw new IOException("Not connected");
		}
		writer.write(command + "\n");
		writer.flush();
		String answer = readLine();
		if (answer.startsWith("ERR")) {
			String[] words = answer.split(" ", 3);
			throw new NutException(words.length > 1 ? words[1] : "UNKNOWN", words.length > 2 ? words[2] : null);
		}
		return answer;
	}

	private String readLine() throws IOException {
		String line = reader.readLine();
		if (line == null) {
			disconnect();
			throw new IOException("Connection closed by the NUT server");
		}
		return line;
	}

	private static void expectOk(String answer) throws NutException {
		if (!answer.startsWith("OK")) {
			throw new NutException("PROTOCOL", "unexpected answer: " + answer);
		}
	}

	/**
	 * Splits an answer line into words; a quoted word may hold spaces and \" \\ escapes.
	 */
	static String[] split(String line) {
		List<String> words = new ArrayList<>();
		StringBuilder sb = null;
		boolean quoted = false;
		for (int i = 0; i < line.length(); i++) {
			char c = line.charAt(i);
			if (quoted) {
				if (c == '\\' && i + 1 < line.length()) {
					sb.append(line.charAt(++i));
				} else if (c == '"') {
					quoted = false;
				} else {
					sb.append(c);
				}
			} else if (c == '"') {
				if (sb == null) {
					sb = new StringBuilder();
				}
				quoted = true;
			} else if (c == ' ') {
				if (sb != null) {
					words.add(sb.toString());
					sb = null;
				}
			} else {
				if (sb == null) {
					sb = new StringBuilder();
				}
				sb.append(c);
			}
		}
		if (sb != null) {
			words.add(sb.toString());
		}
		return words.toArray(new String[0]);
	}
}

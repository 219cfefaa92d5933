package ru.torteza.ecard.stub;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import ru.torteza.cards.v2.connector.HostConnector;

/**
 * Stand-in: the e-card (transport card) processing centre of the transport module. An HTTP server
 * on localhost that takes requests (POST, key=value lines) at {@code /ecard} and answers from its
 * data folder {@code <home>/ecardcentre}:
 * <ul>
 * <li>{@code cards.properties} - one known transport card a line:
 * {@code <number>=<type>;<type code>;<series>;<balance>;<min>;<max>;<step>;<valid until>}, balance in
 * kopecks, min/max/step of a top-up in roubles (step 0: any amount), valid until dd.MM.yyyy;
 * balances are written back after each top-up;</li>
 * <li>{@code journal.txt} - every top-up it was sent.</li>
 * </ul>
 * Requests: {@code op=info card=...} describes the card; {@code op=topup card=... amount=...}
 * (kopecks) adds the amount when it is within min..max. An unknown card is declined with 14.
 * <p>
 * Start: {@code java -Dapp.home=home -cp ... ru.torteza.ecard.stub.ECardCentreStub [port]} (port
 * 8092 by default).
 */
public class ECardCentreStub {

	private final File dir;
	private final Map<String, String[]> cards = new LinkedHashMap<String, String[]>();
	private int rrn;

	public ECardCentreStub(File dir) throws IOException {
		this.dir = dir;
		for (String line : Files.readAllLines(new File(dir, "cards.properties").toPath(), StandardCharsets.UTF_8)) {
			String l = line.trim();
			int i = l.indexOf('=');
			if (!l.isEmpty() && !l.startsWith("#") && i > 0) {
				cards.put(l.substring(0, i).trim(), l.substring(i + 1).trim().split(";", -1));
			}
		}
	}

	public static void main(String[] args) throws IOException {
		File home = new File(System.getProperty("app.home", System.getProperty("user.dir")));
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8092;
		final ECardCentreStub centre = new ECardCentreStub(new File(home, "ecardcentre"));
		centre.start(port);
		System.out.println("E-card centre stand-in on http://localhost:" + port + "/ecard, data " + centre.dir);
	}

	/** Serves on localhost:port (0: a free port); stop the returned server when done */
	public HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/ecard", this::handle);
		server.start();
		return server;
	}

	private void handle(HttpExchange ex) throws IOException {
		String body;
		try (InputStream in = ex.getRequestBody()) {
			body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		Map<String, String> answer;
		try {
			answer = answer(HostConnector.parse(body));
		} catch (Exception e) {
			answer = new LinkedHashMap<String, String>();
			answer.put("code", "96");
			answer.put("message", "Ошибка центра: " + e);
		}
		byte[] out = HostConnector.format(answer).getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		ex.sendResponseHeaders(200, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	synchronized Map<String, String> answer(Map<String, String> rq) throws IOException {
		Map<String, String> a = new LinkedHashMap<String, String>();
		String number = rq.get("card");
		String[] c = number == null ? null : cards.get(number);
		if (c == null) {
			a.put("code", "14");
			a.put("message", "Карта не найдена");
			return a;
		}
		if ("topup".equals(rq.get("op"))) {
			long amount = Long.parseLong(rq.get("amount").trim());
			long min = Math.round(Double.parseDouble(c[4]) * 100);
			long max = Math.round(Double.parseDouble(c[5]) * 100);
			if (amount < min || amount > max) {
				a.put("code", "13");
				a.put("message", "Недопустимая сумма пополнения");
				return a;
			}
			c[3] = Long.toString(Long.parseLong(c[3].trim()) + amount);
			a.put("rrn", new SimpleDateFormat("yyDDD").format(new Date()) + String.format("%07d", ++rrn));
			save();
			String line = new SimpleDateFormat("dd.MM.yyyy HH:mm").format(new Date()) + "\t" + rq.get("terminal") + "\t"
					+ rq.get("stan") + "\ttopup\t" + number + "\t" + amount + "\t" + a.get("rrn") + "\n";
			Files.write(new File(dir, "journal.txt").toPath(), line.getBytes(StandardCharsets.UTF_8),
					StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		} else if (!"info".equals(rq.get("op"))) {
			a.put("code", "12");
			a.put("message", "Неизвестная операция");
			return a;
		}
		a.put("code", "00");
		a.put("type", c[0]);
		a.put("type-code", c[1]);
		a.put("series", c[2]);
		a.put("number", number);
		a.put("balance", c[3]);
		a.put("min", c[4]);
		a.put("max", c[5]);
		if (!"0".equals(c[6].trim())) {
			a.put("step", c[6]);
		}
		if (c.length > 7 && !c[7].trim().isEmpty()) {
			a.put("valid-until", c[7].trim());
		}
		return a;
	}

	private void save() throws IOException {
		StringBuilder sb = new StringBuilder("# number=type;type code;series;balance;min;max;step;valid until\n");
		for (Map.Entry<String, String[]> e : cards.entrySet()) {
			sb.append(e.getKey()).append('=').append(String.join(";", e.getValue())).append('\n');
		}
		Files.write(new File(dir, "cards.properties").toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
	}
}

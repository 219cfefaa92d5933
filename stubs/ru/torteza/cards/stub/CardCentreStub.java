package ru.torteza.cards.stub;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import ru.torteza.cards.v2.connector.HostConnector;

/**
 * Stand-in: the card processing centre (bank host) of the card module. An HTTP server on localhost
 * that takes the module's requests (POST, key=value lines) at {@code /card} and answers from its
 * data folder {@code <home>/cardcentre}:
 * <ul>
 * <li>{@code cards.properties} - one known card a line:
 * {@code <pan>=<pin>;<balance>;<currency>;<account>;<account type>;<overdraft>[;lost]}, amounts in
 * kopecks; balances are written back after every operation;</li>
 * <li>{@code journal.txt} - every money operation it was sent (tab separated: time, terminal, stan,
 * op, pan, amount, recipient, rrn), read again at start for statements and reversals.</li>
 * </ul>
 * A wrong PIN block is declined with 55 (three tries, then 75); an unknown card with 14; a card
 * marked lost with 41 (the module keeps it); not enough money with 51.
 * <p>
 * Start: {@code java -Dapp.home=home -cp ... ru.torteza.cards.stub.CardCentreStub [port]} (port
 * 8091 by default).
 */
public class CardCentreStub {

	private static final int PIN_TRIES = 3;

	private final File dir;
	private final Map<String, String[]> cards = new LinkedHashMap<String, String[]>();
	private final Map<String, Integer> wrongPins = new HashMap<String, Integer>();
	private final List<String[]> journal = new ArrayList<String[]>();
	private final Random random = new Random();
	private int rrnCounter;

	public CardCentreStub(File dir) throws IOException {
		this.dir = dir;
		for (String line : Files.readAllLines(new File(dir, "cards.properties").toPath(), StandardCharsets.UTF_8)) {
			String l = line.trim();
			int i = l.indexOf('=');
			if (l.isEmpty() || l.startsWith("#") || i < 0) {
				continue;
			}
			cards.put(l.substring(0, i).trim(), l.substring(i + 1).trim().split(";", -1));
		}
		File j = new File(dir, "journal.txt");
		if (j.exists()) {
			for (String line : Files.readAllLines(j.toPath(), StandardCharsets.UTF_8)) {
				if (!line.trim().isEmpty()) {
					journal.add(line.split("\t", -1));
				}
			}
		}
		rrnCounter = journal.size();
	}

	public static void main(String[] args) throws IOException {
		File home = new File(System.getProperty("app.home", System.getProperty("user.dir")));
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8091;
		final CardCentreStub centre = new CardCentreStub(new File(home, "cardcentre"));
		centre.start(port);
		System.out.println("Card centre stand-in on http://localhost:" + port + "/card, data " + centre.dir);
	}

	/** Serves on localhost:port (0: a free port); stop the returned server when done */
	public HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/card", this::handle);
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
			answer.put("message", "System error: " + e);
		}
		byte[] out = HostConnector.format(answer).getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		ex.sendResponseHeaders(200, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	/** The answer to one request */
	synchronized Map<String, String> answer(Map<String, String> rq) throws IOException {
		String op = rq.get("op");
		Map<String, String> a = new LinkedHashMap<String, String>();
		a.put("terminal", rq.get("terminal"));
		a.put("merchant", rq.get("merchant"));
		a.put("stan", rq.get("stan"));
		if ("reversal".equals(op)) {
			return reversal(rq, a);
		}
		if ("closeday".equals(op)) {
			return closeDay(rq, a);
		}
		String pan = rq.get("pan");
		String[] card = pan == null ? null : cards.get(pan);
		if (card == null) {
			return decline(a, "14", "Invalid card number");
		}
		if (card.length > 6 && "lost".equalsIgnoreCase(card[6].trim())) {
			return decline(a, "41", "Lost card, pick up");
		}
		boolean needPin = !"account".equals(op) && !"deposit".equals(op);
		if (needPin || rq.get("pinblock") != null) {
			String expected = EppStub.pinBlock(card[0], pan);
			if (!expected.equalsIgnoreCase(String.valueOf(rq.get("pinblock")))) {
				int wrong = wrongPins.merge(pan, 1, Integer::sum);
				if (wrong >= PIN_TRIES) {
					return decline(a, "75", "Allowable number of PIN tries exceeded");
				}
				a.put("pin-tries", Integer.toString(PIN_TRIES - wrong));
				return decline(a, "55", "Incorrect PIN");
			}
			if (wrongPins.getOrDefault(pan, 0) >= PIN_TRIES) {
				return decline(a, "75", "Allowable number of PIN tries exceeded");
			}
			wrongPins.remove(pan);
		}
		long balance = Long.parseLong(card[1].trim());
		long overdraft = card.length > 5 && !card[5].trim().isEmpty() ? Long.parseLong(card[5].trim()) : 0L;
		a.put("currency", card[2]);
		long amount = rq.get("amount") == null ? 0L : Long.parseLong(rq.get("amount").trim());
		if ("balance".equals(op) || "statement".equals(op)) {
			approve(a);
			a.put("balance", Long.toString(balance));
			a.put("amount.ExceedLimit", Long.toString(overdraft));
			a.put("amount.CurrentAccountAvailableBalance", Long.toString(balance + overdraft));
			if ("statement".equals(op)) {
				int n = 0;
				List<String[]> mine = new ArrayList<String[]>();
				for (String[] j : journal) {
					if (pan.equals(j[4]) || pan.equals(j[6])) {
						mine.add(j);
					}
				}
				Collections.reverse(mine);
				for (String[] j : mine) {
					if (++n > 10) {
						break;
					}
					long sum = Long.parseLong(j[5]);
					boolean debit = "purchase".equals(j[3]) || ("transfer".equals(j[3]) && pan.equals(j[4]));
					a.put("op." + n, j[0] + ";" + (debit ? -sum : sum) + ";" + j[3]);
				}
			}
			return a;
		}
		if ("account".equals(op)) {
			approve(a);
			a.put("account", card[3]);
			a.put("account-currency", card[2]);
			a.put("account-type", card[4]);
			return a;
		}
		if (amount <= 0) {
			return decline(a, "13", "Invalid amount");
		}
		if ("purchase".equals(op)) {
			if (amount > balance + overdraft) {
				return decline(a, "51", "Insufficient funds");
			}
			setBalance(pan, balance - amount);
			return book(rq, a, pan, amount, "");
		}
		if ("deposit".equals(op)) {
			setBalance(pan, balance + amount);
			return book(rq, a, pan, amount, "");
		}
		if ("transfer".equals(op)) {
			String to = rq.get("recipient");
			String[] rc = to == null ? null : cards.get(to);
			if (rc == null) {
				return decline(a, "14", "Invalid recipient card number");
			}
			if (amount > balance + overdraft) {
				return decline(a, "51", "Insufficient funds");
			}
			long fee = rq.get("fee") == null ? 0L : Long.parseLong(rq.get("fee").trim());
			setBalance(pan, balance - amount);
			setBalance(to, Long.parseLong(cards.get(to)[1].trim()) + amount - fee);
			a.put("recipient", to);
			return book(rq, a, pan, amount, to);
		}
		return decline(a, "12", "Invalid transaction " + op);
	}

	private Map<String, String> reversal(Map<String, String> rq, Map<String, String> a) throws IOException {
		for (int i = journal.size() - 1; i >= 0; i--) {
			String[] j = journal.get(i);
			if (j[1].equals(rq.get("terminal")) && j[2].equals(rq.get("original-stan")) && !"reversal".equals(j[3])
					&& j[3].equals(rq.get("original-op"))) {
				if (reversed(j[7])) {
					return decline(a, "25", "Already reversed");
				}
				long sum = Long.parseLong(j[5]);
				String[] card = cards.get(j[4]);
				long bal = Long.parseLong(card[1].trim());
				if ("purchase".equals(j[3])) {
					setBalance(j[4], bal + sum);
				} else if ("deposit".equals(j[3])) {
					setBalance(j[4], bal - sum);
				} else if ("transfer".equals(j[3])) {
					setBalance(j[4], bal + sum);
					String[] rc = cards.get(j[6]);
					setBalance(j[6], Long.parseLong(rc[1].trim()) - sum);
				}
				approve(a);
				a.put("rrn", j[7]);
				journal(new String[] { now(), rq.get("terminal"), rq.get("stan"), "reversal", j[4], j[5], j[6], j[7] });
				saveCards();
				return a;
			}
		}
		return decline(a, "25", "Unable to locate record");
	}

	private Map<String, String> closeDay(Map<String, String> rq, Map<String, String> a) throws IOException {
		int count = 0;
		long sum = 0;
		for (int i = journal.size() - 1; i >= 0; i--) {
			String[] j = journal.get(i);
			if (!j[1].equals(rq.get("terminal"))) {
				continue;
			}
			if ("closeday".equals(j[3])) {
				break;
			}
			if (!"reversal".equals(j[3]) && !reversed(j[7])) {
				count++;
				sum += Long.parseLong(j[5]);
			}
		}
		approve(a);
		a.put("count", Integer.toString(count));
		a.put("total", Long.toString(sum));
		journal(new String[] { now(), rq.get("terminal"), rq.get("stan"), "closeday", "", Long.toString(sum), "", a.get("rrn") });
		return a;
	}

	private boolean reversed(String rrn) {
		for (String[] k : journal) {
			if ("reversal".equals(k[3]) && k[7].equals(rrn)) {
				return true;
			}
		}
		return false;
	}

	private Map<String, String> book(Map<String, String> rq, Map<String, String> a, String pan, long amount, String to)
			throws IOException {
		approve(a);
		journal(new String[] { now(), rq.get("terminal"), rq.get("stan"), rq.get("op"), pan, Long.toString(amount), to,
				a.get("rrn") });
		saveCards();
		return a;
	}

	private void approve(Map<String, String> a) {
		a.put("code", "00");
		a.put("message", "Approved");
		a.put("auth", String.format("%06d", random.nextInt(1000000)));
		a.put("rrn", new SimpleDateFormat("yyDDD").format(new Date()) + String.format("%07d", ++rrnCounter));
	}

	private static Map<String, String> decline(Map<String, String> a, String code, String message) {
		a.put("code", code);
		a.put("message", message);
		return a;
	}

	private void setBalance(String pan, long balance) {
		cards.get(pan)[1] = Long.toString(balance);
	}

	private void saveCards() throws IOException {
		StringBuilder sb = new StringBuilder("# pan=pin;balance;currency;account;account type;overdraft[;lost]\n");
		for (Map.Entry<String, String[]> e : cards.entrySet()) {
			sb.append(e.getKey()).append('=').append(String.join(";", e.getValue())).append('\n');
		}
		Files.write(new File(dir, "cards.properties").toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
	}

	private void journal(String[] line) throws IOException {
		journal.add(line);
		Files.write(new File(dir, "journal.txt").toPath(), (String.join("\t", line) + "\n").getBytes(StandardCharsets.UTF_8),
				StandardOpenOption.CREATE, StandardOpenOption.APPEND);
	}

	private static String now() {
		return new SimpleDateFormat("dd.MM.yyyy HH:mm").format(new Date());
	}
}

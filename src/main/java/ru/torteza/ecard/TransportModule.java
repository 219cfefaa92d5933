package ru.torteza.ecard;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

import ru.torteza.cards.v2.connector.HostConnector;
import ru.torteza.ecard.model.AmountParameter;
import ru.torteza.ecard.model.BooleanParameter;
import ru.torteza.ecard.model.CompoundParameter;
import ru.torteza.ecard.model.DateTimeParameter;
import ru.torteza.ecard.model.Detail;
import ru.torteza.ecard.model.Display;
import ru.torteza.ecard.model.NumericParameter;
import ru.torteza.ecard.model.SubParameter;
import ru.torteza.ecard.model.TransportCardType;
import ru.torteza.ecard.stub.RosanReaderStub;
import ru.torteza.system.util.PathUtils;

/**
 * Transport module (MPPK): tops up transport cards through the e-card centre. Its folder holds
 * {@code mppk.properties} ({@code centre.url}, {@code terminal}, {@code timeout} in s) and the
 * folder {@code PathToUploadData}, where each written payment leaves a record file {@code *.enc}
 * for ECardSender (key=value lines, in clear).
 * <p>
 * One operation at a time: start asks for the card (event 1), asks the centre about it and shows
 * it (event 2), asks for the amount (event 3); after onPayment it asks for the card again (event
 * 5), writes the payment through the centre and tells onResult.
 */
public class TransportModule {

	/**
	 * IDLE means cancelled or failed; DONE is kept even on a later Cancel, so a written payment is
	 * not shown as cancelled.
	 */
	private enum Step {
		IDLE, PRESENT, CONFIRM, AMOUNT, WRITE, DONE
	}

	private final Logger log;
	private final File dir;
	private final HostConnector centre;
	private final String terminal;
	private final int cardTimeout;
	private final ProximityReader reader;
	private final Object lock = new Object();

	private volatile TPOListener listener;
	private Step step = Step.IDLE;
	/**
	 * Raised by every start and every Cancel; a worker holding an older number stops at its next
	 * check, and its errors are not reported.
	 */
	private int generation;
	private boolean enter;
	private String cardNumber;
	private Detail detail;
	/**
	 * Request counter shared by all operations, cycling from 1 to 999999.
	 */
	private int stan;

	public TransportModule(String mppkPath, Logger log) throws IOException {
		this.log = log;
		File path = new File(mppkPath);
		// a relative path of the configuration is taken from the home folder
		this.dir = path.isAbsolute() ? path : new File(PathUtils.getAppHome(), mppkPath);
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(new File(dir, "mppk.properties"))) {
			p.load(in);
		}
		String url = p.getProperty("centre.url");
		if (url == null) {
			throw new IOException("No centre.url in " + new File(dir, "mppk.properties"));
		}
		// Seconds, default 30; HostConnector gets milliseconds, e.g. 30 gives 30000.
		int timeout = Integer.parseInt(p.getProperty("timeout", "30").trim());
		centre = new HostConnector(new URL(url), timeout * 1000);
		terminal = p.getProperty("terminal", "");
		// Seconds to wait for a card on the reader, default 60.
		cardTimeout = Integer.parseInt(p.getProperty("card.timeout", "60").trim());
		reader = new RosanReaderStub();
		log.info("Transport module: centre " + url + ", terminal " + terminal);
	}

	/** Starts a card operation; a previous one is dropped */
	public void start(TPOListener listener) {
		final int gen;
		synchronized (lock) {
			this.listener = listener;
			// The new number makes a worker of the previous operation stop instead of raising its
			// own events.
			gen = ++generation;
			step = Step.PRESENT;
			enter = false;
			cardNumber = null;
			detail = null;
			// Wakes workers waiting on the lock so they see the new number now, not after their
			// 200 or 500 ms wait.
			lock.notifyAll();
		}
		// Daemon thread, so a pending operation does not keep the JVM alive.
		Thread t = new Thread(() -> run(gen), "tmm");
		t.setDaemon(true);
		t.start();
	}

	/** Who hears the module from now on */
	public void setListener(TPOListener listener) {
		this.listener = listener;
	}

	private final AnswerListener answers = new AnswerListener() {
		@Override
		public void onAction(String action) {
			log.info("Action: " + action);
			synchronized (lock) {
				if ("Cancel".equalsIgnoreCase(action)) {
					if (step != Step.DONE) {
						step = Step.IDLE;
					}
					// Raised in every step, so a running worker stops and an error it hits later
					// stays silent.
					generation++;
				} else if ("Enter".equalsIgnoreCase(action)) {
					// Only counts while run waits in CONFIRM; run clears it before showing the
					// card.
					enter = true;
				}
				lock.notifyAll();
			}
		}

		@Override
		public void onPayment(int sum) {
			log.info("Payment: " + sum);
			final int gen;
			synchronized (lock) {
				// Only the first payment of an operation is taken; it moves the step to WRITE, so
				// repeats are ignored.
				if (step != Step.AMOUNT) {
					log.warn("Payment ignored in step " + step);
					return;
				}
				step = Step.WRITE;
				enter = false;
				// Taken under the lock, so the write thread belongs to this operation and stops if
				// it is cancelled or replaced.
				gen = generation;
			}
			Thread t = new Thread(() -> write(gen, sum), "tmm-write");
			t.setDaemon(true);
			t.start();
		}
	};

	/**
	 * Runs events 1 to 3 and leaves the step at AMOUNT; the payment itself goes on in write.
	 */
	private void run(int gen) {
		try {
			event(1, null);
			String card = waitCard(gen, null);
			Map<String, String> answer = send("info", card, null);
			Detail d = new Detail(card, display(answer));
			synchronized (lock) {
				cardNumber = card;
				detail = d;
				step = Step.CONFIRM;
				// Cleared before event 2, so only an Enter given after the card is shown confirms
				// it.
				enter = false;
			}
			event(2, d);
			synchronized (lock) {
				while (!enter) {
					check(gen);
					// The 500 ms timeout makes the loop re-check cancellation even without a
					// notify.
					lock.wait(500L);
				}
				// A Cancel can arrive together with Enter; this check keeps it from reaching
				// AMOUNT.
				check(gen);
				step = Step.AMOUNT;
			}
			event(3, d);
		} catch (Cancelled c) {
			log.info("Card operation cancelled");
		} catch (Failure f) {
			// Reported only if this operation is still current.
			error(gen, f.code, f.getMessage());
		} catch (Exception e) {
			log.error(e, e);
			// Any unexpected error, including a malformed centre answer, ends with code 99.
			error(gen, 99, "Ошибка транспортного модуля");
		}
	}

	/**
	 * Needs the same card that was confirmed; then it writes the payment, leaves the record and
	 * calls onResult.
	 */
	private void write(int gen, int sum) {
		try {
			String card;
			synchronized (lock) {
				card = cardNumber;
			}
			event(5, detail);
			// Another card on the reader is not taken; the loop keeps waiting until the timeout.
			waitCard(gen, card);
			Map<String, String> extra = new LinkedHashMap<String, String>();
			extra.put("amount", Integer.toString(sum));
			Map<String, String> answer = send("topup", card, extra);
			// A failed record is only logged; onResult still follows, as the centre has already
			// written the payment.
			record(card, sum, answer);
			Detail d = new Detail(card, display(answer));
			synchronized (lock) {
				// After DONE a Cancel no longer resets the step.
				step = Step.DONE;
			}
			TPOListener l = listener;
			if (l != null) {
				l.onResult(d);
			}
		} catch (Cancelled c) {
			log.info("Payment writing cancelled");
		} catch (Failure f) {
			error(gen, f.code, f.getMessage());
		} catch (Exception e) {
			log.error(e, e);
			error(gen, 99, "Ошибка транспортного модуля");
		}
	}

	/**
	 * Thrown by check; the worker then ends with only a log line.
	 */
	private static class Cancelled extends Exception {
		private static final long serialVersionUID = 1L;
	}

	/**
	 * Its code and message go to onError as they are: 1 no card, 2 no link, others from the
	 * centre.
	 */
	private static class Failure extends Exception {
		private static final long serialVersionUID = 1L;
		final long code;

		Failure(long code, String message) {
			super(message);
			this.code = code;
		}
	}

	/**
	 * Must be called with the lock held; it reads generation and step.
	 */
	private void check(int gen) throws Cancelled {
		if (gen != generation || step == Step.IDLE) {
			throw new Cancelled();
		}
	}

	private void event(int event, Detail d) {
		TPOListener l = listener;
		if (l != null) {
			l.onEvent(event, d, answers);
		}
	}

	/**
	 * Only the current operation falls back to IDLE and is reported; the listener is called
	 * outside the lock.
	 */
	private void error(int gen, long code, String message) {
		synchronized (lock) {
			if (gen != generation) {
				return;
			}
			step = Step.IDLE;
		}
		TPOListener l = listener;
		if (l != null) {
			l.onError(code, message);
		}
	}

	/** Waits for a card (the given one, when not null) on the reader */
	private String waitCard(int gen, String expected) throws Cancelled, Failure, InterruptedException {
		// E.g. card.timeout 60 gives a deadline 60000 ms from now.
		long end = System.currentTimeMillis() + cardTimeout * 1000L;
		String wrong = null;
		// wait releases the lock between polls of the reader, so Cancel and start can get in.
		synchronized (lock) {
			while (true) {
				check(gen);
				String n = reader.getCardNumber();
				if (n != null && (expected == null || expected.equals(n))) {
					return n;
				}
				// A wrong card is logged once when it appears, not on every 200 ms poll.
				if (n != null && !n.equals(wrong)) {
					wrong = n;
					log.info("Another card on the reader: " + n);
				}
				if (System.currentTimeMillis() > end) {
					// Code 1 tells the terminal that no card was presented in time.
					throw new Failure(1, "Карта не приложена");
				}
				lock.wait(200L);
			}
		}
	}

	private Map<String, String> send(String op, String card, Map<String, String> extra) throws Failure {
		Map<String, String> req = new LinkedHashMap<String, String>();
		req.put("op", op);
		req.put("terminal", terminal);
		synchronized (lock) {
			// Wraps after 999999: 999999 % 999999 + 1 = 1; the first request gets 1.
			stan = stan % 999999 + 1;
			req.put("stan", Integer.toString(stan));
		}
		req.put("card", card);
		if (extra != null) {
			// Added after the fixed keys, so a key of the same name in extra replaces them.
			req.putAll(extra);
		}
		Map<String, String> answer;
		try {
			answer = centre.send(req);
		} catch (IOException e) {
			log.error("E-card centre is not available: " + e.getMessage());
			throw new Failure(2, "Нет связи с процессинговым центром");
		}
		// Anything but "00", even a missing code, is a refusal.
		if (!"00".equals(answer.get("code"))) {
			String code = answer.get("code");
			long c = 3;
			try {
				// A missing or non-numeric code throws here and leaves 3.
				c = Long.parseLong(code);
			} catch (Exception e) {
				// not a number: 3
			}
			throw new Failure(c, answer.get("message") == null ? "Операция отклонена" : answer.get("message"));
		}
		return answer;
	}

	/**
	 * The card as the centre describes it: {@code type}, {@code type-code}, {@code series},
	 * {@code number}, {@code balance} (minor units), {@code min}, {@code max}, {@code step}
	 * (amounts in roubles), {@code discount} (percent), {@code valid-until} (dd.MM.yyyy),
	 * {@code bool.<name>}, {@code ticket.<n>} (name;line;line...).
	 */
	private static Display display(Map<String, String> a) {
		Display d = new Display();
		if (a.get("type") != null) {
			d.setTransportCardType(new TransportCardType(a.get("type"), a.get("type-code")));
		}
		if (a.get("series") != null) {
			d.addNumericParameter(new NumericParameter("Series", "Серия", a.get("series")));
		}
		if (a.get("number") != null) {
			d.addNumericParameter(new NumericParameter("Systematic", "Номер", a.get("number")));
		}
		if (a.get("balance") != null) {
			// Minor units to roubles, e.g. 12345 gives "123.45".
			long b = Long.parseLong(a.get("balance").trim());
			d.addAmountParameter(new AmountParameter("Balance", "Баланс", String.format("%d.%02d", b / 100, b % 100)));
		}
		if (a.get("min") != null) {
			d.addAmountParameter(new AmountParameter("MinAmount", "Минимальная сумма", a.get("min")));
		}
		if (a.get("max") != null) {
			d.addAmountParameter(new AmountParameter("MaxAmount", "Максимальная сумма", a.get("max")));
		}
		if (a.get("step") != null) {
			d.addAmountParameter(new AmountParameter("StepAmount", "Шаг суммы", a.get("step")));
		}
		if (a.get("discount") != null) {
			d.setDiscountPercent(new NumericParameter("Discount", "Скидка, %", a.get("discount")));
		}
		if (a.get("valid-until") != null) {
			// Expects day, month and year split by dots; fewer parts or non-numbers throw and end
			// the operation with code 99.
			String[] p = a.get("valid-until").split("\\.");
			d.addDateTimeParameter(new DateTimeParameter("ValidUntil", "Действительна до", Integer.parseInt(p[0]),
					Integer.parseInt(p[1]), Integer.parseInt(p[2])));
		}
		for (Map.Entry<String, String> e : a.entrySet()) {
			if (e.getKey().startsWith("bool.")) {
				// Drops the "bool." prefix; the rest is used as both type and name.
				String name = e.getKey().substring(5);
				d.addBooleanParameter(new BooleanParameter(name, name, e.getValue()));
			} else if (e.getKey().startsWith("ticket.")) {
				// First field is the ticket name, the others its lines; "A;x;y" gives ticket A
				// with two lines, a value without ";" a ticket with none.
				String[] p = e.getValue().split(";");
				List<SubParameter> subs = new ArrayList<SubParameter>();
				for (int i = 1; i < p.length; i++) {
					subs.add(new SubParameter("Line", p[i], null));
				}
				d.addCompoundParameter(new CompoundParameter("Ticket", p[0], subs));
			}
		}
		return d;
	}

	/** Leaves the record of a written payment for ECardSender */
	private void record(String card, int sum, Map<String, String> answer) {
		File up = new File(dir, "PathToUploadData");
		up.mkdirs();
		// The record file is named after this time, to the second, and the card number.
		String now = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
		Map<String, String> r = new LinkedHashMap<String, String>();
		r.put("time", now);
		r.put("terminal", terminal);
		r.put("card", card);
		r.put("amount", Integer.toString(sum));
		// Balance and rrn are null when the centre's answer lacks them.
		r.put("balance", answer.get("balance"));
		r.put("rrn", answer.get("rrn"));
		File f = new File(up, now + "_" + card + ".enc");
		try {
			Files.write(f.toPath(), HostConnector.format(r).getBytes(StandardCharsets.UTF_8));
			log.info("Record written: " + f);
		} catch (IOException e) {
			log.error("Can't write " + f + ": " + e.getMessage());
		}
	}
}

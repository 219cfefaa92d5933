package ru.torteza.cards.v2.module;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;

import ru.torteza.cards.v2.connector.HostConnector;
import ru.torteza.cards.v2.connector.HostException;
import ru.torteza.cards.v2.connector.model.AccountInfo;
import ru.torteza.cards.v2.connector.model.CardData;
import ru.torteza.cards.v2.connector.model.Currency;
import ru.torteza.cards.v2.connector.model.FinanceOperation;
import ru.torteza.cards.v2.connector.model.OperationBalanceResult;
import ru.torteza.cards.v2.connector.model.OperationDepositResult;
import ru.torteza.cards.v2.connector.model.OperationPurchaseResult;
import ru.torteza.cards.v2.connector.model.OperationResult;
import ru.torteza.cards.v2.connector.model.OperationStatementResult;
import ru.torteza.cards.v2.connector.model.OperationTransferResult;
import ru.torteza.cards.v2.connector.model.TerminalAddressInfo;
import ru.torteza.cards.v2.model.BankModuleError;
import ru.torteza.cards.v2.model.CardModuleError;
import ru.torteza.cards.v2.processor.PanFilterSimple;
import ru.torteza.hdw.dev.crd.CardReader;
import ru.torteza.hdw.dev.crd.CardStateListener;
import ru.torteza.hdw.dev.crd.MagneticApi;

/**
 * A card session: runs the operations one by one on its own thread. The card is asked for and
 * read on the first operation that needs it and stays in the reader until the session is closed;
 * the PIN is entered on the pin pad for each operation sent to the host.
 */
class CardSession implements CardModule, BankModule {
	private static final Logger log = Logger.getLogger("cardmodule");

	/** How long the session waits for the screen to go on after an event, ms */
	private static final long UI_TIMEOUT = 60000L;

	private final CardModuleManager manager;
	private final UserInterfaceEventListener ui;
	/**
	 * Single thread: operations and the closing run one after another, never at once, and finish
	 * is queued behind the running operation.
	 */
	private final ExecutorService worker;
	/**
	 * Guards the waits: every flag a wait loop checks is set under it, followed by notifyAll.
	 */
	private final Object lock = new Object();

	/**
	 * Set by caller threads and read by the worker, hence volatile.
	 */
	private volatile boolean closed;
	private volatile boolean busy;
	private volatile boolean cancelled;

	private volatile int cardState = CardReader.CARD_NONE;
	/**
	 * Used by the worker only; finish resets the reader state.
	 */
	private boolean readerEnabled;
	private boolean cardTakenIn;
	private boolean cardRetained;

	private String pan;
	private String track2;
	private CardData cardData;
	private CardInfo cardInfo;

	CardSession(CardModuleManager manager, UserInterfaceEventListener ui) {
		this.manager = manager;
		this.ui = ui;
		// Daemon, so a session left open does not keep the JVM alive.
		this.worker = Executors.newSingleThreadExecutor(r -> {
			Thread t = new Thread(r, "card-session");
			t.setDaemon(true);
			return t;
		});
	}

	boolean isClosed() {
		return closed;
	}

	// ---- operations

	@Override
	public BankModule getBankModule() {
		return this;
	}

	@Override
	public void getCardData(final CardModuleCardDataListener listener) {
		start("getCardData", () -> {
			final CardData cd = readCard();
			return () -> listener.onCardData(cd);
		}, (e, m) -> listener.onError(e, m));
	}

	@Override
	public void waitCard(final CardModuleCardWaitListener listener) {
		start("waitCard", () -> {
			waitForCard();
			return () -> listener.onCard();
		}, (e, m) -> listener.onError(e, m));
	}

	@Override
	public void balance(final CardModuleResultListener<OperationBalanceResult> listener) {
		start("balance", () -> {
			prepareCard(listener);
			Map<String, String> answer = online(withPin(request("balance")));
			final OperationBalanceResult r = new OperationBalanceResult(answer);
			return () -> listener.onResult(r, cardInfo);
		}, (e, m) -> listener.onError(e, m, cardInfo));
	}

	@Override
	public void statement(final CardModuleResultListener<OperationStatementResult> listener) {
		start("statement", () -> {
			prepareCard(listener);
			Map<String, String> answer = online(withPin(request("statement")));
			final OperationStatementResult r = new OperationStatementResult(answer);
			// Only statement allows a null listener; nobody is told then.
			return listener == null ? null : () -> listener.onResult(r, cardInfo);
		}, (e, m) -> {
			if (listener != null) {
				listener.onError(e, m, cardInfo);
			}
		});
	}

	@Override
	public void purchase(final FinanceOperation operation, final CardModuleResultListener<OperationPurchaseResult> listener) {
		start("purchase", () -> {
			prepareCard(listener);
			// The inner money adds the amount fields and the outer one sends the request,
			// remembered for reversal.
			Map<String, String> answer = money(withPin(money(request("purchase"), operation)));
			final OperationPurchaseResult r = new OperationPurchaseResult(answer);
			cardInfo.setRawCheque(cheque("ОПЛАТА", operation, r));
			return () -> listener.onResult(r, cardInfo);
		}, (e, m) -> listener.onError(e, m, cardInfo));
	}

	@Override
	public void deposit(final CardModuleResultListener<OperationDepositResult> listener) {
		start("deposit", () -> {
			prepareCard(listener);
			// The PIN is entered once; its block goes with both the account request and the
			// deposit request.
			String pinBlock = enterPin();
			Map<String, String> req = request("account");
			req.put("pinblock", pinBlock);
			askAccount(req);
			FinanceOperation fo = requireCash(cardInfo.isIinCard(), cardInfo.getAccountInfo());
			Map<String, String> dep = money(request("deposit"), fo);
			dep.put("pinblock", pinBlock);
			final OperationDepositResult r = new OperationDepositResult(money(dep));
			cardInfo.setRawCheque(cheque("ВЗНОС НА КАРТУ", fo, r));
			return () -> listener.onResult(r, cardInfo);
		}, (e, m) -> listener.onError(e, m, cardInfo));
	}

	@Override
	public void transfer(final OperationData data, final CardModuleResultListener<OperationTransferResult> listener) {
		start("transfer", () -> {
			prepareCard(listener);
			String pinBlock = enterPin();
			Map<String, String> req = request("account");
			req.put("pinblock", pinBlock);
			askAccount(req);
			FinanceOperation fo = requireCash(cardInfo.isIinCard(), cardInfo.getAccountInfo());
			Map<String, String> tr = money(request("transfer"), fo);
			tr.put("pinblock", pinBlock);
			// A recipient given in data is used first; otherwise the screen is asked for it.
			String recipient = data == null ? null : data.get("id1");
			if (recipient == null || recipient.trim().isEmpty()) {
				recipient = inputForm("transferRecipient", null).get("id1");
			}
			if (recipient == null || recipient.trim().isEmpty()) {
				throw new OpError(CardModuleError.ERROR_MODULE, "No recipient card");
			}
			tr.put("recipient", recipient.trim());
			if (data != null) {
				// The caller's fields go under "data." so they stay apart from the request's own
				// keys.
				for (Map.Entry<String, String> e : data.getData().entrySet()) {
					tr.put("data." + e.getKey(), e.getValue());
				}
			}
			final OperationTransferResult r = new OperationTransferResult(money(tr));
			cardInfo.setRawCheque(cheque("ПЕРЕВОД С КАРТЫ", fo, r));
			return () -> listener.onResult(r, cardInfo);
		}, (e, m) -> listener.onError(e, m, cardInfo));
	}

	@Override
	public void deposit(final Map<String, String> data, final BankModuleResultListener<OperationDepositResult> listener) {
		start("bank deposit", () -> {
			// No card is read here: the account number comes from data or is typed on the screen.
			// A blank value counts as absent.
			String number = data == null ? null : first(data.get("id1"), data.get("account"));
			if (number == null) {
				Map<String, String> form = inputForm("bankAccount", data);
				number = first(form.get("account"), form.get("id1"));
				if (number == null) {
					throw new OpError(CardModuleError.ERROR_USER_CANCEL, null);
				}
			}
			// Whitespace is dropped, e.g. "4111 1111 1111 1111" becomes 16 digits.
			number = number.replaceAll("\\s", "");
			PanFilterSimple filter = manager.getPanFilter();
			// Built from the typed number. pan stays null, so the number is put into each request
			// by hand.
			cardInfo = new CardInfo(HostConnector.mask(number), new PanHash(number), null, null, filter.isIin(number),
					manager.getTerminalId());
			Map<String, String> req = request("account");
			req.put("pan", number);
			askAccount(req);
			FinanceOperation fo = requireCash(cardInfo.isIinCard(), cardInfo.getAccountInfo());
			Map<String, String> dep = money(request("deposit"), fo);
			dep.put("pan", number);
			final OperationDepositResult r = new OperationDepositResult(money(dep));
			cardInfo.setRawCheque(cheque("ВЗНОС НА СЧЕТ", fo, r));
			final CardInfo ci = cardInfo;
			return () -> listener.onResult(r, ci);
		}, (e, m) -> listener.onError(e == CardModuleError.ERROR_USER_CANCEL ? BankModuleError.ERROR_USER_CANCEL
				: e == CardModuleError.ERROR_HOST || e == CardModuleError.ERROR_WRONG_PIN ? BankModuleError.ERROR_HOST
						: BankModuleError.ERROR_MODULE, m));
	}

	@Override
	public void cancelOperation() {
		// Throws when no operation runs; busy is read without the lock.
		if (!busy) {
			throw new IllegalStateException("No card operation in progress");
		}
		log.info("Cancel card operation");
		synchronized (lock) {
			// Ends every wait loop of the running operation with a user cancel.
			cancelled = true;
			lock.notifyAll();
		}
	}

	@Override
	public void closeSession(final boolean commit) {
		synchronized (lock) {
			// A second close does nothing.
			if (closed) {
				return;
			}
			closed = true;
			// Ends any wait of the running operation so that the closing task can start.
			cancelled = true;
			lock.notifyAll();
		}
		log.info("Close card session, commit=" + commit);
		// Queued behind the running operation, whose outcome is then not told.
		worker.execute(() -> {
			try {
				finish(commit);
			} catch (Throwable t) {
				log.error(t, t);
			}
		});
		// Tasks already queued still run; a later start throws because closed is set.
		worker.shutdown();
	}

	@Override
	public void closeBusinessDay() throws Exception {
		// Runs on the caller's thread, not the worker, and works on a closed session too.
		Map<String, String> req = request("closeday");
		Map<String, String> answer = manager.request(req);
		log.info("Business day closed: " + answer);
	}

	// ---- running

	private interface Op {
		/** Does the work; returns what tells the listener, run after the operation is over */
		Runnable run() throws Exception;
	}

	private interface Failure {
		/**
		 * Tells the listener of the operation about an error.
		 */
		void fail(CardModuleError error, String message);
	}

	/** An operation ends with this error */
	private static class OpError extends Exception {
		private static final long serialVersionUID = 1L;
		final CardModuleError error;

		OpError(CardModuleError error, String message) {
			super(message);
			this.error = error;
		}
	}

	/**
	 * Runs op on the worker. An OpError keeps its error; any other throw becomes ERROR_MODULE with
	 * its message.
	 */
	private void start(final String name, final Op op, final Failure failure) {
		synchronized (lock) {
			if (closed) {
				throw new IllegalStateException("Card session is closed");
			}
			busy = true;
			// Reset so that a cancel of an earlier operation does not end this one.
			cancelled = false;
		}
		log.info("Start card operation " + name);
		worker.execute(() -> {
			Runnable result;
			try {
				result = op.run();
				log.info("Card operation " + name + " done");
			} catch (OpError e) {
				log.info("Card operation " + name + " failed: " + e.error + " " + e.getMessage());
				result = () -> failure.fail(e.error, e.getMessage());
			} catch (Throwable t) {
				log.error("Card operation " + name + " failed", t);
				result = () -> failure.fail(CardModuleError.ERROR_MODULE, t.getMessage());
			}
			// Cleared before the listener is told, so the listener may start the next operation.
			busy = false;
			if (closed) {
				log.info("Session is closed, the outcome of " + name + " is not told");
			} else if (result != null) {
				try {
					result.run();
				} catch (Throwable t) {
					log.error(t, t);
				}
			}
		});
	}

	private void checkCancel() throws OpError {
		if (cancelled) {
			throw new OpError(CardModuleError.ERROR_USER_CANCEL, null);
		}
	}

	/** Tells the screen and waits until it goes on */
	private void event(UserInterfaceEvent e) throws OpError {
		// An array, so the callback can set it; it is read and written under lock.
		final boolean[] done = { false };
		ui.onEvent(e, () -> {
			synchronized (lock) {
				done[0] = true;
				lock.notifyAll();
			}
		});
		long end = System.currentTimeMillis() + UI_TIMEOUT;
		synchronized (lock) {
			while (!done[0] && !cancelled) {
				long left = end - System.currentTimeMillis();
				// A screen that does not answer in time is logged, and the operation goes on.
				if (left <= 0) {
					log.warn("Screen did not answer event " + e);
					return;
				}
				waitLock(left);
			}
		}
		// Also reached when the wait ended by a cancel, which throws here.
		checkCancel();
	}

	/** Tells the screen without waiting (used while closing) */
	private void notifyEvent(UserInterfaceEvent e) {
		try {
			// Null callback: nothing waits for the screen.
			ui.onEvent(e, null);
		} catch (Throwable t) {
			log.error(t, t);
		}
	}

	private void waitLock(long ms) {
		try {
			// At most 500 ms, so each loop re-checks its flags and deadline at least twice a
			// second.
			lock.wait(Math.min(ms, 500L));
		} catch (InterruptedException e) {
			// An interrupt cancels the operation; the thread's interrupt flag is set again.
			Thread.currentThread().interrupt();
			cancelled = true;
		}
	}

	// ---- card

	private final CardStateListener readerListener = state -> {
		// Called by the reader; wakes the loops waiting for a card to come in or be taken.
		synchronized (lock) {
			cardState = state;
			lock.notifyAll();
		}
	};

	private CardReader reader() throws OpError {
		CardReaderDevice d = manager.getCardReader();
		if (d == null) {
			throw new OpError(CardModuleError.ERROR_CARD_READER, "No card reader");
		}
		return d.getReader();
	}

	/** Waits until a card is inside the reader, asking for it */
	private void waitForCard() throws OpError {
		CardReader r = reader();
		// The reader is enabled once per session. The state is read after enabling, since a card
		// may already be inside.
		if (!readerEnabled) {
			r.enableDevice(readerListener);
			readerEnabled = true;
			cardState = r.getCardState();
		}
		// A card already inside needs no screen event.
		if (cardState == CardReader.CARD_INSIDE) {
			cardTakenIn = true;
			return;
		}
		event(UserInterfaceEvent.CARD_REQUIRE);
		// The timeout is in seconds, e.g. 30 gives 30000 ms.
		long end = System.currentTimeMillis() + manager.getCardTimeout() * 1000L;
		synchronized (lock) {
			while (cardState != CardReader.CARD_INSIDE) {
				if (cancelled) {
					throw new OpError(CardModuleError.ERROR_USER_CANCEL, null);
				}
				long left = end - System.currentTimeMillis();
				if (left <= 0) {
					throw new OpError(CardModuleError.ERROR_NO_CARD_TIMEOUT, null);
				}
				waitLock(left);
			}
		}
		cardTakenIn = true;
	}

	/** The card of the session, read once */
	private CardData readCard() throws OpError {
		// Once read, later operations use the same card without reading it again.
		if (cardData != null) {
			return cardData;
		}
		// A retained card is not asked for again in this session.
		if (cardRetained) {
			throw new OpError(CardModuleError.ERROR_CARD_WRONG, null);
		}
		waitForCard();
		event(UserInterfaceEvent.CARD_INSERT_TRY);
		CardReader r = reader();
		MagneticApi mag = r.getMagneticApi();
		if (mag == null) {
			throw new OpError(CardModuleError.ERROR_CARD_READER, "Magnetic stripe is not supported");
		}
		String t1 = readTrack(mag, 1);
		String t2 = readTrack(mag, 2);
		String t3 = readTrack(mag, 3);
		// A missing or malformed track 2 makes the card unusable.
		String[] parsed = t2 == null ? null : parseTrack2(t2);
		if (parsed == null) {
			log.info("Card can't be read");
			throw wrongCard();
		}
		String number = parsed[0];
		PanFilterSimple filter = manager.getPanFilter();
		PanFilterSimple.Decision d = filter.check(number);
		log.info("Card " + HostConnector.mask(number) + ": " + d);
		// REFUSE leaves the card in, to be given back on closing; CAPTURE keeps it in the bin.
		if (d == PanFilterSimple.Decision.REFUSE) {
			throw wrongCard();
		} else if (d == PanFilterSimple.Decision.CAPTURE) {
			retainCard("PAN filter");
			throw new OpError(CardModuleError.ERROR_CARD_WRONG, null);
		}
		// pan and track2 are set only after the filter passes, so request() never carries a
		// refused number.
		pan = number;
		// Sentinels are dropped for the request; CardData gets the raw track.
		track2 = t2.replace(";", "").replace("?", "");
		boolean iin = filter.isIin(number);
		cardData = new CardData(HostConnector.mask(number), t1, t2, t3, iin);
		cardInfo = new CardInfo(HostConnector.mask(number), new PanHash(number), parsed[1], holder(t1), iin,
				manager.getTerminalId());
		return cardData;
	}

	/** Reads the card and tells the listener its data */
	private void prepareCard(CardModuleResultListener<?> listener) throws OpError {
		CardData cd = readCard();
		if (listener != null) {
			try {
				listener.onCardData(cd);
			} catch (Throwable t) {
				log.error(t, t);
			}
		}
	}

	private String readTrack(MagneticApi mag, int n) throws OpError {
		try {
			return mag.readTrack(n);
		} catch (ru.torteza.hdw.dev.crd.TrackErrorException e) {
			return null;
		} catch (ru.torteza.hdw.dev.crd.CardReaderException e) {
			manager.getCardReader().problem("Read error: " + e.getMessage());
			throw new OpError(CardModuleError.ERROR_CARD_READER, e.getMessage());
		}
	}

	/** [PAN, YYMM] of track 2 ({@code ;PAN=YYMM...?}), or null */
	static String[] parseTrack2(String t2) {
		// E.g. ";4111111111111111=2512101?" gives ["4111111111111111", "2512"].
		String s = t2.trim();
		if (s.startsWith(";")) s = s.substring(1);
		if (s.endsWith("?")) s = s.substring(0, s.length() - 1);
		int sep = s.indexOf('=');
		// 'D' is the separator only when there is no '='.
		if (sep < 0) sep = s.indexOf('D');
		// The PAN must have 12 to 19 characters, followed by at least four after the separator.
		if (sep < 12 || sep > 19 || s.length() < sep + 5) {
			return null;
		}
		String number = s.substring(0, sep);
		String exp = s.substring(sep + 1, sep + 5);
		if (!number.matches("\\d+") || !exp.matches("\\d{4}") || !luhn(number)) {
			return null;
		}
		return new String[] { number, exp };
	}

	/**
	 * Every second digit from the right is doubled, less 9 when above 9, and the sum must end in
	 * 0. E.g. "59": 9 + (10 - 9) = 10, valid. Digits are not checked here.
	 */
	static boolean luhn(String number) {
		int sum = 0;
		boolean dbl = false;
		for (int i = number.length() - 1; i >= 0; i--) {
			int d = number.charAt(i) - '0';
			if (dbl) {
				d *= 2;
				if (d > 9) d -= 9;
			}
			sum += d;
			dbl = !dbl;
		}
		return sum % 10 == 0;
	}

	/** Holder's name of track 1 ({@code %B<pan>^SURNAME/NAME^...}), or null */
	private static String holder(String t1) {
		if (t1 == null) {
			return null;
		}
		// The second '^' field; a blank one gives null.
		String[] p = t1.split("\\^");
		if (p.length < 2 || p[1].trim().isEmpty()) {
			return null;
		}
		return p[1].trim();
	}

	private OpError wrongCard() throws OpError {
		// The wrong-card screen is shown first; the caller throws the returned error.
		event(UserInterfaceEvent.CARD_WRONG);
		return new OpError(CardModuleError.ERROR_CARD_WRONG, null);
	}

	/**
	 * Keeps the card: the reader takes it into its bin, so it is not given back and no session
	 * reads it again; staff take it out of the bin.
	 */
	private void retainCard(String reason) {
		// Blocks a new read in readCard; clearing cardData sends the next read to that check.
		cardRetained = true;
		cardData = null;
		log.info("Card retained: " + reason);
		try {
			reader().retainCard();
		} catch (Exception e) {
			log.error("Can't retain the card: " + e.getMessage());
		}
		// Raised even when the reader failed to take the card.
		manager.emergency(EmergencyEvent.CARD_CAPTURED, reason + (pan == null ? "" : " " + HostConnector.mask(pan)));
		notifyEvent(UserInterfaceEvent.CARD_CAPTURED_BY_HOST);
	}

	// ---- PIN

	/** Asks for the PIN on the pin pad; the PIN block */
	private String enterPin() throws OpError {
		final Epp epp = manager.getEpp();
		if (epp == null) {
			throw new OpError(CardModuleError.ERROR_MODULE, "No PIN pad");
		}
		event(UserInterfaceEvent.PIN_REQUIRE);
		final String[] block = { null };
		final String[] error = { null };
		final boolean[] cancel = { false };
		// The pin pad callbacks set these arrays under lock; the loop below waits for one of them.
		epp.startPinEntry(pan, new Epp.EppListener() {
			@Override
			public void onDigits(int count) {
				// One star per digit, e.g. 4 gives "****"; only the count reaches the screen.
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < count; i++) {
					sb.append('*');
				}
				try {
					ui.onPinEdit(sb.toString());
				} catch (Throwable t) {
					log.error(t, t);
				}
			}

			@Override
			public void onPinBlock(String pinBlock) {
				synchronized (lock) {
					block[0] = pinBlock;
					lock.notifyAll();
				}
			}

			@Override
			public void onCancel() {
				synchronized (lock) {
					cancel[0] = true;
					lock.notifyAll();
				}
			}

			@Override
			public void onError(String message) {
				synchronized (lock) {
					error[0] = message == null ? "PIN pad error" : message;
					lock.notifyAll();
				}
			}
		});
		// The PIN timeout is in seconds; running out counts as a user cancel with "PIN timeout".
		long end = System.currentTimeMillis() + manager.getPinTimeout() * 1000L;
		try {
			synchronized (lock) {
				while (block[0] == null) {
					if (cancelled || cancel[0]) {
						throw new OpError(CardModuleError.ERROR_USER_CANCEL, null);
					}
					if (error[0] != null) {
						throw new OpError(CardModuleError.ERROR_MODULE, error[0]);
					}
					long left = end - System.currentTimeMillis();
					if (left <= 0) {
						throw new OpError(CardModuleError.ERROR_USER_CANCEL, "PIN timeout");
					}
					waitLock(left);
				}
			}
		} finally {
			// Stops the pad on every way out: PIN block, cancel, error or timeout.
			epp.stopPinEntry();
		}
		return block[0];
	}

	private Map<String, String> withPin(Map<String, String> req) throws OpError {
		// Each call is a new PIN entry.
		req.put("pinblock", enterPin());
		return req;
	}

	// ---- host

	/** A request with the terminal's and the card's fields */
	private Map<String, String> request(String op) {
		// LinkedHashMap keeps the fields in the order they were put.
		Map<String, String> r = new LinkedHashMap<String, String>();
		r.put("op", op);
		r.put("terminal", manager.getTerminalId());
		r.put("merchant", manager.getMerchantId());
		// Every request takes a new stan, so a deposit sends two.
		r.put("stan", manager.nextStan());
		Currency c = manager.getCurrency();
		if (c != null) {
			r.put("currency", c.getDigitCode());
		}
		TerminalAddressInfo a = manager.getTerminalAddressInfo();
		if (a != null) {
			r.put("location", a.toString());
		}
		// Card fields are added only once a card has been read.
		if (pan != null) {
			r.put("pan", pan);
			r.put("track2", track2);
		}
		return r;
	}

	/** Adds the money fields of the operation */
	private Map<String, String> money(Map<String, String> r, FinanceOperation fo) {
		// The operation's currency, mcc and merchant replace the terminal's.
		r.put("amount", Integer.toString(fo.getAmount()));
		r.put("fee", Integer.toString(fo.getFee()));
		if (fo.getCurrency() != null) {
			r.put("currency", fo.getCurrency().getDigitCode());
		}
		if (fo.getMcc() != null) {
			r.put("mcc", fo.getMcc());
		}
		if (fo.getMerchantId() != null) {
			r.put("merchant", fo.getMerchantId());
		}
		for (Map.Entry<String, String> e : fo.getData().entrySet()) {
			r.put("data." + e.getKey(), e.getValue());
		}
		return r;
	}

	/** Sends a request that moves no money */
	private Map<String, String> online(Map<String, String> req) throws OpError {
		// A host decline goes through declined(); no connection gives ERROR_HOST with a message
		// key.
		event(UserInterfaceEvent.ONLINE_REQUEST);
		try {
			return manager.request(req);
		} catch (HostException e) {
			throw declined(e);
		} catch (IOException e) {
			log.error("Host is not available: " + e.getMessage());
			throw new OpError(CardModuleError.ERROR_HOST, "Provider.card.host-unavailable");
		}
	}

	/**
	 * Sends a money request: it is remembered for reversal first; a declined one is forgotten, one
	 * without an answer is left to be reversed.
	 */
	private Map<String, String> money(Map<String, String> req) throws OpError {
		event(UserInterfaceEvent.ONLINE_REQUEST);
		// Remembered before sending, so a request lost without an answer can be reversed.
		manager.setPending(this, req);
		try {
			Map<String, String> answer = manager.request(req);
			manager.setPendingRrn(answer.get("rrn"));
			return answer;
		} catch (HostException e) {
			// A decline moved no money, so there is nothing to reverse.
			manager.dropPending();
			throw declined(e);
		} catch (IOException e) {
			// With no answer, the pending request is kept for reversal.
			log.error("Host is not available: " + e.getMessage());
			throw new OpError(CardModuleError.ERROR_HOST, "Provider.card.host-unavailable");
		}
	}

	private OpError declined(HostException e) throws OpError {
		log.info("Declined by host: " + e.getCode() + " " + e.getMessage());
		if (e.isWrongPin()) {
			String left = e.getAnswer().get("pin-tries");
			// The screen warns only when 1 or 2 tries are left.
			if ("1".equals(left)) {
				event(UserInterfaceEvent.PIN_TRY_LEFT_1);
			} else if ("2".equals(left)) {
				event(UserInterfaceEvent.PIN_TRY_LEFT_2);
			}
			return new OpError(CardModuleError.ERROR_WRONG_PIN, e.getMessage());
		}
		// Only a card read in this session can be kept; the bank deposit has none.
		if (e.isCapture() && cardData != null) {
			retainCard("Host " + e.getCode());
		}
		return new OpError(CardModuleError.ERROR_HOST, e.getMessage());
	}

	/** Asks the host for the account of the card (or number) of the request */
	private void askAccount(Map<String, String> req) throws OpError {
		// Sent with online(), so the account query is not remembered for reversal.
		Map<String, String> answer = online(req);
		AccountInfo ai = new AccountInfo(answer.get("account"), Currency.valueOf(answer.get("account-currency")),
				AccountInfo.Type.of(answer.get("account-type")));
		cardInfo.setAccountInfo(ai);
	}

	/** Asks the screen for the cash; waits until it answers */
	private FinanceOperation requireCash(boolean isEmitent, AccountInfo ai) throws OpError {
		final FinanceOperation[] fo = { null };
		final boolean[] cancel = { false };
		ui.onCashRequire(isEmitent, ai, new CashRequireListener() {
			@Override
			public void onResult(FinanceOperation operation) {
				synchronized (lock) {
					fo[0] = operation;
					lock.notifyAll();
				}
			}

			@Override
			public void onCancel() {
				synchronized (lock) {
					cancel[0] = true;
					lock.notifyAll();
				}
			}
		});
		// No deadline: only an answer, a screen cancel or a session cancel ends the wait.
		synchronized (lock) {
			while (fo[0] == null) {
				if (cancelled || cancel[0]) {
					throw new OpError(CardModuleError.ERROR_USER_CANCEL, null);
				}
				waitLock(500L);
			}
		}
		log.info("Cash for the operation: " + fo[0]);
		return fo[0];
	}

	/** Asks the screen to fill a form of the card scenario; waits until it answers */
	private Map<String, String> inputForm(String screenId, Map<String, String> init) throws OpError {
		final Map<String, String>[] data = newMapHolder();
		final boolean[] cancel = { false };
		// The screen gets an empty map when there are no initial values.
		ui.onInputForm(screenId, init == null ? new LinkedHashMap<String, String>() : init, new InputFormListener() {
			@Override
			public void onData(Map<String, String> d) {
				synchronized (lock) {
					// Null data becomes an empty map, so the wait still ends.
					data[0] = d == null ? new LinkedHashMap<String, String>() : d;
					lock.notifyAll();
				}
			}

			@Override
			public void onCancel() {
				synchronized (lock) {
					cancel[0] = true;
					lock.notifyAll();
				}
			}

			@Override
			public void onBack() {
				// Back is handled like cancel.
				onCancel();
			}
		});
		synchronized (lock) {
			while (data[0] == null) {
				if (cancelled || cancel[0]) {
					throw new OpError(CardModuleError.ERROR_USER_CANCEL, null);
				}
				waitLock(500L);
			}
		}
		return data[0];
	}

	@SuppressWarnings("unchecked")
	private static Map<String, String>[] newMapHolder() {
		// A generic array can't be created directly, hence the unchecked raw one.
		return new Map[1];
	}

	private static String first(String a, String b) {
		// A blank value counts as absent; the value is returned untrimmed.
		if (a != null && !a.trim().isEmpty()) return a;
		if (b != null && !b.trim().isEmpty()) return b;
		return null;
	}

	/** Text of the bank slip */
	private String cheque(String title, FinanceOperation fo, OperationResult r) {
		StringBuilder sb = new StringBuilder();
		sb.append(title).append('\n');
		sb.append(new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(new Date())).append('\n');
		// The host's values come first, the terminal's when the answer has none.
		sb.append("ТЕРМИНАЛ: ").append(r.getTerminal() == null ? manager.getTerminalId() : r.getTerminal()).append('\n');
		sb.append("МЕРЧАНТ: ").append(r.getMerchant() == null ? manager.getMerchantId() : r.getMerchant()).append('\n');
		sb.append("КАРТА: ").append(cardInfo.getPan()).append('\n');
		// The amount is in minor units: 12345 gives "123.45", 7 gives "0.07".
		sb.append("СУММА: ").append(String.format("%d.%02d", fo.getAmount() / 100, Math.abs(fo.getAmount() % 100)))
				.append(r.getCurrency() == null ? "" : " " + r.getCurrency().getAlphaCode()).append('\n');
		sb.append("КОД АВТОРИЗАЦИИ: ").append(r.getAuthIdentResponse()).append('\n');
		sb.append("RRN: ").append(r.getRrn()).append('\n');
		sb.append("ОДОБРЕНО").append('\n');
		return sb.toString();
	}

	// ---- close

	/** Gives the card back, waits until it is taken, and ends the session */
	private void finish(boolean commit) {
		// Runs on the worker, after the last operation has ended.
		CardReaderDevice d = manager.getCardReader();
		CardReader r = d == null ? null : d.getReader();
		if (r != null && readerEnabled) {
			// Only a card taken in by this session, not retained, and still inside.
			if (cardTakenIn && !cardRetained && r.getCardState() == CardReader.CARD_INSIDE) {
				try {
					r.ejectCard();
					// The state after the eject; the reader listener updates it when the card is
					// taken.
					cardState = r.getCardState();
					notifyEvent(UserInterfaceEvent.TAKE_CARD);
					// The take timeout is in seconds.
					long end = System.currentTimeMillis() + manager.getTakeTimeout() * 1000L;
					synchronized (lock) {
						while (cardState != CardReader.CARD_NONE && System.currentTimeMillis() < end) {
							lock.wait(500L);
						}
					}
					if (cardState == CardReader.CARD_NONE) {
						notifyEvent(UserInterfaceEvent.CARD_RETURNED);
					} else {
						// the reader can't pull the card back in: it stays at the gate
						log.warn("Card is not taken");
						manager.emergency(EmergencyEvent.CARD_CAPTURED, "Card is not taken");
						notifyEvent(UserInterfaceEvent.CARD_CAPTURE_FAIL);
					}
				} catch (Exception e) {
					log.error("Can't give the card back: " + e.getMessage());
					d.problem("Eject error: " + e.getMessage());
					notifyEvent(UserInterfaceEvent.CARD_CAPTURE_FAIL);
				}
			}
			// Disabled whenever it was enabled, whatever happened to the card.
			r.disableDevice();
			readerEnabled = false;
		}
		// The card data is dropped before the manager is told the session is over.
		pan = null;
		track2 = null;
		cardData = null;
		manager.sessionClosed(this, commit);
		log.info("Card session closed");
		notifyEvent(UserInterfaceEvent.SESSION_CLOSED);
	}
}

package ru.torteza.cards.v2.module;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

import ru.torteza.cards.v2.connector.HostConnector;
import ru.torteza.cards.v2.connector.HostException;
import ru.torteza.cards.v2.connector.model.Currency;
import ru.torteza.cards.v2.connector.model.TerminalAddressInfo;
import ru.torteza.cards.v2.module.conf.AdditionParams;
import ru.torteza.cards.v2.module.conf.Configureable;
import ru.torteza.cards.v2.processor.PanFilterSimple;
 

/**
 * The card module of the terminal: opens card sessions (one at a time), keeps the terminal's
 * settings for the host, the system trace number and the last approved money operation until it
 * is either done with or reversed (file data/cardmodule/reverse.properties of the work folder).
 */
public class CardModuleManager implements Configureable {
	private static final Logger log = Logger.getLogger("cardmodule");

	/** State of the card module */
	public enum CardModuleManagerState {
		/** Sessions can be opened */
		Ready,
		/** A money operation of a closed session waits for its reversal */
		NeedReverse,
		/** The card reader or the host settings are missing */
		NotReady
	}

	private final HostConnector host;
	private final CardReaderDevice cardReader;
	private final Epp epp;
	private final File dataDir;
	private final CloseDaySchedule closeDaySchedule;
	private final Map<String, AdditionParams> additionParams;
	private final Currency currency;
	private final String merchantId;
	private final int cardTimeout;
	private final int pinTimeout;
	private final int takeTimeout;
	private final EmergencyEventListener emergencyListener;

	private volatile String terminalId;
	private volatile TerminalAddressInfo addressInfo;
	private volatile PanFilterSimple panFilter;

	private CardSession session;
	/** The session that made the pending operation; null once it is closed */
	private CardSession pendingOwner;

	/**
	 * @param cardTimeout seconds to wait for a card, pinTimeout for the PIN, takeTimeout for the
	 *            card to be taken
	 */
	public CardModuleManager(HostConnector host, CardReaderDevice cardReader, Epp epp, File dataDir, String terminalId,
			String merchantId, Currency currency, CloseDaySchedule closeDaySchedule,
			Map<String, AdditionParams> additionParams, PanFilterSimple panFilter, int cardTimeout, int pinTimeout,
			int takeTimeout, EmergencyEventListener emergencyListener) {
		this.host = host;
		this.cardReader = cardReader;
		this.epp = epp;
		this.dataDir = dataDir;
		this.terminalId = terminalId;
		this.merchantId = merchantId;
		this.currency = currency;
		this.closeDaySchedule = closeDaySchedule;
		this.additionParams = additionParams == null ? Collections.<String, AdditionParams>emptyMap() : additionParams;
		// A null filter is replaced by one with all lists null, so getPanFilter never returns
		// null.
		this.panFilter = panFilter == null ? new PanFilterSimple(null, null, null, null) : panFilter;
		this.cardTimeout = cardTimeout;
		this.pinTimeout = pinTimeout;
		this.takeTimeout = takeTimeout;
		this.emergencyListener = emergencyListener;
		// Creates the folder for the stan and reverse.properties; a folder that already exists is
		// left as it is.
		dataDir.mkdirs();
	}

	/**
	 * Opens a new session with the given screen listener. A session still open is closed first
	 * (its last operation is kept for reversal).
	 */
	public synchronized CardModule openSession(UserInterfaceEventListener listener) {
		if (session != null && !session.isClosed()) {
			log.info("Previous session is still open, close it");
			// closeSession(false) leaves that session's last operation in the file for reversal.
			session.closeSession(false);
		}
		session = new CardSession(this, listener);
		log.info("Card session opened");
		return session;
	}

	public synchronized CardModuleManagerState getCardModuleManagerState() {
		if (host == null || cardReader == null) {
			return CardModuleManagerState.NotReady;
		}
		// While the owning session is still open, a pending file does not block new sessions.
		// After a restart pendingOwner is null, so a file left behind gives NeedReverse.
		if (pendingOwner == null && readPending() != null) {
			return CardModuleManagerState.NeedReverse;
		}
		return CardModuleManagerState.Ready;
	}

	public void setPanFilter(PanFilterSimple panFilter) {
		if (panFilter != null) {
			this.panFilter = panFilter;
		}
	}

	public PanFilterSimple getPanFilter() {
		return panFilter;
	}

	public void setTerminalAddressInfo(TerminalAddressInfo addressInfo) {
		this.addressInfo = addressInfo;
	}

	public TerminalAddressInfo getTerminalAddressInfo() {
		return addressInfo;
	}

	public void setTerminalId(String terminalId) {
		log.info("Terminal id: " + terminalId);
		this.terminalId = terminalId;
	}

	public String getTerminalId() {
		return terminalId;
	}

	public String getMerchantId() {
		return merchantId;
	}

	public Currency getCurrency() {
		return currency;
	}

	/** Null when no day is to be closed */
	public CloseDaySchedule getCloseDaySchedule() {
		// An empty schedule is reported as null, the same as no schedule.
		return closeDaySchedule == null || closeDaySchedule.isEmpty() ? null : closeDaySchedule;
	}

	@Override
	public Map<String, AdditionParams> getAdditionParams() {
		return additionParams;
	}

	/**
	 * Reverses the pending money operation, if any.
	 *
	 * @return true when nothing is left to reverse
	 */
	public boolean reverseLast() {
		Properties p;
		// The lock is held only for the file read; host.send runs without it, so the synchronized
		// methods are not blocked while the host answers.
		synchronized (this) {
			p = readPending();
		}
		if (p == null) {
			log.info("Nothing to reverse");
			return true;
		}
		Map<String, String> request = new LinkedHashMap<String, String>();
		request.put("op", "reversal");
		// The terminal stored with the operation is used, falling back to the current id; a
		// missing rrn is sent as "".
		request.put("terminal", p.getProperty("terminal", terminalId));
		request.put("merchant", merchantId);
		// The reversal gets its own new stan; the stan of the original goes in original-stan.
		request.put("stan", nextStan());
		request.put("original-op", p.getProperty("op"));
		request.put("original-stan", p.getProperty("stan"));
		request.put("original-rrn", p.getProperty("rrn", ""));
		request.put("amount", p.getProperty("amount"));
		try {
			Map<String, String> answer = host.send(request);
			String code = answer.get("code");
			// 25: the original is unknown to the host, there is nothing to reverse there
			if (HostConnector.APPROVED.equals(code) || "25".equals(code)) {
				log.info("Reversal done: " + answer);
				synchronized (this) {
					clearPending();
				}
				return true;
			}
			log.error("Reversal declined: " + answer);
		} catch (IOException ex) {
			// Only IOException is caught here; other exceptions from send reach the caller.
			log.error("Reversal failed: " + ex.getMessage());
		}
		// The file is kept, so the state stays NeedReverse and the reversal can be tried again.
		return false;
	}

	// ---- for the sessions

	HostConnector getHost() {
		return host;
	}

	CardReaderDevice getCardReader() {
		return cardReader;
	}

	Epp getEpp() {
		return epp;
	}

	int getCardTimeout() {
		return cardTimeout;
	}

	int getPinTimeout() {
		return pinTimeout;
	}

	int getTakeTimeout() {
		return takeTimeout;
	}

	void emergency(EmergencyEvent event, String message) {
		if (emergencyListener != null) {
			// Failures of the listener are logged and not passed on to the caller.
			try {
				emergencyListener.onProblem(event, message);
			} catch (Exception ex) {
				log.error(ex, ex);
			}
		}
	}

	/** Sends a request; an answer other than approved becomes a HostException */
	Map<String, String> request(Map<String, String> request) throws IOException, HostException {
		Map<String, String> answer = host.send(request);
		String code = answer.get("code");
		// A missing code is also not approved and gives a HostException with a null code.
		if (!HostConnector.APPROVED.equals(code)) {
			throw new HostException(code, answer.get("message"), answer);
		}
		return answer;
	}

	/** Next system trace audit number, 000001..999999, kept across restarts */
	synchronized String nextStan() {
		File f = new File(dataDir, "stan");
		int stan = 0;
		try {
			if (f.exists()) {
				// A missing file counts as 0. An unreadable or non-numeric file is logged, and
				// counting restarts from 1.
				stan = Integer.parseInt(new String(java.nio.file.Files.readAllBytes(f.toPath())).trim());
			}
		} catch (Exception ex) {
			log.error("Can't read stan: " + ex.getMessage());
		}
		// Cycles through 1..999999: 0 gives 1, 41 gives 42, and 999999 wraps to 1.
		stan = stan % 999999 + 1;
		try {
			// If the write fails, the number is still returned but is handed out again after a
			// restart.
			java.nio.file.Files.write(f.toPath(), Integer.toString(stan).getBytes());
		} catch (IOException ex) {
			log.error("Can't write stan: " + ex.getMessage());
		}
		// Zero-padded to six digits: 7 gives "000007".
		return String.format("%06d", stan);
	}

	/** Remembers a money operation before it is sent, so that it can be reversed */
	synchronized void setPending(CardSession owner, Map<String, String> request) {
		Properties p = new Properties();
		// Only these keys are stored; the rrn is added later by setPendingRrn. The record is
		// written before the request is sent, so a stop during the send still leaves it for
		// reversal.
		for (String k : new String[] { "op", "stan", "amount", "terminal" }) {
			if (request.get(k) != null) {
				p.setProperty(k, request.get(k));
			}
		}
		// A failed write is only logged; the owner is set all the same.
		writePending(p);
		pendingOwner = owner;
	}

	/** Adds the host's reference of the approved operation */
	synchronized void setPendingRrn(String rrn) {
		Properties p = readPending();
		// Does nothing when no operation is pending or the rrn is null.
		if (p != null && rrn != null) {
			p.setProperty("rrn", rrn);
			writePending(p);
		}
	}

	/** The operation was declined: nothing to reverse */
	synchronized void dropPending() {
		clearPending();
		pendingOwner = null;
	}

	/** Called by a session when it is closed */
	synchronized void sessionClosed(CardSession s, boolean commit) {
		// Only the session that made the pending operation decides its fate. Committing deletes
		// the file; otherwise the file stays, and clearing the owner turns the state to
		// NeedReverse.
		if (pendingOwner == s) {
			if (commit) {
				clearPending();
			} else {
				log.info("Last operation is left for reversal");
			}
			pendingOwner = null;
		}
		// The current session is cleared only when it is the one closing, so a late close of an
		// earlier session leaves the newer one in place.
		if (session == s) {
			session = null;
		}
	}

	private File pendingFile() {
		return new File(dataDir, "reverse.properties");
	}

	private Properties readPending() {
		File f = pendingFile();
		if (!f.exists()) {
			return null;
		}
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(f)) {
			p.load(in);
			// An empty file counts as nothing pending, and so does a read error.
			return p.isEmpty() ? null : p;
		} catch (IOException ex) {
			log.error("Can't read " + f + ": " + ex.getMessage());
			return null;
		}
	}

	private void writePending(Properties p) {
		// Each write replaces the whole file.
		try (OutputStream out = new FileOutputStream(pendingFile())) {
			p.store(out, "Operation to reverse");
		} catch (IOException ex) {
			log.error("Can't write " + pendingFile() + ": " + ex.getMessage());
		}
	}

	private void clearPending() {
		File f = pendingFile();
		// If the delete fails, the file stays and is still seen as a pending operation.
		if (f.exists() && !f.delete()) {
			log.error("Can't delete " + f);
		}
	}

	@Override
	public String toString() {
		// getCardModuleManagerState takes the lock and reads the pending file, so toString does
		// both.
		return "CardModuleManager[host=" + (host == null ? null : host.getUrl()) + ", terminal=" + terminalId
				+ ", state=" + getCardModuleManagerState() + "]";
	}
}

package ru.torteza.pos;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.DeviceClass;
import ru.torteza.hardware.utils.SumFormatter;
import ru.torteza.hdw.DeviceId;
import ru.torteza.hdw.handling.DeviceHandling;
import ru.torteza.hdw.handling.DeviceInfo;
import ru.torteza.hdw.handling.DeviceInfoListener;
import ru.torteza.hdw.handling.DeviceState;
import ru.torteza.hdw.handling.DeviceStateListener;
import ru.torteza.stub.DeviceControl;

/**
 * Stand-in: a POS card terminal with a pinpad and its acquiring host. A payment job waits for a
 * card, then for a PIN, then is approved (unless the host is set to decline or is offline).
 * Approved payments are appended to {@code transactions.txt} of the data folder; closing the day
 * reports and clears their totals. Control commands (device {@code pos}):
 * {@code pos card <pan>}, {@code pos pin <pin>}, {@code pos cancel},
 * {@code pos decline} (the host declines the next payment), {@code pos offline} /
 * {@code pos online}, {@code pos closeday}.
 */
public class PosTerminalStub implements TortezaPosDriver, TortezaPos, BreakOperationModule, BusinessDayModule {

	private static final Logger log = Logger.getLogger("ru.torteza.pos");
	private static final String CANCEL = "\u0000cancel";

	private final String terminalId;
	private final String merchant;
	private final boolean events;
	private final long timeout;
	private final String closeDayTime;
	private final File dataDir;
	private final DeviceId deviceId;
	private final DeviceHandling handling = new DeviceHandling();
	private final List<ResultListener> closeDayListeners = new CopyOnWriteArrayList<ResultListener>();
	private final BlockingQueue<String> cards = new LinkedBlockingQueue<String>();
	private final BlockingQueue<String> pins = new LinkedBlockingQueue<String>();
	private final Random random = new Random();
	private final List<Thread> threads = new ArrayList<Thread>();

	private volatile boolean busy;
	private volatile boolean declineNext;
	private volatile boolean offline;
	private int count;
	private long total;
	private String lastCloseDay;

	public PosTerminalStub(Properties p, File dataDir) {
		this.terminalId = p.getProperty("terminal-id", "00000001").trim();
		this.merchant = p.getProperty("merchant", "000000000000001").trim();
		this.events = Boolean.parseBoolean(p.getProperty("events", "true").trim());
		this.timeout = Long.parseLong(p.getProperty("timeout", "60").trim()) * 1000;
		this.closeDayTime = p.getProperty("closeday.time", "").trim();
		this.dataDir = dataDir;
		this.deviceId = new DeviceId(p.getProperty("type", "PosStub").trim(), 0);
		DeviceInfo info = new DeviceInfo(DeviceClass.PosTerminal.getCode(), deviceId.getType());
		info.setSerial(terminalId);
		handling.setInfo(info);
		handling.setState(new DeviceState(DeviceClass.PosTerminal.getCode(), 0, 0));
		DeviceControl.register("pos", this::command);
		if (!closeDayTime.isEmpty()) {
			threads.add(new Thread(this::autoCloseDay, "PosCloseDay"));
		}
	}

	private void command(String command, String[] args) {
		if ("card".equals(command) && args.length > 0) {
			cards.add(args[0]);
		} else if ("pin".equals(command) && args.length > 0) {
			pins.add(args[0]);
		} else if ("cancel".equals(command)) {
			breakOperation();
		} else if ("decline".equals(command)) {
			declineNext = true;
		} else if ("offline".equals(command)) {
			offline = true;
			handling.setState(new DeviceState(DeviceClass.PosTerminal.getCode(), 1, 0));
		} else if ("online".equals(command)) {
			offline = false;
			handling.setState(new DeviceState(DeviceClass.PosTerminal.getCode(), 0, 0));
		} else if ("closeday".equals(command)) {
			try {
				notifyCloseDay(closeDay());
			} catch (TortezaPosException ex) {
				log.error(ex, ex);
			}
		}
	}

	@Override
	public TortezaPos getTortezaPos() {
		return this;
	}

	@Override
	public List<Thread> getThreads() {
		return Collections.unmodifiableList(threads);
	}

	@Override
	public DeviceId getDeviceId() {
		return deviceId;
	}

	@Override
	public boolean isEventsSupported() {
		return events;
	}

	@Override
	public synchronized void addPaymentJob(CashlessOperation operation) throws TortezaPosException {
		if (busy) {
			throw new TortezaPosException("POS terminal is busy");
		}
		busy = true;
		cards.clear();
		pins.clear();
		Thread t = new Thread(() -> pay(operation), "PosPayment");
		t.setDaemon(true);
		t.start();
	}

	private void pay(CashlessOperation op) {
		long start = System.currentTimeMillis();
		try {
			event(op, PosEventListener.WAIT_CARD);
			String pan = cards.poll(timeout, TimeUnit.MILLISECONDS);
			if (pan == null || CANCEL.equals(pan)) {
				finish(op, pan == null ? PosResultListener.ErrorCause.Timeout : PosResultListener.ErrorCause.Cancelled);
				return;
			}
			event(op, PosEventListener.ENTER_PIN);
			String pin = pins.poll(timeout, TimeUnit.MILLISECONDS);
			if (pin == null || CANCEL.equals(pin)) {
				finish(op, pin == null ? PosResultListener.ErrorCause.Timeout : PosResultListener.ErrorCause.Cancelled);
				return;
			}
			event(op, PosEventListener.PROCESS_ONLINE);
			if (offline) {
				finish(op, PosResultListener.ErrorCause.NoConnection);
				return;
			}
			if (declineNext || !pin.matches("\\d{4,6}")) {
				declineNext = false;
				finish(op, PosResultListener.ErrorCause.Declined);
				return;
			}
			CardPaymentResult r = new CardPaymentResult();
			r.setPan(mask(pan));
			r.setTerminal(terminalId);
			r.setMerchant(merchant);
			r.setTxnDate(new Date());
			r.setRefNum(String.format("%012d", Math.abs(random.nextLong() % 1000000000000L)));
			r.setAuthCode(String.format("%06d", random.nextInt(1000000)));
			r.setCardName(pan.startsWith("4") ? "VISA" : pan.startsWith("5") ? "MASTERCARD" : "CARD");
			r.setCardType("DEBIT");
			r.setReceipt("ОПЛАТА\nТЕРМИНАЛ " + terminalId + "\nКАРТА " + r.getPan() + "\nСУММА "
					+ SumFormatter.format((long) op.getSum()) + " " + op.getCurrency() + "\nКОД АВТ. " + r.getAuthCode()
					+ "\nRRN " + r.getRefNum() + "\nОДОБРЕНО");
			r.setDuration(System.currentTimeMillis() - start);
			record(op, r);
			busy = false;
			op.getResultListener().onSuccess(r);
		} catch (InterruptedException ex) {
			finish(op, PosResultListener.ErrorCause.Cancelled);
		} catch (IOException ex) {
			log.error(ex, ex);
			finish(op, PosResultListener.ErrorCause.DeviceError);
		}
	}

	private void event(CashlessOperation op, int event) {
		log.info("Stand-in POS event " + event + " for " + op);
		if (op.getEventListener() != null) {
			op.getEventListener().onEvent(event);
		}
	}

	private void finish(CashlessOperation op, PosResultListener.ErrorCause cause) {
		log.info("Stand-in POS: " + op + " failed, " + cause);
		busy = false;
		op.getResultListener().onError(cause);
	}

	private synchronized void record(CashlessOperation op, CardPaymentResult r) throws IOException {
		count++;
		total += op.getSum();
		try (Writer w = new FileWriter(new File(dataDir, "transactions.txt"), true)) {
			w.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(r.getTxnDate()) + ";" + r.getPan() + ";"
					+ op.getSum() + ";" + op.getCurrency() + ";" + r.getRefNum() + ";" + r.getAuthCode() + "\n");
		}
	}

	private static String mask(String pan) {
		if (pan.length() < 10) {
			return pan;
		}
		return pan.substring(0, 6) + "*".repeat(pan.length() - 10) + pan.substring(pan.length() - 4);
	}

	@Override
	public BreakOperationModule getBreakOperationModule() {
		return this;
	}

	@Override
	public void breakOperation() {
		if (busy) {
			cards.add(CANCEL);
			pins.add(CANCEL);
		}
	}

	@Override
	public BusinessDayModule getBusinessDayModule() {
		return this;
	}

	@Override
	public void addAutoCloseDayListener(ResultListener listener) {
		if (listener != null) {
			closeDayListeners.add(listener);
		}
	}

	@Override
	public synchronized Result closeDay() throws TortezaPosException {
		if (busy) {
			throw new TortezaPosException("POS terminal is busy");
		}
		Map<String, String> attrs = new LinkedHashMap<String, String>();
		attrs.put("count", Integer.toString(count));
		attrs.put("total", Long.toString(total));
		String doc = "СВЕРКА ИТОГОВ\nТЕРМИНАЛ " + terminalId + "\n"
				+ new SimpleDateFormat("dd.MM.yyyy HH:mm").format(new Date()) + "\nОПЕРАЦИЙ " + count + "\nСУММА "
				+ SumFormatter.format(total) + "\nИТОГИ СОВПАЛИ";
		File tx = new File(dataDir, "transactions.txt");
		if (tx.isFile()) {
			tx.renameTo(new File(dataDir, "transactions-" + new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date()) + ".txt"));
		}
		count = 0;
		total = 0;
		return new Result(0, terminalId, doc, attrs);
	}

	private void notifyCloseDay(Result r) {
		for (ResultListener l : closeDayListeners) {
			try {
				l.onResult(r);
			} catch (Exception ex) {
				log.error(ex, ex);
			}
		}
	}

	private void autoCloseDay() {
		SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd");
		SimpleDateFormat hm = new SimpleDateFormat("HH:mm");
		while (!Thread.currentThread().isInterrupted()) {
			try {
				Date now = new Date();
				if (hm.format(now).equals(closeDayTime) && !day.format(now).equals(lastCloseDay) && !busy) {
					lastCloseDay = day.format(now);
					notifyCloseDay(closeDay());
				}
				Thread.sleep(20000);
			} catch (InterruptedException ex) {
				Thread.currentThread().interrupt();
			} catch (Exception ex) {
				log.error(ex, ex);
			}
		}
	}

	@Override
	public void addDeviceInfoListener(DeviceInfoListener listener) {
		handling.addDeviceInfoListener(listener);
	}

	@Override
	public void addStateListener(DeviceStateListener listener) {
		handling.addStateListener(listener);
	}

	@Override
	public DeviceState getLastState() {
		return handling.getState();
	}

	@Override
	public boolean isOperable() {
		return !offline;
	}
}

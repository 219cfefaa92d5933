package ru.torteza.hardware.device.print.queue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

import ru.torteza.cash.Sum;
import ru.torteza.hardware.device.DeviceClass;
import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.cashin.MoneyCollection;
import ru.torteza.hardware.device.print.CustomData;
import ru.torteza.hardware.device.print.Printer;
import ru.torteza.hardware.device.print.PrinterType;
import ru.torteza.hardware.device.print.adv.AdvExtractor;
import ru.torteza.hardware.device.print.kkm.Kkm;
import ru.torteza.hardware.device.print.kkm.LastReportsReqest;
import ru.torteza.hardware.device.print.kkm.ReportByDate;
import ru.torteza.hardware.device.print.kkm.ReportResult;
import ru.torteza.hardware.device.print.render2.RenderData;
import ru.torteza.hardware.device.print.render2.RenderFactory;
import ru.torteza.hardware.device.print.status.PrinterStatus;
import ru.torteza.hardware.device.print.status.PrinterStatusObserver;
import ru.torteza.operation.GroupOperation;
import ru.torteza.operation.Operation;
import ru.torteza.reference.adv.CheckAdv;
import ru.torteza.system.util.PathUtils;

/**
 * Очередь печати: документы рендерятся по шаблонам (render2) и печатаются на принтере
 * по одному в потоке очереди. Между заданиями поток опрашивает состояние принтера.
 */
public class BasePrinterQueue implements PrinterQueue {

	private static final Logger log = Logger.getLogger("print");

	/** период опроса состояния принтера, мс */
	private static final long STATUS_PERIOD = 5000;
	/** период опроса принтера, пока задания ждут его готовности, мс */
	private static final long HOLD_PERIOD = 1000;
	/** наибольшее время ожидания отчета, мин */
	private static final long REPORT_TIMEOUT = 10;
	/** шаблон чека инкассации */
	public static final String COLLECTION_TEMPLATE = "money-collection";

	protected final Printer printer;
	/**
	 * The queue is unbounded, so adding a job never blocks and never fails for lack of room.
	 */
	private final BlockingQueue<Runnable> jobs = new LinkedBlockingQueue<Runnable>();
	/** документы, ждущие готовности принтера (только поток очереди) */
	private final Deque<Runnable> held = new ArrayDeque<Runnable>();
	/**
	 * Copy-on-write lists let observers and listeners be added from other threads while the queue
	 * thread iterates.
	 */
	private final List<PrinterStatusObserver> observers = new CopyOnWriteArrayList<PrinterStatusObserver>();
	private final List<PrinterInfoListener> infoListeners = new CopyOnWriteArrayList<PrinterInfoListener>();
	/**
	 * Text file holding one decimal number, the last check number issued.
	 */
	private final File checkNumberFile;
	/**
	 * volatile because getLastStatus and addObserver read it from other threads. lastInfo,
	 * lastPoll and checkNumber are used by the queue thread or under the lock.
	 */
	private volatile PrinterStatus lastStatus;
	private volatile boolean mayCorrectTime;
	private DeviceInfo lastInfo;
	private long lastPoll;
	private int checkNumber;

	public BasePrinterQueue(Printer printer) {
		if (printer == null) {
			throw new IllegalArgumentException("Нуждаюсь в принтере");
		}
		this.printer = printer;
		this.checkNumberFile = new File(PathUtils.getAppHome() + File.separator + "data" + File.separator + "check-number");
		this.checkNumber = readCheckNumber();
	}

	public Printer getPrinter() {
		return printer;
	}

	@Override
	public void run() {
		log.info("Очередь печати запущена, принтер: " + printer.getType());
		while (!Thread.currentThread().isInterrupted()) {
			try {
				// lastPoll starts at 0, so the first pass polls at once.
				if (System.currentTimeMillis() - lastPoll >= STATUS_PERIOD) {
					pollStatus();
				}
				// Held documents go before new jobs, oldest first, and only one per pass, with a
				// poll after each.
				if (!held.isEmpty() && isReady()) {
					held.pollFirst().run();
					pollStatus();
					continue;
				}
				// With documents held, the loop wakes at least every 1 s instead of 5 s, so a held
				// document starts within about a second of the printer being ready.
				Runnable job = jobs.poll(held.isEmpty() ? STATUS_PERIOD : HOLD_PERIOD, TimeUnit.MILLISECONDS);
				if (job == null) {
					if (!held.isEmpty()) {
						pollStatus();
					}
					continue;
				}
				// Report jobs skip the readiness check and run even while documents are held.
				if (!(job instanceof ReportJob)) {
					pollStatus();
					// Once anything is held, a new document queues behind it even if the printer
					// is ready, so documents keep their order.
					if (!held.isEmpty() || !isReady()) {
						// принтер не готов: документ ждет, отчеты ККМ выполняются
						held.addLast(job);
						continue;
					}
				}
				job.run();
				pollStatus();
			} catch (InterruptedException ex) {
				Thread.currentThread().interrupt();
			} catch (Exception ex) {
				log.error("Ошибка очереди печати", ex);
			}
		}
		log.info("Очередь печати остановлена");
	}

	/** Опрос состояния и информации принтера, рассылка изменений */
	protected void pollStatus() {
		lastPoll = System.currentTimeMillis();
		PrinterStatus status;
		try {
			status = printer.getStatus();
		} catch (IOException ex) {
			log.error("Ошибка опроса принтера: " + ex.getMessage());
			// A failed query becomes a status carrying the message, so observers see the failure
			// as a status change.
			status = new PrinterStatus(false, false, false, true, ex.getMessage());
		}
		// A null status leaves lastStatus as it was. Observers hear only of changes, never of
		// repeats.
		if (status != null && !status.equals(lastStatus)) {
			log.info("Состояние принтера: " + status);
			lastStatus = status;
			DeviceClass dc = printer.getDeviceClass();
			for (PrinterStatusObserver o : observers) {
				try {
					// каждому наблюдателю своя копия: наблюдатели могут ее менять
					o.update(dc, new PrinterStatus(status));
				} catch (Exception ex) {
					log.error(ex, ex);
				}
			}
		}
		// Info is checked on every poll, even when the status was null or unchanged.
		DeviceInfo info = printer.getInfo();
		if (info != null && !info.equals(lastInfo)) {
			lastInfo = info;
			for (PrinterInfoListener l : infoListeners) {
				try {
					l.onInfo(info);
				} catch (Exception ex) {
					log.error(ex, ex);
				}
			}
		}
	}

	@Override
	public void addObserver(PrinterStatusObserver observer) {
		if (observer != null) {
			observers.add(observer);
			// The volatile is read once so that a poll in between can't change the value between
			// the check and the use. update runs on the caller's thread.
			PrinterStatus s = lastStatus;
			if (s != null) {
				observer.update(printer.getDeviceClass(), new PrinterStatus(s));
			}
		}
	}

	@Override
	public void removeObserver(PrinterStatusObserver observer) {
		observers.remove(observer);
	}

	@Override
	public void addInfoListener(PrinterInfoListener listener) {
		if (listener != null) {
			infoListeners.add(listener);
		}
	}

	@Override
	public PrinterStatus getLastStatus() {
		return lastStatus;
	}

	@Override
	public PrinterType getPrinterType() {
		return printer.getType();
	}

	public boolean isMayCorrectTime() {
		return mayCorrectTime;
	}

	/** Разрешение синхронизировать время ККМ (время терминала сверено с сервером) */
	public void setMayCorrectTime(boolean mayCorrectTime) {
		this.mayCorrectTime = mayCorrectTime;
	}

	@Override
	public synchronized int getCheckNumber() {
		// Advanced before saving. A file holding 41 gives 42, and "42" is written. If the write
		// fails, 42 is still returned, but a restart resumes from the last value saved.
		checkNumber++;
		try {
			checkNumberFile.getParentFile().mkdirs();
			Files.write(checkNumberFile.toPath(), Integer.toString(checkNumber).getBytes(StandardCharsets.UTF_8));
		} catch (IOException ex) {
			log.error("Не удалось сохранить номер чека", ex);
		}
		return checkNumber;
	}

	private int readCheckNumber() {
		try {
			if (checkNumberFile.isFile()) {
				// Surrounding whitespace is trimmed. A missing or unreadable file counts as 0, so
				// the next number is 1.
				return Integer.parseInt(new String(Files.readAllBytes(checkNumberFile.toPath()), StandardCharsets.UTF_8).trim());
			}
		} catch (Exception ex) {
			log.error("Не удалось прочитать номер чека", ex);
		}
		return 0;
	}

	@Override
	public void print(final Operation operation) {
		if (operation == null) {
			return;
		}
		jobs.add(new Runnable() {
			@Override
			public void run() {
				printOperation(operation);
			}
		});
	}

	@Override
	public void printGroup(GroupOperation operation) {
		print(operation);
	}

	@Override
	public void print(final MoneyCollection collection) {
		if (collection == null) {
			return;
		}
		jobs.add(new Runnable() {
			@Override
			public void run() {
				Map<String, Object> data = new HashMap<String, Object>();
				data.put("collection", collection);
				printTemplate(COLLECTION_TEMPLATE, data, "инкассация " + collection);
			}
		});
	}

	@Override
	public void printCustomDocument(final CustomData doc) {
		if (doc == null || doc.getTemplate() == null) {
			return;
		}
		jobs.add(new Runnable() {
			@Override
			public void run() {
				Map<String, Object> data = new HashMap<String, Object>();
				// customData keys go in at top level first. "custom", "data", "titles" and
				// "values" are put after, so they replace customData keys with those names.
				if (doc.getCustomData() != null) {
					data.putAll(doc.getCustomData());
				}
				data.put("custom", doc.getCustomData());
				data.put("data", doc.getData());
				data.put("titles", doc.getTitles());
				data.put("values", doc.getValues());
				printTemplate(doc.getTemplate(), data, doc.toString());
			}
		});
	}

	/**
	 * Рендеринг и печать чека операции. На ККМ (не в режиме принтера) чек фискальный.
	 */
	protected void printOperation(Operation operation) {
		String[] pages;
		try {
			RenderData data = new RenderData();
			data.setDeviceClass(printer.getDeviceClass());
			if (operation.getService() != null) {
				data.setRenderName(operation.getService().getCheckRender());
				CheckAdv adv = AdvExtractor.extractCheckAdv(operation.getService().getId());
				data.setAdvertisement(adv == null ? null : adv.getContent());
			}
			pages = RenderFactory.createOperationRender(printer.getDeviceType(), data.getRenderName(), operation.getLocale())
					.process(operation, data);
		} catch (Exception ex) {
			log.error("Ошибка рендеринга чека " + operation, ex);
			notifyError("render error: " + ex.getMessage());
			return;
		}
		// Nothing printed: onPrinted is not called and no error event is sent.
		if (pages == null || pages.length == 0) {
			log.info("Чек пустой, печатать нечего: " + operation);
			return;
		}
		// Checked after rendering, so render errors are reported even when the printer is down. A
		// document that isn't ready here is dropped with an error event, not held.
		if (!checkReady()) {
			return;
		}
		try {
			Sum sum = getFiscalSum(operation);
			for (int i = 0; i < pages.length; i++) {
				// Only the first page is fiscal, and only with a non-null sum on a Kkm; the rest
				// print as plain text. A failure midway leaves earlier pages printed and skips
				// onPrinted.
				if (i == 0 && sum != null && printer instanceof Kkm) {
					((Kkm) printer).printFiscal(pages[i], sum);
				} else {
					printer.print(pages[i]);
				}
			}
			log.info("Чек напечатан: " + operation);
			onPrinted(operation);
		} catch (IOException ex) {
			log.error("Ошибка печати чека " + operation, ex);
			notifyError("print error: " + ex.getMessage() + ", " + operation);
		}
	}

	/** Сумма фискального чека операции, null - чек не фискальный */
	protected Sum getFiscalSum(Operation operation) {
		// A missing or empty income means a non-fiscal check.
		if (operation.getSumResult() == null || operation.getSumResult().getIncome() == null
				|| operation.getSumResult().getIncome().isEmpty()) {
			return null;
		}
		return operation.getSumResult().getIncome();
	}

	/** Вызывается после печати чека операции */
	protected void onPrinted(Operation operation) {
	}

	private void printTemplate(String template, Map<String, Object> data, String name) {
		String[] pages;
		try {
			pages = RenderFactory.renderTemplate(printer.getDeviceType(), template, Locale.getDefault(), data);
		} catch (Exception ex) {
			log.error("Ошибка рендеринга документа " + name, ex);
			notifyError("render error: " + ex.getMessage());
			return;
		}
		// A null result from renderTemplate is taken as a missing template.
		if (pages == null) {
			log.error("Не найден шаблон " + template + " в " + RenderFactory.getTemplatesDir());
			notifyError("template not found: " + template);
			return;
		}
		if (!checkReady()) {
			return;
		}
		try {
			for (String page : pages) {
				printer.print(page);
			}
			log.info("Документ напечатан: " + name);
		} catch (IOException ex) {
			log.error("Ошибка печати документа " + name, ex);
			notifyError("print error: " + ex.getMessage() + ", " + name);
		}
	}

	private boolean isReady() {
		PrinterStatus s = lastStatus;
		// No status yet counts as ready.
		return s == null || s.isWork();
	}

	/** Принтер готов печатать, иначе документ не печатается */
	private boolean checkReady() {
		// Polls anew so the decision rests on the current status, not one up to 5 s old.
		pollStatus();
		PrinterStatus s = lastStatus;
		if (s != null && !s.isWork()) {
			log.error("Принтер не готов, документ не напечатан: " + s);
			notifyError("printer is not ready: " + s);
			return false;
		}
		return true;
	}

	private void notifyError(String comment) {
		for (PrinterStatusObserver o : observers) {
			try {
				o.errorEvent(comment);
			} catch (Exception ex) {
				log.error(ex, ex);
			}
		}
	}

	// ---------------------------------------------------------------- отчеты

	/** Отчетная операция ККМ */
	private interface KkmJob {
		ReportResult execute(Kkm kkm) throws IOException;
	}

	/** Задание отчета ККМ: не ждет готовности принтера */
	private abstract static class ReportJob implements Runnable {
	}

	/** Ставит отчет в очередь, результат - в future; не ККМ - UnsupportedOperationException */
	private CompletableFuture<ReportResult> submit(final String name, final KkmJob job) {
		final CompletableFuture<ReportResult> future = new CompletableFuture<ReportResult>();
		// For a non-Kkm the future is already failed when returned, and nothing is queued.
		if (!(printer instanceof Kkm)) {
			future.completeExceptionally(new UnsupportedOperationException("Принтер не поддерживает отчеты: " + printer.getType()));
			return future;
		}
		// The ReportJob type is what lets run() execute it without waiting for readiness.
		jobs.add(new ReportJob() {
			@Override
			public void run() {
				log.info("Выполняю отчет: " + name);
				try {
					ReportResult r = job.execute((Kkm) printer);
					log.info("Результат отчета " + name + ": " + r);
					future.complete(r);
				} catch (Exception ex) {
					log.error("Ошибка отчета " + name, ex);
					future.completeExceptionally(ex);
				}
			}
		});
		return future;
	}

	private ReportResult await(CompletableFuture<ReportResult> future) throws Exception {
		try {
			// Waits at most 10 minutes. A TimeoutException leaves the job queued, and it may still
			// run later.
			return future.get(REPORT_TIMEOUT, TimeUnit.MINUTES);
		} catch (ExecutionException ex) {
			Throwable cause = ex.getCause();
			// Unwraps so that callers get the job's own exception. An Error cause is rethrown
			// inside the ExecutionException.
			if (cause instanceof Exception) {
				throw (Exception) cause;
			}
			throw ex;
		}
	}

	private void deliver(CompletableFuture<ReportResult> future, final ReportResultListener listener) {
		if (listener == null) {
			return;
		}
		// Runs on the thread that completes the future, which is the queue thread, or the caller's
		// own when the future already failed for a non-Kkm.
		future.whenComplete((result, ex) -> {
			if (ex == null) {
				listener.onResult(result);
			} else if (ex instanceof UnsupportedOperationException) {
				listener.onUnsupport();
			} else {
				listener.onFailure(ex instanceof Exception ? (Exception) ex : new Exception(ex));
			}
		});
	}

	private CompletableFuture<ReportResult> submit(final ReportRequest request) {
		return submit(request.toString(), kkm -> kkm.report(request.getOperation()));
	}

	private CompletableFuture<ReportResult> submit(final LastReportsReqest request) {
		return submit(request.toString(), kkm -> kkm.printLastReports(request.getCount()));
	}

	@Override
	public void report(ReportRequest request) {
		deliver(submit(request), request.getListener());
	}

	@Override
	public ReportResult reportAndWait(ReportRequest request) throws Exception {
		return await(submit(request));
	}

	@Override
	public ReportResult reportAndWait(final ReportByDate request) throws Exception {
		return await(submit(request.toString(),
				kkm -> kkm.reportByDate(request.getStart(), request.getEnd(), request.isDetailed(), request.getPassword())));
	}

	@Override
	public ReportResult reportAndWait(LastReportsReqest request) throws Exception {
		return await(submit(request));
	}

	@Override
	public void printLastZreports(LastReportsReqest request) {
		deliver(submit(request), request.getListener());
	}

	@Override
	public int getFiscalServerStatus() throws IOException {
		// Always throws here. The fiscal queue overrides it.
		throw new UnsupportedOperationException("Фискальный сервер не используется");
	}
}

package ru.torteza.hardware.device.print.queue.fiscal;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.print.Printer;
import ru.torteza.hardware.device.print.queue.BasePrinterQueue;
import ru.torteza.hardware.device.print.render2.RenderData;
import ru.torteza.hardware.device.print.render2.RenderFactory;
import ru.torteza.operation.Operation;

/**
 * Очередь печати с фискализацией чеков на фискальном сервере. Напечатанные платежи
 * регистрируются на сервере; не принятые сервером ("фейковые" для фискальных данных) платежи
 * хранятся и передаются повторно.
 */
public class FiscalPrinterQueue extends BasePrinterQueue {

	private static final Logger log = Logger.getLogger("print");

	/** период повторной передачи, мс */
	private static final long RETRY_PERIOD = 60000;

	private final FiscalServer server;
	/**
	 * Insertion order keeps retransmission oldest first. Putting an equal operation again replaces
	 * its document, keeping the old position.
	 */
	private final Map<Operation, String> fakePayments = new LinkedHashMap<Operation, String>();
	private long lastRetry;

	public FiscalPrinterQueue(Printer printer, FiscalServer server) {
		super(printer);
		if (server == null) {
			throw new IllegalArgumentException("Нуждаюсь в фискальном сервере");
		}
		this.server = server;
	}

	@Override
	public int getFiscalServerStatus() throws IOException {
		return server.getStatus();
	}

	/** Платежи, еще не зарегистрированные фискальным сервером */
	public synchronized List<Operation> getFakePayments() {
		return new ArrayList<Operation>(fakePayments.keySet());
	}

	@Override
	protected void onPrinted(Operation operation) {
		// Only fiscal checks are registered. Plain checks are not passed to the server.
		if (getFiscalSum(operation) == null) {
			return;
		}
		String doc;
		try {
			RenderData data = new RenderData();
			data.setDeviceClass(printer.getDeviceClass());
			if (operation.getService() != null) {
				data.setRenderName(operation.getService().getCheckRender());
			}
			// Renders the check again, and the first page is the document sent to the server. A
			// render failure or an empty result sends "".
			String[] pages = RenderFactory.createOperationRender(printer.getDeviceType(), data.getRenderName(),
					operation.getLocale()).process(operation, data);
			doc = pages == null || pages.length == 0 ? "" : pages[0];
		} catch (Exception ex) {
			doc = "";
		}
		// Locked because getFakePayments may be called from other threads.
		synchronized (this) {
			fakePayments.put(operation, doc);
		}
		transmit();
	}

	@Override
	protected void pollStatus() {
		super.pollStatus();
		// Retries at most once a minute. A transmit from onPrinted also resets the timer.
		if (System.currentTimeMillis() - lastRetry >= RETRY_PERIOD) {
			transmit();
		}
	}

	/** Передает накопленные платежи на фискальный сервер, до первой ошибки */
	private void transmit() {
		// Set even when nothing is pending, so an empty map is checked once a minute.
		lastRetry = System.currentTimeMillis();
		List<Map.Entry<Operation, String>> pending;
		synchronized (this) {
			if (fakePayments.isEmpty()) {
				return;
			}
			// A snapshot lets server.register run without holding the lock.
			pending = new ArrayList<Map.Entry<Operation, String>>(fakePayments.entrySet());
		}
		for (Map.Entry<Operation, String> e : pending) {
			try {
				server.register(e.getKey(), e.getValue());
				synchronized (this) {
					for (Iterator<Operation> it = fakePayments.keySet().iterator(); it.hasNext();) {
						// Removed by identity (==), not equals, and only after the server accepted
						// it.
						if (it.next() == e.getKey()) {
							it.remove();
						}
					}
				}
				log.info("Чек зарегистрирован фискальным сервером: " + e.getKey());
			} catch (IOException ex) {
				// Stops at the first refusal, so later payments wait and the order is kept.
				log.error("Фискальный сервер не принял чек, в очереди " + pending.size() + ": " + ex.getMessage());
				return;
			}
		}
	}
}

package ru.torteza.hardware.device.print.queue;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.print.Printer;
import ru.torteza.hardware.device.print.PrinterFactory;
import ru.torteza.hardware.device.print.PrinterType;
import ru.torteza.hardware.device.print.queue.fiscal.FiscalPrinterQueue;
import ru.torteza.hardware.device.print.queue.fiscal.FiscalServerStub;

/**
 * Создание очереди печати по обработчику печати из конфигурации (атрибут handler pos-принтера)
 * и по типу принтера: фискальный регистратор получает очередь с фискальным сервером.
 */
public class PrinterQueueFactory {

	private static final Logger log = Logger.getLogger("print");

	/** обработчик печати с фискализацией на фискальном сервере */
	public static final String FISCAL_HANDLER = "fiscal";

	private PrinterQueueFactory() {
	}

	/**
	 * @param printer принтер, null - очередь без принтера
	 * @param handler обработчик печати, null или пусто - обычная очередь
	 */
	public static PrinterQueue createPrinterQueue(Printer printer, String handler) {
		if (printer == null) {
			log.warn("Принтер не создан, очередь печати работает без принтера");
			// A stub stands in so the queue never holds null, which BasePrinterQueue rejects.
			printer = PrinterFactory.createStub();
		}
		// A Kkm always gets the fiscal queue, whatever the handler. The handler match ignores
		// case, so "Fiscal" also counts.
		if (FISCAL_HANDLER.equalsIgnoreCase(handler) || printer.getType() == PrinterType.Kkm) {
			log.info("Очередь печати с фискальным сервером");
			return new FiscalPrinterQueue(printer, new FiscalServerStub());
		}
		// Any other non-empty handler falls back to the plain queue with a warning.
		if (handler != null && !handler.isEmpty()) {
			log.warn("Неизвестный обработчик печати: " + handler + ", использую обычную очередь");
		}
		return new BasePrinterQueue(printer);
	}
}

package ru.torteza.hardware.device.print.kkm;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.DeviceClass;
import ru.torteza.hardware.device.print.PrinterType;
import ru.torteza.operation.Operation;
import ru.torteza.srv.connector.ZReportInfo;

/**
 * Общая часть фискальных регистраторов: слушатели, опции, политика Z-отчетов.
 */
public abstract class BaseKkm implements Kkm {

	private static final Logger log = Logger.getLogger("print");

	/**
	 * Copy-on-write, so listeners can be added or removed while a notification loop runs without a
	 * ConcurrentModificationException.
	 */
	private final List<KkmListener> listeners = new CopyOnWriteArrayList<KkmListener>();
	protected final KkmOptions options;
	protected final KkmControl control;
	/** true - устройство работает как простой принтер, без фискальных чеков */
	protected final boolean printerMode;

	protected BaseKkm(KkmOptions options, KkmControl control, boolean printerMode) {
		// Null options become an empty KkmOptions, so options is never null and getWidth can read
		// it directly.
		this.options = options == null ? new KkmOptions() : options;
		this.control = control;
		this.printerMode = printerMode;
	}

	@Override
	public void addKkmListener(KkmListener listener) {
		if (listener != null) {
			listeners.add(listener);
		}
	}

	@Override
	public void removeKkmListener(KkmListener listener) {
		listeners.remove(listener);
	}

	@Override
	public DeviceClass getDeviceClass() {
		return DeviceClass.FiscalPrinter;
	}

	@Override
	public PrinterType getType() {
		return PrinterType.Kkm;
	}

	public boolean isPrinterMode() {
		return printerMode;
	}

	public KkmOptions getOptions() {
		return options;
	}

	@Override
	public int getWidth() {
		// An unset width falls back to 40 characters.
		return options.getWidth() == null ? 40 : options.getWidth();
	}

	/** Передает данные Z-отчета слушателям */
	public void notifyZReportInfo(ZReportInfo info) {
		log.info("Данные Z-отчета: " + info);
		for (KkmListener l : listeners) {
			// Each listener is isolated: one that throws does not stop the others from being told.
			try {
				l.onZReportInfo(info);
			} catch (Exception ex) {
				log.error(ex, ex);
			}
		}
	}

	/** Сообщает слушателям об ошибке процедуры устройства */
	protected void notifyError(Operation operation, String procedure, String message) {
		log.error("Ошибка ККМ " + procedure + ": " + message);
		for (KkmListener l : listeners) {
			try {
				l.onError(operation, procedure, message);
			} catch (Exception ex) {
				log.error(ex, ex);
			}
		}
	}

	/** Сообщает слушателям о событии устройства */
	protected void notifyEvent(String description) {
		for (KkmListener l : listeners) {
			try {
				l.onEvent(description);
			} catch (Exception ex) {
				log.error(ex, ex);
			}
		}
	}

	/**
	 * Нужно ли печатать Z-отчет вместо снятия в буфер, по политике приложения.
	 *
	 * @param bufferSupported устройство умеет снимать отчеты в буфер
	 * @param bufferFull буфер отчетов устройства заполнен
	 */
	protected boolean isPrintZReport(boolean bufferSupported, boolean bufferFull) {
		// With no control, the report always goes to the buffer. Without buffer support, the first
		// policy flag decides. With a buffer, the report is printed only when the buffer is full
		// and the second flag allows it.
		if (control == null) {
			return false;
		}
		if (!bufferSupported) {
			return control.isPrintZreportWhileBufferIsNotSupported();
		}
		return bufferFull && control.isPrintZreportWhileBufferIsFull();
	}
}

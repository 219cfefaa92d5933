package ru.torteza.hardware.device.fcontroller;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

import ru.torteza.fcontroller.FiscalControllerListener;
import ru.torteza.fcontroller.FiscalControllerStatus;
import ru.torteza.hardware.device.DeviceInfo;

/**
 * Фискальный контроллер (СКНО): регистрирует поступление наличных и передает данные на
 * фискальный сервер. Изменения состояния рассылаются слушателям.
 */
public abstract class FiscalControllerAdapter {

	private static final Logger log = Logger.getLogger("fcontroller");

	private final List<FiscalControllerListener> listeners = new CopyOnWriteArrayList<FiscalControllerListener>();
	private volatile FiscalControllerStatus status;

	public void addListener(FiscalControllerListener listener) {
		if (listener != null) {
			listeners.add(listener);
			// A new listener is told the current state at once, on the caller's thread; nothing is
			// sent before the first setStatus.
			if (status != null) {
				listener.onStatusChanged(status);
			}
		}
	}

	public void removeListener(FiscalControllerListener listener) {
		// Safe to call during a broadcast: the copy-on-write list lets a running loop finish over
		// its old snapshot.
		listeners.remove(listener);
	}

	public FiscalControllerStatus getStatus() {
		return status;
	}

	/** Информация об устройстве */
	public abstract DeviceInfo getInfo();

	/** Потоки обслуживания устройства, их запускает приложение */
	public abstract List<Thread> getThreads();

	/**
	 * Регистрирует поступление наличных.
	 *
	 * @param amount сумма в сотых долях копейки (копейки * 100)
	 */
	public abstract void registerCashIn(long amount);

	/** Новое состояние устройства: рассылается слушателям */
	protected void setStatus(FiscalControllerStatus status) {
		this.status = status;
		log.info("Состояние фискального контроллера: " + status);
		for (FiscalControllerListener l : listeners) {
			try {
				// A failing listener is logged and the others are still told.
				l.onStatusChanged(status);
			} catch (Exception ex) {
				log.error(ex, ex);
			}
		}
	}
}

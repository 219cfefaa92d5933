package ru.torteza.hdw.handling;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

/**
 * Рассылка информации и состояния устройства слушателям; последнее состояние запоминается
 * и сразу сообщается новому слушателю.
 */
public class DeviceHandling {

	private static final Logger log = Logger.getLogger("app");

	/**
	 * Copy-on-write lists let the setters iterate while listeners are added from other threads
	 * without locking.
	 */
	private final List<DeviceInfoListener> infoListeners = new CopyOnWriteArrayList<DeviceInfoListener>();
	private final List<DeviceStateListener> stateListeners = new CopyOnWriteArrayList<DeviceStateListener>();
	private volatile DeviceInfo info;
	private volatile DeviceState state;

	public void addDeviceInfoListener(DeviceInfoListener listener) {
		// A null listener is ignored.
		if (listener == null) {
			return;
		}
		infoListeners.add(listener);
		if (info != null) {
			listener.onDeviceInfo(info);
		}
	}

	public void addStateListener(DeviceStateListener listener) {
		if (listener == null) {
			return;
		}
		stateListeners.add(listener);
		if (state != null) {
			listener.onState(state);
		}
	}

	public DeviceInfo getInfo() {
		return info;
	}

	public DeviceState getState() {
		return state;
	}

	/**
	 * Listeners are notified on every call, even when the info is unchanged or null.
	 */
	public void setInfo(DeviceInfo info) {
		this.info = info;
		for (DeviceInfoListener l : infoListeners) {
			// A failing listener is logged and does not stop the others.
			try {
				l.onDeviceInfo(info);
			} catch (Exception ex) {
				log.error(ex, ex);
			}
		}
	}

	public void setState(DeviceState state) {
		// An equal state is not sent again. state must not be null.
		if (state.equals(this.state)) {
			return;
		}
		this.state = state;
		for (DeviceStateListener l : stateListeners) {
			try {
				l.onState(state);
			} catch (Exception ex) {
				log.error(ex, ex);
			}
		}
	}
}

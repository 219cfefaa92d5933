package ru.torteza.cards.v2.module;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

import ru.torteza.hdw.DeviceId;
import ru.torteza.hdw.dev.crd.CardReader;
import ru.torteza.hdw.handling.DeviceInfoListener;
import ru.torteza.hdw.handling.DeviceProblemListener;
import ru.torteza.hdw.handling.DeviceStateListener;

/**
 * The card reader of the card module: the reader itself, and the problems met while using it,
 * passed on to the problem listeners.
 */
public class CardReaderDevice implements ModuleDevice {
	private static final Logger log = Logger.getLogger("cardmodule");

	private final CardReader reader;
	private final DeviceId id;
	/**
	 * Copy-on-write, so listeners can be added while problem() is telling them.
	 */
	private final List<DeviceProblemListener> problemListeners = new CopyOnWriteArrayList<DeviceProblemListener>();

	public CardReaderDevice(CardReader reader, String name) {
		this.reader = reader;
		this.id = new DeviceId(name, 0);
	}

	public CardReader getReader() {
		return reader;
	}

	@Override
	public void addDeviceInfoListener(DeviceInfoListener listener) {
		// Info and state listeners go to the reader itself; only problem listeners are kept here.
		reader.addDeviceInfoListener(listener);
	}

	@Override
	public void addDeviceProblemListener(DeviceProblemListener listener) {
		// A null listener is ignored.
		if (listener != null) {
			problemListeners.add(listener);
		}
	}

	@Override
	public void addStateListener(DeviceStateListener listener) {
		reader.addStateListener(listener);
	}

	/** Tells the problem listeners */
	public void problem(String message) {
		for (DeviceProblemListener l : problemListeners) {
			// A listener that throws is logged, and the rest are still told.
			try {
				l.onProblem(id, message);
			} catch (Exception ex) {
				log.error(ex, ex);
			}
		}
	}

	@Override
	public String toString() {
		return "CardReaderDevice[" + reader + "]";
	}
}

package ru.torteza.hardware.device.watchdog;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.DeviceInfo;

/**
 * Сторожевой таймер: сброс питания модема и ПК, входы датчиков. Входы переводятся в события
 * каналов по настройкам (WatchDogSettings).
 */
public abstract class WatchDog {

	private static final Logger log = Logger.getLogger("app");

	private final List<EventListener> listeners = new CopyOnWriteArrayList<EventListener>();
	protected final WatchDogSettings settings;

	protected WatchDog(WatchDogSettings settings) {
		// Null settings fall back to empty defaults, so every input is unmapped until configured.
		this.settings = settings == null ? new WatchDogSettings() : settings;
	}

	public void addEventListener(EventListener listener) {
		// There is no duplicate check, so a listener added twice gets each event twice.
		if (listener != null) {
			listeners.add(listener);
		}
	}

	public void removeEventListener(EventListener listener) {
		listeners.remove(listener);
	}

	public WatchDogSettings getSettings() {
		return settings;
	}

	/** Информация об устройстве */
	public abstract DeviceInfo getInfo();

	/** Сброс питания модема */
	public abstract void resetModem() throws IOException;

	/**
	 * Изменение состояния входа switchId устройства: событие канала, назначенного входу.
	 * Входы без назначения игнорируются.
	 */
	protected void onSwitch(int switchId, boolean open) {
		// The map is read on every change, so later changes to the settings apply at once.
		EventListener.Event.Channel channel = settings.getSwitchMap().get(switchId);
		if (channel == null) {
			log.info("Вход " + switchId + " сторожевого таймера не назначен, " + (open ? "открыт" : "закрыт"));
			return;
		}
		EventListener.EventPair pair = new EventListener.EventPair(channel,
				open ? EventListener.Event.Type.Open : EventListener.Event.Type.Close);
		for (EventListener l : listeners) {
			// A failing listener is logged and the rest still receive the event.
			try {
				l.onEvent(pair);
			} catch (Exception ex) {
				log.error(ex, ex);
			}
		}
	}
}

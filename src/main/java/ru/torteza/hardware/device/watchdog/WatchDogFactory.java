package ru.torteza.hardware.device.watchdog;

import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.DeviceType;
import ru.torteza.io.serial.SerialPort;

/**
 * Создание сторожевых таймеров.
 */
public class WatchDogFactory {

	private static final Logger log = Logger.getLogger("app");

	private WatchDogFactory() {
	}

	/**
	 * Поиск сторожевого таймера на шине USB. Таймеров на шине USB драйверы не поддерживают.
	 *
	 * @return null
	 */
	public static WatchDog createInstance() {
		log.info("Сторожевые таймеры на шине USB не поддерживаются");
		return null;
	}

	/** Сторожевой таймер типа type на порту port */
	public static WatchDog createInstance(DeviceType type, SerialPort port, WatchDogSettings settings) {
		// A missing type or port yields null.
		if (type == null || port == null) {
			log.error("Не задан тип или порт сторожевого таймера");
			return null;
		}
		WatchDogSettings s = settings == null ? new WatchDogSettings() : settings;
		WatchDogDescriptor d = createDescriptor(type);
		// Only an empty map is replaced by defaults, and this writes into the caller's settings
		// object when one is given.
		if (s.getSwitchMap().isEmpty()) {
			s.setSwitchMap(d.getDefaultMapping());
		}
		return new SerialWatchDog(type, port, s);
	}

	/**
	 * Описание модели: входы таймера переназначаются, по умолчанию вход 1 - дверь,
	 * 2 - сейф, 3 - удар.
	 */
	public static WatchDogDescriptor createDescriptor(DeviceType type) {
		// Every type gets the same mapping; Power has no default input and needs an explicit
		// mapping.
		Map<Integer, EventListener.Event.Channel> m = new TreeMap<Integer, EventListener.Event.Channel>();
		m.put(1, EventListener.Event.Channel.Door);
		m.put(2, EventListener.Event.Channel.Safe);
		m.put(3, EventListener.Event.Channel.Shock);
		return new WatchDogDescriptor(true, m);
	}
}

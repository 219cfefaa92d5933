package ru.torteza.hardware.device.watchdog;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

/**
 * Описание модели сторожевого таймера: можно ли переназначать входы и назначение по умолчанию.
 */
public class WatchDogDescriptor {

	private final boolean allowRemap;
	private final Map<Integer, EventListener.Event.Channel> defaultMapping;

	public WatchDogDescriptor(boolean allowRemap, Map<Integer, EventListener.Event.Channel> defaultMapping) {
		this.allowRemap = allowRemap;
		// The map is copied into an ordered, read-only map: later changes to the argument do not
		// leak in, callers cannot modify it, and null throws.
		this.defaultMapping = Collections.unmodifiableMap(new TreeMap<Integer, EventListener.Event.Channel>(defaultMapping));
	}

	public boolean isAllowRemap() {
		return allowRemap;
	}

	public Map<Integer, EventListener.Event.Channel> getDefaultMapping() {
		return defaultMapping;
	}
}

package ru.torteza.hardware.device.watchdog;

import java.util.Map;
import java.util.TreeMap;

/**
 * Настройки сторожевого таймера: канал питания модема, таймаут сброса ПК,
 * назначение входов (номер входа - канал события, null - вход не используется).
 */
public class WatchDogSettings {

	private Integer modemChannel;
	private Integer pcResetTimeout;
	/**
	 * Starts empty and is never null.
	 */
	private Map<Integer, EventListener.Event.Channel> switchMap = new TreeMap<Integer, EventListener.Event.Channel>();

	public Integer getModemChannel() {
		return modemChannel;
	}

	public void setModemChannel(Integer modemChannel) {
		this.modemChannel = modemChannel;
	}

	/** таймаут сброса ПК при отсутствии опроса, сек */
	public Integer getPcResetTimeout() {
		return pcResetTimeout;
	}

	public void setPcResetTimeout(Integer pcResetTimeout) {
		this.pcResetTimeout = pcResetTimeout;
	}

	public Map<Integer, EventListener.Event.Channel> getSwitchMap() {
		// The live map is returned, so changes through it affect a WatchDog using these settings.
		return switchMap;
	}

	public void setSwitchMap(Map<Integer, EventListener.Event.Channel> switchMap) {
		// The map is copied, so later changes to the argument do not apply; null throws.
		this.switchMap = new TreeMap<Integer, EventListener.Event.Channel>(switchMap);
	}

	public void addSwitch(int id, EventListener.Event.Channel channel) {
		// Replaces any earlier channel of that input.
		switchMap.put(id, channel);
	}

	@Override
	public String toString() {
		return "WatchDogSettings[modemChannel=" + modemChannel + ", pcResetTimeout=" + pcResetTimeout + ", switches=" + switchMap + "]";
	}
}

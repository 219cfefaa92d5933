package ru.torteza.hardware.device.cashin;

import java.io.Serializable;
import java.util.Date;

import ru.torteza.cash.Keeper;
import ru.torteza.hardware.device.DeviceClass;
import ru.torteza.reference.point.ServerUser;

/**
 * Инкассация: номер, изъятое содержимое кассеты, класс устройства, дата начала накопления кассеты
 * и инкассатор.
 */
public class MoneyCollection implements Serializable {

	/**
	 * Instances are serialized; changing fields or this value can make earlier stored copies
	 * unreadable.
	 */
	private static final long serialVersionUID = 1L;

	private final int id;
	private final Keeper keeper;
	private final DeviceClass deviceClass;
	private final Date date;
	/**
	 * May be null when no collector is known.
	 */
	private final ServerUser user;
	/**
	 * Set when the object is built, so it records creation time, not a time passed in by the
	 * caller.
	 */
	private final Date collected = new Date();
	/**
	 * Not final and false by default; it becomes true only if setPayout(true) is called after
	 * construction.
	 */
	private boolean payout;

	/**
	 * @param id          номер инкассации
	 * @param keeper      изъятое содержимое
	 * @param deviceClass класс устройства, из которого изъята кассета
	 * @param date        дата, с которой кассета копила деньги
	 * @param user        инкассатор (может быть null)
	 */
	public MoneyCollection(int id, Keeper keeper, DeviceClass deviceClass, Date date, ServerUser user) {
		this.id = id;
		this.keeper = keeper;
		this.deviceClass = deviceClass;
		this.date = date;
		this.user = user;
	}

	public int getId() {
		return id;
	}

	public Keeper getKeeper() {
		return keeper;
	}

	public DeviceClass getDeviceClass() {
		return deviceClass;
	}

	/** @return дата, с которой кассета копила деньги */
	public Date getDate() {
		return date;
	}

	/** @return время инкассации */
	public Date getCollected() {
		return collected;
	}

	public ServerUser getUser() {
		return user;
	}

	/** @return true для инкассации хоппера (монет для выдачи) */
	public boolean isPayout() {
		return payout;
	}

	public void setPayout(boolean payout) {
		this.payout = payout;
	}

	@Override
	public String toString() {
		// The user and both dates are left out of this text.
		return "MoneyCollection[" + id + ", " + deviceClass + ", " + keeper + "]";
	}
}

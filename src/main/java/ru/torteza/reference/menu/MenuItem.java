package ru.torteza.reference.menu;

import java.io.Serializable;
import ru.torteza.reference.service.Service;
import ru.torteza.service.comission.Commission;

/**
 * Кнопка меню: услуга и комиссия кнопки.
 */
public class MenuItem implements Serializable {

	/**
	 * Fixed at 1. Changing it breaks deserialization of stored menu items.
	 */
	private static final long serialVersionUID = 1L;

	private int idMenuItem;
	private Service service;
	private Commission commission;
	private boolean ignoreMinMaxCommission;
	private boolean verify;
	private boolean hotKey;
	private boolean specialButton;
	private int sortOrder;
	private int hotkeyPosition;
	/**
	 * flags is a 64-bit long and reads as 0 until set.
	 */
	private long flags;

	/**
	 * Leaves service and commission null, all booleans false and all numbers 0.
	 */
	public MenuItem() {
	}

	/** Копия кнопки (услуга и комиссия не копируются) */
	public MenuItem(MenuItem mi) {
		// This is a shallow copy. The new item refers to the same Service and Commission objects
		// as mi, so changes to those objects show through both items. A null mi throws
		// NullPointerException.
		this.idMenuItem = mi.idMenuItem;
		this.service = mi.service;
		this.commission = mi.commission;
		this.ignoreMinMaxCommission = mi.ignoreMinMaxCommission;
		this.verify = mi.verify;
		this.hotKey = mi.hotKey;
		this.specialButton = mi.specialButton;
		this.sortOrder = mi.sortOrder;
		this.hotkeyPosition = mi.hotkeyPosition;
		this.flags = mi.flags;
	}

	public int getIdMenuItem() {
		return idMenuItem;
	}

	public void setIdMenuItem(int idMenuItem) {
		this.idMenuItem = idMenuItem;
	}

	public Service getService() {
		return service;
	}

	public void setService(Service service) {
		this.service = service;
	}

	public Commission getCommission() {
		return commission;
	}

	public void setCommission(Commission commission) {
		this.commission = commission;
	}

	public boolean isIgnoreMinMaxCommission() {
		return ignoreMinMaxCommission;
	}

	public void setIgnoreMinMaxCommission(boolean ignoreMinMaxCommission) {
		this.ignoreMinMaxCommission = ignoreMinMaxCommission;
	}

	public boolean isVerify() {
		return verify;
	}

	public void setVerify(boolean verify) {
		this.verify = verify;
	}

	public boolean isHotKey() {
		return hotKey;
	}

	public void setHotKey(boolean hotKey) {
		this.hotKey = hotKey;
	}

	public boolean isSpecialButton() {
		return specialButton;
	}

	public void setSpecialButton(boolean specialButton) {
		this.specialButton = specialButton;
	}

	public int getSortOrder() {
		return sortOrder;
	}

	public void setSortOrder(int sortOrder) {
		this.sortOrder = sortOrder;
	}

	public int getHotkeyPosition() {
		return hotkeyPosition;
	}

	public void setHotkeyPosition(int hotkeyPosition) {
		this.hotkeyPosition = hotkeyPosition;
	}

	public long getFlags() {
		return flags;
	}

	public void setFlags(long flags) {
		this.flags = flags;
	}

	@Override
	public String toString() {
		return "MenuItem[idMenuItem=" + idMenuItem + ", service=" + service + ", commission=" + commission + ", ignoreMinMaxCommission=" + ignoreMinMaxCommission + ", verify=" + verify + ", hotKey=" + hotKey + ", specialButton=" + specialButton + ", sortOrder=" + sortOrder + ", hotkeyPosition=" + hotkeyPosition + ", flags=" + flags + "]";
	}
}

package ru.torteza.srv.connector.ws.stub;

import java.io.Serializable;

/**
 * Пункт меню для передачи в HTML-интерфейс.
 */
public class MenuItemStub implements Serializable {

	private static final long serialVersionUID = 1L;

	private int idMenuItem;
	/**
	 * Because the stub is Serializable, serializing it fails with NotSerializableException unless
	 * service and commission are serializable or null.
	 */
	private ru.torteza.reference.service.Service service;
	private ru.torteza.service.comission.Commission commission;
	private boolean hotKey;
	private boolean verify;
	private boolean specialButton;
	private int sortOrder;
	private int hotkeyPosition;
	/**
	 * Every field defaults to 0, false or null until its setter is called, and no constructor
	 * fills them.
	 */
	private long flags;

	public MenuItemStub() {
	}

	public int getIdMenuItem() {
		return idMenuItem;
	}

	public void setIdMenuItem(int idMenuItem) {
		this.idMenuItem = idMenuItem;
	}

	public ru.torteza.reference.service.Service getService() {
		return service;
	}

	public void setService(ru.torteza.reference.service.Service service) {
		this.service = service;
	}

	public ru.torteza.service.comission.Commission getCommission() {
		return commission;
	}

	public void setCommission(ru.torteza.service.comission.Commission commission) {
		this.commission = commission;
	}

	public boolean isHotKey() {
		return hotKey;
	}

	public void setHotKey(boolean hotKey) {
		this.hotKey = hotKey;
	}

	public boolean isVerify() {
		return verify;
	}

	public void setVerify(boolean verify) {
		this.verify = verify;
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
		return "MenuItemStub[idMenuItem=" + idMenuItem + ", service=" + service + ", commission=" + commission + ", hotKey=" + hotKey + ", verify=" + verify + ", specialButton=" + specialButton + ", sortOrder=" + sortOrder + ", hotkeyPosition=" + hotkeyPosition + ", flags=" + flags + "]";
	}
}

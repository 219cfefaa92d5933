package ru.torteza.reference.menu;

import java.io.Serializable;

/**
 * Состояние кнопки меню для услуги.
 */
public class MenuItemState implements Serializable {

	/**
	 * Fixed at 1. Changing it breaks deserialization of stored states.
	 */
	private static final long serialVersionUID = 1L;

	private int serviceId;
	/**
	 * buttonStatus is null until set, not Normal. Code that switches on it must handle null.
	 */
	private ButtonStatus buttonStatus;
	private boolean delay;

	public int getServiceId() {
		return serviceId;
	}

	public void setServiceId(int serviceId) {
		this.serviceId = serviceId;
	}

	public ButtonStatus getButtonStatus() {
		return buttonStatus;
	}

	public void setButtonStatus(ButtonStatus buttonStatus) {
		this.buttonStatus = buttonStatus;
	}

	public boolean isDelay() {
		return delay;
	}

	public void setDelay(boolean delay) {
		this.delay = delay;
	}

	@Override
	public String toString() {
		return "MenuItemState[serviceId=" + serviceId + ", buttonStatus=" + buttonStatus + ", delay=" + delay + "]";
	}
}

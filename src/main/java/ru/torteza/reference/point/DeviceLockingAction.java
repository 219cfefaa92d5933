package ru.torteza.reference.point;

import java.io.Serializable;

/**
 * Действие при состоянии устройства: 0 - блокировать, 1 - предупреждать.
 */
public class DeviceLockingAction implements Serializable {

	/**
	 * Fixed at 1. Changing it breaks deserialization of stored actions.
	 */
	private static final long serialVersionUID = 1L;

	private short deviceClass;
	private short state;
	/**
	 * The setter does not check that action is one of the listed codes. Any int is stored as
	 * given.
	 */
	private int action;

	public short getDeviceClass() {
		return deviceClass;
	}

	public void setDeviceClass(short deviceClass) {
		this.deviceClass = deviceClass;
	}

	public short getState() {
		return state;
	}

	public void setState(short state) {
		this.state = state;
	}

	public int getAction() {
		return action;
	}

	public void setAction(int action) {
		this.action = action;
	}

	@Override
	public String toString() {
		return "DeviceLockingAction[deviceClass=" + deviceClass + ", state=" + state + ", action=" + action + "]";
	}
}

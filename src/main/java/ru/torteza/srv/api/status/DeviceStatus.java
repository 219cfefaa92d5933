package ru.torteza.srv.api.status;

import java.io.Serializable;
import java.util.Date;

/**
 * Состояние устройства для сервера: класс устройства, код состояния и флаги.
 */
public class DeviceStatus implements Serializable {

	private static final long serialVersionUID = 1L;

	private short deviceClass;
	private int status;
	private int flags;
	/**
	 * Stamped at object creation, and nothing updates it later.
	 */
	private Date date = new Date();

	public DeviceStatus() {
	}

	/**
	 * flags stays zero with this constructor.
	 */
	public DeviceStatus(short deviceClass, int status) {
		this.deviceClass = deviceClass;
		this.status = status;
	}

	public DeviceStatus(short deviceClass, int status, int flags) {
		this.deviceClass = deviceClass;
		this.status = status;
		this.flags = flags;
	}

	public short getDeviceClass() {
		return deviceClass;
	}

	public int getStatus() {
		return status;
	}

	public int getFlags() {
		return flags;
	}

	public Date getDate() {
		return date;
	}

	@Override
	public String toString() {
		return "DeviceStatus[deviceClass=" + deviceClass + ", status=" + status + ", flags=" + flags + ", date=" + date + "]";
	}
}

package ru.torteza.srv.connector.ws.stub;

import java.io.Serializable;
import java.util.Date;

/**
 * Инкассация в том виде, в каком её присылает сервер: номер, дата и код класса устройства, чью
 * кассету нужно инкассировать.
 */
public class MoneyCollection implements Serializable {

	/**
	 * Not the ru.torteza.hardware.device.cashin.MoneyCollection that Queue stores; instanceof
	 * checks there never match this class.
	 */
	private static final long serialVersionUID = 1L;

	private long id;
	private Date date;
	private short deviceClass;

	public MoneyCollection() {
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public short getDeviceClass() {
		return deviceClass;
	}

	public void setDeviceClass(short deviceClass) {
		this.deviceClass = deviceClass;
	}

	@Override
	public String toString() {
		return "MoneyCollection[id=" + id + ", date=" + date + ", deviceClass=" + deviceClass + "]";
	}
}

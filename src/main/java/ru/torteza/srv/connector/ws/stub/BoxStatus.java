package ru.torteza.srv.connector.ws.stub;

import java.io.Serializable;
import java.util.Date;

/**
 * Состояние кассеты (бокса) выдающего устройства.
 */
public class BoxStatus implements Serializable {

	/**
	 * A fixed id, so Java serialization does not reject stored instances just because the class
	 * was recompiled.
	 */
	private static final long serialVersionUID = 1L;

	private short deviceClass;
	private short deviceNumber;
	private short boxNumber;
	private int status;
	/**
	 * Unlike BoxAmount and EncashmentResult there is no default here: date stays null until
	 * setDate is called.
	 */
	private Date date;

	public BoxStatus() {
	}

	public short getDeviceClass() {
		return deviceClass;
	}

	public void setDeviceClass(short deviceClass) {
		this.deviceClass = deviceClass;
	}

	public short getDeviceNumber() {
		return deviceNumber;
	}

	public void setDeviceNumber(short deviceNumber) {
		this.deviceNumber = deviceNumber;
	}

	public short getBoxNumber() {
		return boxNumber;
	}

	public void setBoxNumber(short boxNumber) {
		this.boxNumber = boxNumber;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	@Override
	public String toString() {
		return "BoxStatus[deviceClass=" + deviceClass + ", deviceNumber=" + deviceNumber + ", boxNumber=" + boxNumber + ", status=" + status + ", date=" + date + "]";
	}
}

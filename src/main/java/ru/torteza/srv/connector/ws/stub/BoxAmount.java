package ru.torteza.srv.connector.ws.stub;

import java.io.Serializable;
import java.util.Date;

/**
 * Заполненность кассеты (бокса) выдающего устройства: число единиц в боксе.
 */
public class BoxAmount implements Serializable {

	/**
	 * A fixed id, so Java serialization does not reject stored instances just because the class
	 * was recompiled.
	 */
	private static final long serialVersionUID = 1L;

	private short deviceClass;
	private short deviceNumber;
	private short boxNumber;
	private int amount;
	/**
	 * Defaults to construction time, so an amount whose date is never set carries the moment the
	 * object was created.
	 */
	private Date date = new Date();

	public BoxAmount() {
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

	public int getAmount() {
		return amount;
	}

	public void setAmount(int amount) {
		this.amount = amount;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	@Override
	public String toString() {
		return "BoxAmount[deviceClass=" + deviceClass + ", deviceNumber=" + deviceNumber + ", boxNumber=" + boxNumber + ", amount=" + amount + ", date=" + date + "]";
	}
}

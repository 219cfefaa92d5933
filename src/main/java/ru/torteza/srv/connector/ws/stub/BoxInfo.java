package ru.torteza.srv.connector.ws.stub;

import java.io.Serializable;

/**
 * Описание кассеты (бокса) выдающего устройства: номинал, валюта, ёмкость и подписи.
 */
public class BoxInfo implements Serializable {

	/**
	 * A fixed id, so Java serialization does not reject stored instances just because the class
	 * was recompiled.
	 */
	private static final long serialVersionUID = 1L;

	private short deviceClass;
	private String deviceType;
	private short deviceNumber;
	private short boxNumber;
	private String currency;
	/**
	 * Boxed, unlike the other numbers: null means no value, while capacity and the short fields
	 * default to 0.
	 */
	private Short nominal;
	private int capacity;
	private String title;
	private String unit;
	/**
	 * Boxed like nominal, so callers that unbox it must check for null first.
	 */
	private Short dividerDegree;

	public BoxInfo() {
	}

	public short getDeviceClass() {
		return deviceClass;
	}

	public void setDeviceClass(short deviceClass) {
		this.deviceClass = deviceClass;
	}

	public String getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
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

	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public Short getNominal() {
		return nominal;
	}

	public void setNominal(Short nominal) {
		this.nominal = nominal;
	}

	public int getCapacity() {
		return capacity;
	}

	public void setCapacity(int capacity) {
		this.capacity = capacity;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	public Short getDividerDegree() {
		return dividerDegree;
	}

	public void setDividerDegree(Short dividerDegree) {
		this.dividerDegree = dividerDegree;
	}

	@Override
	public String toString() {
		return "BoxInfo[deviceClass=" + deviceClass + ", deviceType=" + deviceType + ", deviceNumber=" + deviceNumber + ", boxNumber=" + boxNumber + ", currency=" + currency + ", nominal=" + nominal + ", capacity=" + capacity + ", title=" + title + ", unit=" + unit + ", dividerDegree=" + dividerDegree + "]";
	}
}

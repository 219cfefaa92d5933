package ru.torteza.hardware.device;

import java.io.Serializable;
import java.util.Objects;

/**
 * Сведения об устройстве для сервера: класс, тип, производитель, модель, серийный номер, прошивки,
 * порт.
 */
public class DeviceInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private short deviceClass;
	private String deviceType;
	private String vendor;
	private String model;
	private String serial;
	private String firmware;
	private String firmware1;
	private String firmware2;
	private String info;
	private String port;
	private String proto;
	private boolean hasUpdate;
	private String updateInfo;

	public DeviceInfo(DeviceType type) {
		// getName() is the constant name, so deviceType matches the driver value in
		// configuration.xml.
		this(type.getDeviceClass().getCode(), type.getName());
	}

	public DeviceInfo(short deviceClass, String deviceType) {
		this.deviceClass = deviceClass;
		this.deviceType = deviceType;
	}

	/** Копия */
	public DeviceInfo(DeviceInfo src) {
		// Copies every field that equals compares. hasUpdate and updateInfo keep their defaults.
		this(src.deviceClass, src.deviceType);
		vendor = src.vendor;
		model = src.model;
		serial = src.serial;
		firmware = src.firmware;
		firmware1 = src.firmware1;
		firmware2 = src.firmware2;
		info = src.info;
		port = src.port;
		proto = src.proto;
	}

	/** @return код класса устройства (DeviceClass.getCode()) */
	public short getDeviceClass() {
		return deviceClass;
	}

	public String getDeviceType() {
		return deviceType;
	}

	public String getVendor() {
		return vendor;
	}

	public void setVendor(String vendor) {
		this.vendor = vendor;
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public String getSerial() {
		return serial;
	}

	public void setSerial(String serial) {
		this.serial = serial;
	}

	public String getFirmware() {
		return firmware;
	}

	public void setFirmware(String firmware) {
		this.firmware = firmware;
	}

	public String getFirmware1() {
		return firmware1;
	}

	public void setFirmware1(String firmware1) {
		this.firmware1 = firmware1;
	}

	public String getFirmware2() {
		return firmware2;
	}

	public void setFirmware2(String firmware2) {
		this.firmware2 = firmware2;
	}

	public String getInfo() {
		return info;
	}

	public void setInfo(String info) {
		this.info = info;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public String getProto() {
		return proto;
	}

	public void setProto(String proto) {
		this.proto = proto;
	}

	/** Для устройства есть обновление прошивки */
	public boolean isHasUpdate() {
		return hasUpdate;
	}

	public void setHasUpdate(boolean hasUpdate) {
		this.hasUpdate = hasUpdate;
	}

	/** Список доступных обновлений прошивки */
	public String getUpdateInfo() {
		return updateInfo;
	}

	public void setUpdateInfo(String updateInfo) {
		this.updateInfo = updateInfo;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof DeviceInfo)) {
			return false;
		}
		DeviceInfo d = (DeviceInfo) obj;
		// Equality ignores hasUpdate and updateInfo, so a change in update status alone does not
		// make two infos differ.
		return deviceClass == d.deviceClass && Objects.equals(deviceType, d.deviceType)
				&& Objects.equals(vendor, d.vendor) && Objects.equals(model, d.model)
				&& Objects.equals(serial, d.serial) && Objects.equals(firmware, d.firmware)
				&& Objects.equals(firmware1, d.firmware1) && Objects.equals(firmware2, d.firmware2)
				&& Objects.equals(info, d.info) && Objects.equals(port, d.port) && Objects.equals(proto, d.proto);
	}

	@Override
	public int hashCode() {
		// The hash uses only fields that equals also compares, so equal objects always hash alike.
		return Objects.hash(deviceClass, deviceType, vendor, model, serial, port);
	}

	@Override
	public String toString() {
		// The output leaves out info, proto, firmware1 and firmware2.
		return "DeviceInfo[class=" + deviceClass + ", type=" + deviceType + ", vendor=" + vendor + ", model=" + model
				+ ", serial=" + serial + ", firmware=" + firmware + ", port=" + port + "]";
	}
}

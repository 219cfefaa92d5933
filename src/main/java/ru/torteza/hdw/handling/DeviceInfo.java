package ru.torteza.hdw.handling;

import java.util.List;
import java.util.Objects;

/**
 * Информация об устройстве, которую сообщают драйверы.
 */
public class DeviceInfo {

	/**
	 * The class code and type are fixed. The other fields are filled in later by the driver.
	 */
	private final short deviceClass;
	private final String deviceType;
	private String vendor;
	private String model;
	private String serial;
	private String firmware;
	private String firmware1;
	private String firmware2;
	private String port;
	private String proto;
	private String info;
	private boolean hasUpdate;
	/**
	 * null means the updates were not requested, while an empty list means there are none.
	 */
	private List<String> updateList;

	/**
	 * @param deviceClass код класса устройства (DeviceClass.getCode())
	 * @param deviceType тип (драйвер) устройства
	 */
	public DeviceInfo(short deviceClass, String deviceType) {
		this.deviceClass = deviceClass;
		this.deviceType = deviceType;
	}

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

	public String getInfo() {
		return info;
	}

	public void setInfo(String info) {
		this.info = info;
	}

	/** есть обновление прошивки */
	public boolean isHasUpdate() {
		return hasUpdate;
	}

	public void setHasUpdate(boolean hasUpdate) {
		this.hasUpdate = hasUpdate;
	}

	/** доступные обновления прошивки, null - не запрашивались */
	public List<String> getUpdateList() {
		return updateList;
	}

	public void setUpdateList(List<String> updateList) {
		this.updateList = updateList;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof DeviceInfo)) {
			return false;
		}
		DeviceInfo d = (DeviceInfo) obj;
		// Every field is compared, so any change to version or update data makes the info unequal.
		return deviceClass == d.deviceClass && Objects.equals(deviceType, d.deviceType) && Objects.equals(vendor, d.vendor)
				&& Objects.equals(model, d.model) && Objects.equals(serial, d.serial) && Objects.equals(firmware, d.firmware)
				&& Objects.equals(firmware1, d.firmware1) && Objects.equals(firmware2, d.firmware2)
				&& Objects.equals(port, d.port) && Objects.equals(proto, d.proto) && Objects.equals(info, d.info)
				&& hasUpdate == d.hasUpdate && Objects.equals(updateList, d.updateList);
	}

	@Override
	public int hashCode() {
		// Only the class, type, serial and port are hashed. All of them are compared in equals.
		// Changing serial or port while the info sits in a hash set or map loses the entry.
		return Objects.hash(deviceClass, deviceType, serial, port);
	}

	@Override
	public String toString() {
		// Leaves out firmware1, firmware2, proto, info and the update fields.
		return "DeviceInfo[class=" + deviceClass + ", type=" + deviceType + ", vendor=" + vendor + ", model=" + model
				+ ", serial=" + serial + ", firmware=" + firmware + ", port=" + port + "]";
	}
}

package ru.torteza.reference.point;

import java.io.Serializable;
import java.util.Map;

/**
 * Дилер (агент), от имени которого работает точка.
 */
public class Dealer implements Serializable {

	/**
	 * Fixed at 1. Changing it breaks deserialization of dealers serialized with the old value.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * id is a short, so it holds only values from -32768 to 32767.
	 */
	private short id;
	private String name;
	private String inn;
	private String address;
	private String support;
	private String supportWorkTime;
	private boolean notBlockOnPrinterError;
	/**
	 * properties is null until set. Unlike Point.attributes, it has no empty-map default.
	 */
	private Map<String, String> properties;

	public Dealer() {
	}

	/**
	 * Leaves id at 0, notBlockOnPrinterError false and properties null.
	 */
	public Dealer(String name, String inn, String address, String support, String supportWorkTime) {
		this.name = name;
		this.inn = inn;
		this.address = address;
		this.support = support;
		this.supportWorkTime = supportWorkTime;
	}

	public short getId() {
		return id;
	}

	public void setId(short id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getInn() {
		return inn;
	}

	public void setInn(String inn) {
		this.inn = inn;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getSupport() {
		return support;
	}

	public void setSupport(String support) {
		this.support = support;
	}

	public String getSupportWorkTime() {
		return supportWorkTime;
	}

	public void setSupportWorkTime(String supportWorkTime) {
		this.supportWorkTime = supportWorkTime;
	}

	public boolean isNotBlockOnPrinterError() {
		return notBlockOnPrinterError;
	}

	public void setNotBlockOnPrinterError(boolean notBlockOnPrinterError) {
		this.notBlockOnPrinterError = notBlockOnPrinterError;
	}

	public Map<String, String> getProperties() {
		return properties;
	}

	public void setProperties(Map<String, String> properties) {
		this.properties = properties;
	}

	@Override
	public String toString() {
		return "Dealer[id=" + id + ", name=" + name + ", inn=" + inn + ", address=" + address + ", support=" + support + ", supportWorkTime=" + supportWorkTime + ", notBlockOnPrinterError=" + notBlockOnPrinterError + ", properties=" + properties + "]";
	}
}

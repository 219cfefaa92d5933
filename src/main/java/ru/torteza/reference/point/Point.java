package ru.torteza.reference.point;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * Точка (терминал): адрес, настройки печати и расписания.
 */
public class Point implements Serializable {

	/**
	 * Fixed at 1. Changing it breaks deserialization of points serialized with the old value.
	 */
	private static final long serialVersionUID = 1L;

	private int id;
	private String name;
	private String printName;
	private String address;
	private String area;
	private String city;
	private String index;
	private String cityCode;
	private String timeZone;
	private String params;
	private String secretPhone;
	private String collectorPassword;
	/**
	 * Integer, so it may be null. Unboxing a null value throws NullPointerException.
	 */
	private Integer incassLimit;
	private boolean cashless;
	private boolean cashoutErrorLock;
	private VariantDoc variantFiscalDoc;
	/**
	 * Starts as an empty HashMap, so getAttributes returns non-null until setAttributes(null) is
	 * called.
	 */
	private Map<String, String> attributes = new java.util.HashMap<String, String>();
	/**
	 * langs and powerSchedules have no default and stay null until set.
	 */
	private Map<String, PointLang> langs;
	private List<PowerSchedule> powerSchedules;

	public Point() {
	}

	/**
	 * Sets only id, name and address. attributes still starts as an empty map, and every other
	 * field keeps its default.
	 */
	public Point(int id, String name, String address) {
		this.id = id;
		this.name = name;
		this.address = address;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPrintName() {
		return printName;
	}

	public void setPrintName(String printName) {
		this.printName = printName;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getArea() {
		return area;
	}

	public void setArea(String area) {
		this.area = area;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getIndex() {
		return index;
	}

	public void setIndex(String index) {
		this.index = index;
	}

	public String getCityCode() {
		return cityCode;
	}

	public void setCityCode(String cityCode) {
		this.cityCode = cityCode;
	}

	public String getTimeZone() {
		return timeZone;
	}

	public void setTimeZone(String timeZone) {
		this.timeZone = timeZone;
	}

	public String getParams() {
		return params;
	}

	public void setParams(String params) {
		this.params = params;
	}

	public String getSecretPhone() {
		return secretPhone;
	}

	public void setSecretPhone(String secretPhone) {
		this.secretPhone = secretPhone;
	}

	public String getCollectorPassword() {
		return collectorPassword;
	}

	public void setCollectorPassword(String collectorPassword) {
		this.collectorPassword = collectorPassword;
	}

	public Integer getIncassLimit() {
		return incassLimit;
	}

	public void setIncassLimit(Integer incassLimit) {
		this.incassLimit = incassLimit;
	}

	public boolean isCashless() {
		return cashless;
	}

	public void setCashless(boolean cashless) {
		this.cashless = cashless;
	}

	public boolean isCashoutErrorLock() {
		return cashoutErrorLock;
	}

	public void setCashoutErrorLock(boolean cashoutErrorLock) {
		this.cashoutErrorLock = cashoutErrorLock;
	}

	public VariantDoc getVariantFiscalDoc() {
		return variantFiscalDoc;
	}

	public void setVariantFiscalDoc(VariantDoc variantFiscalDoc) {
		this.variantFiscalDoc = variantFiscalDoc;
	}

	public Map<String, String> getAttributes() {
		return attributes;
	}

	/**
	 * Replaces the map with the caller's instance rather than copying entries into the existing
	 * one.
	 */
	public void setAttributes(Map<String, String> attributes) {
		this.attributes = attributes;
	}

	public Map<String, PointLang> getLangs() {
		return langs;
	}

	public void setLangs(Map<String, PointLang> langs) {
		this.langs = langs;
	}

	public List<PowerSchedule> getPowerSchedules() {
		return powerSchedules;
	}

	public void setPowerSchedules(List<PowerSchedule> powerSchedules) {
		this.powerSchedules = powerSchedules;
	}

	@Override
	public String toString() {
		// collectorPassword is always printed as ***, never its value.
		return "Point[id=" + id + ", name=" + name + ", printName=" + printName + ", address=" + address + ", area=" + area + ", city=" + city + ", index=" + index + ", cityCode=" + cityCode + ", timeZone=" + timeZone + ", params=" + params + ", secretPhone=" + secretPhone + ", collectorPassword=***" + "]";
	}
}

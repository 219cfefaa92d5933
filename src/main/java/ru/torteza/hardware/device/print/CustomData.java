package ru.torteza.hardware.device.print;

import java.util.Map;

/**
 * Произвольный документ для печати по шаблону: имя шаблона и данные для него.
 */
public class CustomData {

	/**
	 * Every field is optional and stays null until set. toString shows only the template, which
	 * keeps document data out of the log.
	 */
	private String template;
	private Map<String, String> data;
	private Map<String, String> titles;
	private Map<String, String> values;
	/**
	 * Unlike the other maps, its values may be any object.
	 */
	private Map<String, Object> customData;

	public String getTemplate() {
		return template;
	}

	public void setTemplate(String template) {
		this.template = template;
	}

	public Map<String, String> getData() {
		return data;
	}

	public void setData(Map<String, String> data) {
		this.data = data;
	}

	public Map<String, String> getTitles() {
		return titles;
	}

	public void setTitles(Map<String, String> titles) {
		this.titles = titles;
	}

	public Map<String, String> getValues() {
		return values;
	}

	public void setValues(Map<String, String> values) {
		this.values = values;
	}

	public Map<String, Object> getCustomData() {
		return customData;
	}

	public void setCustomData(Map<String, Object> customData) {
		this.customData = customData;
	}

	@Override
	public String toString() {
		return "CustomData[template=" + template + "]";
	}
}

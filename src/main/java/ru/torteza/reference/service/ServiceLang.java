package ru.torteza.reference.service;

import java.io.Serializable;

/**
 * Тексты услуги на другом языке.
 */
public class ServiceLang implements Serializable {

	private static final long serialVersionUID = 1L;

	private String lang;
	private String name;
	private String pname;
	private String printText;
	private String warning;

	public ServiceLang() {
	}

	/**
	 * All five arguments are Strings, in the order lang, name, pname, printText, warning. Swapping
	 * two of them still compiles without any error.
	 */
	public ServiceLang(String lang, String name, String pname, String printText, String warning) {
		this.lang = lang;
		this.name = name;
		this.pname = pname;
		this.printText = printText;
		this.warning = warning;
	}

	public String getLang() {
		return lang;
	}

	public void setLang(String lang) {
		this.lang = lang;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPname() {
		return pname;
	}

	public void setPname(String pname) {
		this.pname = pname;
	}

	public String getPrintText() {
		return printText;
	}

	public void setPrintText(String printText) {
		this.printText = printText;
	}

	public String getWarning() {
		return warning;
	}

	public void setWarning(String warning) {
		this.warning = warning;
	}

	@Override
	public String toString() {
		// Every field is printed, so long texts appear in full.
		return "ServiceLang[lang=" + lang + ", name=" + name + ", pname=" + pname + ", printText=" + printText + ", warning=" + warning + "]";
	}
}

package ru.torteza.reference.point;

import java.io.Serializable;

/**
 * Название точки на другом языке.
 */
public class PointLang implements Serializable {

	private static final long serialVersionUID = 1L;

	private String lang;
	private String name;
	private String printName;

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

	public String getPrintName() {
		return printName;
	}

	public void setPrintName(String printName) {
		this.printName = printName;
	}

	@Override
	public String toString() {
		// Every field is concatenated as it stands, so an unset field appears as the text null in
		// the output.
		return "PointLang[lang=" + lang + ", name=" + name + ", printName=" + printName + "]";
	}
}

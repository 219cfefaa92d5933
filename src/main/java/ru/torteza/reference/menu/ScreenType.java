package ru.torteza.reference.menu;

import java.io.Serializable;

/**
 * Тип (раскладка) экрана меню.
 */
public class ScreenType implements Serializable {

	/**
	 * Fixed at 1. Changing it breaks deserialization of stored instances.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Without equals or hashCode, two instances with the same code are not equal. Compare them
	 * through getCode().
	 */
	private String code;

	public ScreenType() {
	}

	public ScreenType(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	@Override
	public String toString() {
		return "ScreenType[code=" + code + "]";
	}
}

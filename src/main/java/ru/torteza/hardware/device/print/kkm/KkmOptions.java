package ru.torteza.hardware.device.print.kkm;

/**
 * Параметры фискального регистратора (секция print-system/fiscal-printer/param).
 * Незаданный параметр равен null, тогда действует значение устройства.
 */
public class KkmOptions {

	/**
	 * Integers rather than ints, so that null can mean unset and the device's own value applies.
	 */
	private Integer presenterMode;
	private Integer scroll;
	/**
	 * A null width makes BaseKkm use 40 characters.
	 */
	private Integer width;
	private String adminPassword;
	private String operatorPassword;

	public Integer getPresenterMode() {
		return presenterMode;
	}

	public void setPresenterMode(Integer presenterMode) {
		this.presenterMode = presenterMode;
	}

	public Integer getScroll() {
		return scroll;
	}

	public void setScroll(Integer scroll) {
		this.scroll = scroll;
	}

	public Integer getWidth() {
		return width;
	}

	public void setWidth(Integer width) {
		this.width = width;
	}

	public String getAdminPassword() {
		return adminPassword;
	}

	public void setAdminPassword(String adminPassword) {
		this.adminPassword = adminPassword;
	}

	public String getOperatorPassword() {
		return operatorPassword;
	}

	public void setOperatorPassword(String operatorPassword) {
		this.operatorPassword = operatorPassword;
	}

	/** Пароли в строку не выводятся */
	@Override
	public String toString() {
		return "KkmOptions[presenterMode=" + presenterMode + ", scroll=" + scroll + ", width=" + width + "]";
	}
}

package ru.torteza.hardware.device.print.posprinter;

/**
 * Параметры печати pos-принтера (секция print-system/pos-printer/param).
 */
public class PosPrinterOptions {

	/** отступ слева, символов */
	private int leftMargin;
	/** ширина печати, символов */
	private int width = 40;
	/** прогон бумаги после документа, строк */
	private int scroll;
	/** межстрочный интервал */
	private int span;
	/** размер шрифта */
	private int fontSize;
	/** кодировка принтера */
	private String encoding;
	/** режим выдачи чека презентером, null - не задан */
	private Integer dispense;

	public int getLeftMargin() {
		return leftMargin;
	}

	public void setLeftMargin(int leftMargin) {
		this.leftMargin = leftMargin;
	}

	/**
	 * 40 characters unless the configuration sets a width. The other numbers default to 0 and the
	 * encoding to null.
	 */
	public int getWidth() {
		return width;
	}

	/**
	 * No range check: 0 or a negative value is stored as given.
	 */
	public void setWidth(int width) {
		this.width = width;
	}

	public int getScroll() {
		return scroll;
	}

	public void setScroll(int scroll) {
		this.scroll = scroll;
	}

	public int getSpan() {
		return span;
	}

	public void setSpan(int span) {
		this.span = span;
	}

	public int getFontSize() {
		return fontSize;
	}

	public void setFontSize(int fontSize) {
		this.fontSize = fontSize;
	}

	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	/**
	 * null means the mode was not set, which is not the same as any number, 0 included.
	 */
	public Integer getDispense() {
		return dispense;
	}

	public void setDispense(Integer dispense) {
		this.dispense = dispense;
	}

	@Override
	public String toString() {
		return "PosPrinterOptions[leftMargin=" + leftMargin + ", width=" + width + ", scroll=" + scroll + ", span=" + span
				+ ", fontSize=" + fontSize + ", encoding=" + encoding + ", dispense=" + dispense + "]";
	}
}

package ru.torteza.hardware.device.print.ipp;

/**
 * Параметры печати на принтер операционной системы (секция print-system/ipp-printer/param).
 */
public class IppPrinterOptions {

	/**
	 * Defaults used when the param section omits these values: font size 9 and scroll 10. The font
	 * family stays null unless set.
	 */
	private int fontSize = 9;
	private String fontFamily;
	private int scroll = 10;

	public int getFontSize() {
		return fontSize;
	}

	public void setFontSize(int fontSize) {
		this.fontSize = fontSize;
	}

	public String getFontFamily() {
		return fontFamily;
	}

	public void setFontFamily(String fontFamily) {
		this.fontFamily = fontFamily;
	}

	public int getScroll() {
		return scroll;
	}

	public void setScroll(int scroll) {
		this.scroll = scroll;
	}

	@Override
	public String toString() {
		return "IppPrinterOptions[fontSize=" + fontSize + ", fontFamily=" + fontFamily + ", scroll=" + scroll + "]";
	}
}

package ru.torteza.input.model.field.barcode;

/**
 * The barcode settings of a screen: the parser of the codes, what to do after a successful scan
 * ("refresh" the screen or go to the next one), whether the Next button waits for a scan and
 * whether a code that cannot be read is reported to the customer.
 */
public class BarcodeScanner {

	public static final String ON_SUCCESS_REFRESH = "refresh";
	public static final String ON_SUCCESS_NEXT = "next";

	private BarcodeParser parser;
	/**
	 * Only isRefresh reads this value, and it ignores case, so "Refresh" counts as refresh.
	 */
	private String onSuccess = ON_SUCCESS_NEXT;
	private boolean disableButtonNext;
	private boolean showError = true;

	public BarcodeScanner(BarcodeParser parser) {
		this.parser = parser;
	}

	/**
	 * Static so a raw setting can be tested; null is not refresh.
	 */
	public static boolean isRefresh(String onSuccess) {
		return ON_SUCCESS_REFRESH.equalsIgnoreCase(onSuccess);
	}

	public BarcodeParser getParser() {
		return parser;
	}

	public void setParser(BarcodeParser parser) {
		this.parser = parser;
	}

	public String getOnSuccess() {
		return onSuccess;
	}

	public void setOnSuccess(String onSuccess) {
		this.onSuccess = onSuccess;
	}

	public boolean isDisableButtonNext() {
		return disableButtonNext;
	}

	public void setDisableButtonNext(boolean disableButtonNext) {
		this.disableButtonNext = disableButtonNext;
	}

	public boolean isShowError() {
		return showError;
	}

	public void setShowError(boolean showError) {
		this.showError = showError;
	}
}

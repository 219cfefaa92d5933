package ru.torteza.gui2.screen;

/**
 * Действия экранов ввода: имя действия совпадает с именем кнопки экрана (без учета регистра).
 */
public final class ActionType {

	/**
	 * Canonical spellings. Descriptions may write the same names in any case.
	 */
	public static final String NEXT = "Next";
	public static final String PREV = "Prev";
	public static final String EXIT = "Exit";
	public static final String EDIT = "Edit";
	public static final String CBC = "Cbc";
	public static final String COMMISSION = "Commission";
	public static final String PAY_PART = "PayPart";
	public static final String PIN_RESTORE = "PinRestore";
	public static final String SMS_SUCCESS = "SMSSuccess";

	private ActionType() {
	}

	/**
	 * Comparison ignores case, so "next" and "NEXT" both match, and a null action gives false.
	 */
	public static boolean isNext(String action) {
		return NEXT.equalsIgnoreCase(action);
	}

	public static boolean isPrev(String action) {
		return PREV.equalsIgnoreCase(action);
	}

	public static boolean isExit(String action) {
		return EXIT.equalsIgnoreCase(action);
	}

	public static boolean isEdit(String action) {
		return EDIT.equalsIgnoreCase(action);
	}

	public static boolean isCbc(String action) {
		return CBC.equalsIgnoreCase(action);
	}

	public static boolean isCommission(String action) {
		return COMMISSION.equalsIgnoreCase(action);
	}

	public static boolean isPayPart(String action) {
		return PAY_PART.equalsIgnoreCase(action);
	}

	public static boolean isPinRestore(String action) {
		return PIN_RESTORE.equalsIgnoreCase(action);
	}

	public static boolean isSMSSuccess(String action) {
		return SMS_SUCCESS.equalsIgnoreCase(action);
	}
}

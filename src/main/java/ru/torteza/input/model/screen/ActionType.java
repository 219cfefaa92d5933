package ru.torteza.input.model.screen;

/**
 * The actions a screen sends to its listener; the name of the action is the name of the constant
 * (compared ignoring case).
 */
public enum ActionType {
	/**
	 * The constant names are the action strings screens send, so renaming a constant changes which
	 * strings match it.
	 */
	Next, Prev, Exit, Edit, Cbc, Commission, PayPart, PinRestore, SMSSuccess, Skip, Search;

	public boolean is(String action) {
		// Case is ignored, so "next" and "NEXT" both match Next; null matches no constant.
		return name().equalsIgnoreCase(action);
	}

	public static boolean isNext(String action) {
		return Next.is(action);
	}

	public static boolean isPrev(String action) {
		return Prev.is(action);
	}

	public static boolean isExit(String action) {
		return Exit.is(action);
	}

	public static boolean isEdit(String action) {
		return Edit.is(action);
	}

	public static boolean isCbc(String action) {
		return Cbc.is(action);
	}

	public static boolean isCommission(String action) {
		return Commission.is(action);
	}

	public static boolean isPayPart(String action) {
		return PayPart.is(action);
	}

	public static boolean isPinRestore(String action) {
		return PinRestore.is(action);
	}

	public static boolean isSMSSuccess(String action) {
		return SMSSuccess.is(action);
	}
}

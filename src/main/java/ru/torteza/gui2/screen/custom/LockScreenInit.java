package ru.torteza.gui2.screen.custom;

import java.util.Locale;

import ru.torteza.reference.point.Dealer;
import ru.torteza.reference.point.Point;

/**
 * Данные экрана блокировки: локаль, дилер, точка, код ошибки и маска предупреждений терминала.
 */
public class LockScreenInit {

	private final Locale locale;
	private final Dealer dealer;
	private final Point point;
	private final String errorCode;
	private final String warningMask;

	/**
	 * Holds its values unchanged; any of them may be null. ComplexLockScreen formats the code and
	 * mask straight into the lock text.
	 */
	public LockScreenInit(Locale locale, Dealer dealer, Point point, String errorCode, String warningMask) {
		this.locale = locale;
		this.dealer = dealer;
		this.point = point;
		this.errorCode = errorCode;
		this.warningMask = warningMask;
	}

	public Locale getLocale() {
		return locale;
	}

	public Dealer getDealer() {
		return dealer;
	}

	public Point getPoint() {
		return point;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public String getWarningMask() {
		return warningMask;
	}
}

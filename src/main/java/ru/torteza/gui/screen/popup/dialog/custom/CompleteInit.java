package ru.torteza.gui.screen.popup.dialog.custom;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import ru.torteza.cash.unit.CashUnit;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.service.Service;
import ru.torteza.service.comission.Commission;
import ru.torteza.service.comission.SumResult;

/**
 * Данные для панели завершения/комиссии: услуга, комиссия, расчет сумм, данные модуля.
 */
public class CompleteInit {

	private final String title;
	private final Service service;
	private final Commission commission;
	private final SumResult sumResult;
	private final Map<String, Object> data;
	private final Locale locale;
	private final Date dateOfStartPayment;
	private final String paymentTool;
	private final MenuItem menuItem;
	private final Set<CashUnit> allowedNotes;
	private final Set<CashUnit> allowedCoins;

	/**
	 * @param title заголовок панели (null - по умолчанию)
	 * @param paymentTool средство оплаты ("CASH", ...)
	 */
	public CompleteInit(String title, Service service, Commission commission, SumResult sumResult,
			Map<String, Object> data, Locale locale, Date dateOfStartPayment, String paymentTool, MenuItem menuItem,
			Set<CashUnit> allowedNotes, Set<CashUnit> allowedCoins) {
		this.title = title;
		this.service = service;
		this.commission = commission;
		this.sumResult = sumResult;
		// getData is never null. A given map is stored as is, so later changes by the caller show
		// through.
		this.data = data == null ? new HashMap<String, Object>() : data;
		// Locale, service, commission, sum result, date and menu item may be null. The panels
		// check for null before use.
		this.locale = locale;
		this.dateOfStartPayment = dateOfStartPayment;
		this.paymentTool = paymentTool;
		this.menuItem = menuItem;
		// Null sets become immutable empty sets, so callers must not add to them.
		this.allowedNotes = allowedNotes == null ? Collections.<CashUnit>emptySet() : allowedNotes;
		this.allowedCoins = allowedCoins == null ? Collections.<CashUnit>emptySet() : allowedCoins;
	}

	public String getTitle() {
		return title;
	}

	public Service getService() {
		return service;
	}

	public Commission getCommission() {
		return commission;
	}

	public SumResult getSumResult() {
		return sumResult;
	}

	public Map<String, Object> getData() {
		return data;
	}

	public Locale getLocale() {
		return locale;
	}

	public Date getDateOfStartPayment() {
		return dateOfStartPayment;
	}

	public String getPaymentTool() {
		return paymentTool;
	}

	public MenuItem getMenuItem() {
		return menuItem;
	}

	public Set<CashUnit> getAllowedNotes() {
		return allowedNotes;
	}

	public Set<CashUnit> getAllowedCoins() {
		return allowedCoins;
	}
}

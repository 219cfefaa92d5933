package ru.torteza.gui2.screen;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import ru.torteza.cash.Sum;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.point.Dealer;
import ru.torteza.reference.point.Point;
import ru.torteza.reference.service.Service;
import ru.torteza.reference.service.ServiceType;
import ru.torteza.app.session.Payment;
import ru.torteza.service.comission.Commission;
import ru.torteza.service.comission.FeeSum;

/**
 * Данные для заполнения экрана ввода: услуга, точка, введенные ранее данные, локаль, суммы.
 */
public class ScreenInit {

	/**
	 * All fields are final except payments. Payments is volatile, so a later setPayments is seen
	 * by other threads.
	 */
	private final Service service;
	private final Commission commission;
	private final Dealer dealer;
	private final Point point;
	private final Map<String, Object> data;
	private final Sum sum;
	private final int step;
	private final int stepCount;
	private final Locale locale;
	private final ServiceType serviceType;
	private final Double rate;
	private final boolean printerError;
	private final Set<CashUnit> allowedNotes;
	private final Set<CashUnit> allowedCoins;
	private final Date dateOfStartPayment;
	private final Sum currentSum;
	private final MenuItem menuItem;
	private final FeeSum providerFee;
	private volatile List<Payment> payments;

	public ScreenInit(Service service, Commission commission, Dealer dealer, Point point, Map<String, Object> data,
			Sum sum, int step, int stepCount, Locale locale, ServiceType serviceType, Double rate,
			boolean printerError, Set<CashUnit> allowedNotes, Set<CashUnit> allowedCoins, Date dateOfStartPayment,
			Sum currentSum, MenuItem menuItem, FeeSum providerFee) {
		this.service = service;
		this.commission = commission;
		this.dealer = dealer;
		this.point = point;
		// A null map becomes an empty mutable map, so getData never returns null and callers may
		// add to it. A given map is kept as is, not copied.
		this.data = data == null ? new HashMap<String, Object>() : data;
		this.sum = sum;
		this.step = step;
		this.stepCount = stepCount;
		this.locale = locale;
		this.serviceType = serviceType;
		this.rate = rate;
		this.printerError = printerError;
		// Null note and coin sets become the shared empty set, which cannot be modified. Given
		// sets are kept as is, not copied.
		this.allowedNotes = allowedNotes == null ? Collections.<CashUnit>emptySet() : allowedNotes;
		this.allowedCoins = allowedCoins == null ? Collections.<CashUnit>emptySet() : allowedCoins;
		this.dateOfStartPayment = dateOfStartPayment;
		this.currentSum = currentSum;
		this.menuItem = menuItem;
		this.providerFee = providerFee;
	}

	public Service getService() {
		return service;
	}

	public Commission getCommission() {
		return commission;
	}

	public Dealer getDealer() {
		return dealer;
	}

	public Point getPoint() {
		return point;
	}

	/**
	 * Данные экрана (введенные ранее значения, параметры шаблонов); не null.
	 */
	public Map<String, Object> getData() {
		return data;
	}

	public Sum getSum() {
		return sum;
	}

	/**
	 * Номер шага ввода и число шагов (0 - не показываются).
	 */
	public int getStep() {
		return step;
	}

	public int getStepCount() {
		return stepCount;
	}

	public Locale getLocale() {
		return locale;
	}

	public ServiceType getServiceType() {
		return serviceType;
	}

	public Double getRate() {
		return rate;
	}

	public boolean isPrinterError() {
		return printerError;
	}

	public Set<CashUnit> getAllowedNotes() {
		return allowedNotes;
	}

	public Set<CashUnit> getAllowedCoins() {
		return allowedCoins;
	}

	public Date getDateOfStartPayment() {
		return dateOfStartPayment;
	}

	public Sum getCurrentSum() {
		return currentSum;
	}

	public MenuItem getMenuItem() {
		return menuItem;
	}

	public FeeSum getProviderFee() {
		return providerFee;
	}

	/**
	 * Платежи пакета (групповой платеж).
	 */
	public List<Payment> getPayments() {
		// Null until setPayments is called.
		return payments;
	}

	public void setPayments(List<Payment> payments) {
		this.payments = payments;
	}
}

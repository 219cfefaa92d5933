package ru.torteza.hardware.device.cashin.validator;

import java.io.File;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

import ru.torteza.cash.Sum;
import ru.torteza.cash.acceptor.DriverControl;
import ru.torteza.cash.acceptor.ManagedCashAcceptor;
import ru.torteza.cash.manager.SessionCashStorage;
import ru.torteza.cash.manager.observer.UpdateFirmwareListener;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.cashin.CashObserver;
import ru.torteza.hardware.device.cashin.validator.statistics.Event;
import ru.torteza.hardware.device.cashin.validator.statistics.StatisticListener;
import ru.torteza.hardware.device.cashin.validator.status.ValidatorStatus;
import ru.torteza.hardware.device.cashin.validator.status.ValidatorStatusListener;

/**
 * Купюро- или монетоприёмник. Общая часть драйверов: разрешённые номиналы и максимальная сумма,
 * состояние и его рассылка, статистика, решение принять или вернуть купюру (через хранилище
 * сессии менеджера наличности) и учёт принятых купюр. Драйвер конкретного устройства реализует
 * {@link #run()} (цикл обмена с устройством) и сообщает о событиях через {@link #setStatus},
 * {@link #escrow} и {@link #stacked}.
 */
public abstract class Validator extends ManagedCashAcceptor implements Runnable {

	private static final Logger log = Logger.getLogger(Validator.class);

	/**
	 * Copy-on-write lists let listeners be added while a notification loop is running, without
	 * locking.
	 */
	private final List<ValidatorStatusListener> statusObservers = new CopyOnWriteArrayList<ValidatorStatusListener>();
	private final List<StatisticListener> statisticObservers = new CopyOnWriteArrayList<StatisticListener>();
	private final List<CashObserver> cashObservers = new CopyOnWriteArrayList<CashObserver>();

	/**
	 * Starts as Init, which is not an error, so escrow can accept before the driver reports any
	 * state.
	 */
	private volatile ValidatorStatus status = ValidatorStatus.Init;
	private volatile boolean enabled;
	private volatile Set<CashUnit> cashUnits;
	private volatile Set<CashUnit> coinUnits;
	private volatile Sum maxSum;
	protected volatile DeviceInfo info;

	public void addStatusObserver(ValidatorStatusListener l) {
		if (l != null) {
			statusObservers.add(l);
		}
	}

	public void addStatisticObserver(StatisticListener l) {
		if (l != null) {
			statisticObservers.add(l);
		}
	}

	public void addCashObserver(CashObserver l) {
		if (l != null) {
			cashObservers.add(l);
		}
	}

	/** @return сведения об устройстве (после инициализации) */
	public DeviceInfo getInfo() {
		return info;
	}

	/** @return ручное управление драйвером или null, если драйвер его не даёт */
	public DriverControl getDriverControl() {
		return null;
	}

	public ValidatorStatus getStatus() {
		return status;
	}

	public boolean isEnabled() {
		return enabled;
	}

	@Override
	public void enable(Set<CashUnit> cashUnits, Set<CashUnit> coinUnits) {
		// The units are written before the volatile enabled flag, so a thread that sees enabled as
		// true also sees these sets.
		this.cashUnits = cashUnits;
		this.coinUnits = coinUnits;
		enabled = true;
		log.info(this + " enabled");
	}

	@Override
	public void disable() {
		enabled = false;
		log.info(this + " disabled");
	}

	@Override
	public void setMaxSum(Sum sum) {
		this.maxSum = sum;
	}

	public Sum getMaxSum() {
		return maxSum;
	}

	@Override
	public void updateFirmware(File updateFolder, String model, UpdateFirmwareListener l) {
		log.info(this + ": обновление прошивки не поддерживается");
	}

	/** Новое состояние устройства; слушатели узнают о каждом сообщённом состоянии */
	protected void setStatus(ValidatorStatus newStatus) {
		if (newStatus == null) {
			return;
		}
		if (newStatus != status) {
			log.info(this + ": " + status + " -> " + newStatus);
		}
		status = newStatus;
		for (ValidatorStatusListener l : statusObservers) {
			// A failing listener is logged and the loop goes on, so one faulty listener does not
			// stop the others or the driver thread.
			try {
				l.update(newStatus);
			} catch (RuntimeException ex) {
				log.error("Status listener failed", ex);
			}
		}
	}

	/** Событие статистики */
	protected void statistic(Event event) {
		for (StatisticListener l : statisticObservers) {
			try {
				l.notify(event);
			} catch (RuntimeException ex) {
				log.error("Statistic listener failed", ex);
			}
		}
	}

	/**
	 * Купюра распознана и удерживается: принять её или вернуть.
	 *
	 * @return true, если купюру можно уложить в кассету
	 */
	protected boolean escrow(CashUnit cu) {
		statistic(Event.Insert);
		// Any state with the error flag set returns the bill, even while the device is enabled.
		if (!enabled || status.isError()) {
			log.info(this + ": reject " + cu + ", device is disabled");
			return false;
		}
		SessionCashStorage storage = getCashStorage();
		// With no cash storage the bill is always returned.
		return storage != null && storage.cashPermit(cu);
	}

	/** Купюра не распознана и возвращена */
	protected void rejected() {
		statistic(Event.Insert);
		statistic(Event.Reject);
	}

	/** Купюра уложена в кассету */
	protected void stacked(CashUnit cu) {
		log.info(this + ": stacked " + cu);
		// Observers are called before the sum is recorded; one that throws is logged and does not
		// stop addCash.
		for (CashObserver o : cashObservers) {
			try {
				o.notify(cu);
			} catch (RuntimeException ex) {
				log.error("Cash observer failed", ex);
			}
		}
		SessionCashStorage storage = getCashStorage();
		if (storage != null) {
			storage.addCash(cu);
		}
	}
}

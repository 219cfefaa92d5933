package ru.torteza.cash.manager;

import java.io.File;
import java.util.Set;

import ru.torteza.cash.Keeper;
import ru.torteza.cash.Sum;
import ru.torteza.cash.acceptor.ManagedCashAcceptor;
import ru.torteza.cash.manager.observer.FraudListener;
import ru.torteza.cash.manager.observer.KeeperObserver;
import ru.torteza.cash.manager.observer.UpdateFirmwareListener;
import ru.torteza.cash.unit.CashUnit;

/**
 * Менеджер наличности: включает и выключает устройства приёма наличных на время платежа и
 * собирает внесённые деньги в кошелёк ({@link Keeper}). Экземпляр по умолчанию задаёт приложение
 * при старте (см. {@link BaseCashManager}).
 */
public abstract class CashManager {

	/**
	 * Volatile, so the instance set at startup is seen by all threads; null until
	 * setDefaultInstance is called.
	 */
	private static volatile CashManager defaultInstance;

	public static CashManager getDefaultInstance() {
		return defaultInstance;
	}

	public static void setDefaultInstance(CashManager instance) {
		defaultInstance = instance;
	}

	/** Подключает устройство приёма наличных */
	public abstract void addCashDevice(ManagedCashAcceptor acceptor);

	/**
	 * Включает приём наличных.
	 *
	 * @param parent              кошелёк, который продолжается (null - новый)
	 * @param max                 максимальная сумма кошелька
	 * @param cashUnits           разрешённые купюры (null - все)
	 * @param coinUnits           разрешённые монеты (null - все)
	 * @param observer            наблюдатель кошелька
	 * @param deviceMask          маска включаемых устройств (0 - устройства не включаются)
	 * @param fraudRejectKol      число отказов, после которого срабатывает контроль мошенничества
	 * @param fraudMinNominalNote минимальный номинал купюры для контроля мошенничества
	 * @param fraudTimeout        время блокировки
	 * @param fraudNoNeedMin      не проверять минимальный номинал
	 * @param l                   слушатель мошенничества
	 * @param need                не принимать больше купюр
	 * @param minNominal          минимальный номинал первой купюры
	 */
	public abstract void enable(Keeper parent, Sum max, Set<CashUnit> cashUnits, Set<CashUnit> coinUnits,
			KeeperObserver observer, int deviceMask, Integer fraudRejectKol, Integer fraudMinNominalNote,
			Integer fraudTimeout, Boolean fraudNoNeedMin, FraudListener l, boolean need, Sum minNominal);

	public abstract void enable(Keeper parent, Sum max, Set<CashUnit> cashUnits, Set<CashUnit> coinUnits,
			KeeperObserver observer, int deviceMask, boolean need);

	/**
	 * Выключает приём наличных.
	 *
	 * @return кошелёк сессии
	 */
	public abstract Keeper disable();

	/** @return текущий кошелёк */
	public abstract Keeper current();

	public abstract void setNotTakeBills(boolean need);

	public abstract void addFraudListener(FraudListener l);

	public abstract int getFraudOfflineErrorCount();

	public abstract void updateFirmware(File updateFolder, String model, UpdateFirmwareListener l);
}

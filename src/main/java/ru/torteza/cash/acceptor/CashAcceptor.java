package ru.torteza.cash.acceptor;

import java.io.File;
import java.util.Set;

import ru.torteza.cash.Sum;
import ru.torteza.cash.manager.observer.UpdateFirmwareListener;
import ru.torteza.cash.unit.CashUnit;

/**
 * Устройство приёма наличных глазами менеджера наличности.
 */
public interface CashAcceptor {

	/** Включает приём разрешённых купюр и монет (null - все) */
	void enable(Set<CashUnit> cashUnits, Set<CashUnit> coinUnits);

	/**
	 * A bill may still be reported within getExtraTimeout milliseconds after this call.
	 */
	void disable();

	/** Сумма, которую ещё можно принять (null - без ограничения) */
	void setMaxSum(Sum sum);

	/** @return сколько миллисекунд после выключения устройство ещё может сообщить о купюре */
	int getExtraTimeout();

	void updateFirmware(File updateFolder, String model, UpdateFirmwareListener l);
}

package ru.torteza.cash.acceptor;

import ru.torteza.cash.manager.SessionCashStorage;

/**
 * Устройство приёма наличных, которым управляет менеджер наличности: принятые деньги оно отдаёт в
 * хранилище сессии.
 */
public abstract class ManagedCashAcceptor implements CashAcceptor {

	/**
	 * Volatile, so a storage set from one thread is seen by others; null until set.
	 */
	protected volatile SessionCashStorage cashStorage;

	public void setCashStorage(SessionCashStorage cashStorage) {
		this.cashStorage = cashStorage;
	}

	public SessionCashStorage getCashStorage() {
		return cashStorage;
	}

	@Override
	public int getExtraTimeout() {
		return 0;
	}
}

package ru.torteza.pos;

import ru.torteza.hdw.DeviceId;
import ru.torteza.hdw.handling.DeviceInfoListener;
import ru.torteza.hdw.handling.DeviceState;
import ru.torteza.hdw.handling.DeviceStateListener;

/**
 * Pos-терминал оплаты картами.
 */
public interface TortezaPos {

	/**
	 * Only one payment job runs at a time. getBreakOperationModule may return null, so its result
	 * needs a null check before use.
	 */
	DeviceId getDeviceId();

	/** Терминал сообщает события операции (PosEventListener) */
	boolean isEventsSupported();

	/** Ставит задание оплаты; одновременно выполняется одно задание */
	void addPaymentJob(CashlessOperation operation) throws TortezaPosException;

	/** Прерывание операции, null - не поддерживается */
	BreakOperationModule getBreakOperationModule();

	BusinessDayModule getBusinessDayModule();

	void addDeviceInfoListener(DeviceInfoListener listener);

	/**
	 * Without a listener, the latest state is still available from getLastState.
	 */
	void addStateListener(DeviceStateListener listener);

	/** Последнее известное состояние терминала */
	DeviceState getLastState();

	/** Терминал на связи и может принять оплату */
	boolean isOperable();
}

package ru.torteza.srv.api.fiscalinfo;

/**
 * Вид фискального устройства автомата.
 */
public enum FiscalType {
	/**
	 * Constants travel by name in Java serialization, so keep the names stable.
	 */
	FISCAL_SERVER, ONLINE, OFFLINE, MISSING
}

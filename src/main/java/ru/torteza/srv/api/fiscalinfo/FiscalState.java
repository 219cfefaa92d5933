package ru.torteza.srv.api.fiscalinfo;

/**
 * Состояние фискального устройства.
 */
public enum FiscalState {
	/**
	 * Serialized by constant name, so renaming a constant breaks compatibility.
	 */
	OK, WARNING, ERROR
}

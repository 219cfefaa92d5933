package ru.torteza.pos;

/**
 * Прерывание текущей операции pos-терминала.
 */
public interface BreakOperationModule {

	/**
	 * Terminals without this support return null from getBreakOperationModule.
	 */
	void breakOperation();
}

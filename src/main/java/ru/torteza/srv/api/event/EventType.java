package ru.torteza.srv.api.event;

/**
 * Типы событий, отправляемых на сервер.
 */
public enum EventType {
	/**
	 * Enum constants serialize by name, so renaming a constant breaks exchange with the other
	 * side.
	 */
	Start, SoftwareFault, Warning, Update, UpdateFault, NumberFault, ServiceMenuLogin, KkmEvent, ReferenceEvent,
	MoneyCollection, VoidMoneyCollection, RemoteCollection, RemoteCollectionProcessed, Jamm, CalibrationFault,
	PromoterControl, SearchService, SknoBlocked, SknoConnectionLost, SknoConnectionRestored
}

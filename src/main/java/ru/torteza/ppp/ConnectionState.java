package ru.torteza.ppp;

/**
 * Состояния ppp-соединения, которые возвращает {@link ConnectionManager#getConnectionState(String)}.
 */
public final class ConnectionState {

	/** Состояние получить не удалось, см. {@link ConnectionManager#getLastError()} */
	public static final int ERROR = -1;
	/** Соединение не установлено */
	public static final int OK_DISCONNECTED = 0;
	/** Соединение установлено */
	public static final int OK_CONNECTED = 1;

	/**
	 * Holds constants only and is never instantiated.
	 */
	private ConnectionState() {
	}
}

package ru.torteza.srv.connector;

import ru.torteza.app.state.TerminalState;

/**
 * Источник текущего состояния автомата, которое коннектор сообщает серверу при проверке связи.
 */
public interface AppStateWatcher {

	/**
	 * HttpConnector sends the result with each ping; a RuntimeException here is logged and the
	 * ping goes on without a state.
	 */
	TerminalState getTerminalState();
}

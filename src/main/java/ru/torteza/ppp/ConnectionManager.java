package ru.torteza.ppp;

/**
 * Управление ppp-соединениями (dial-up через модем) средствами системы.
 */
public interface ConnectionManager {

	/** @return имена настроенных соединений */
	String[] getConnectionsList();

	/** @return имена установленных соединений (в Linux - поднятые интерфейсы ppp) */
	String[] getActiveConnectionsList();

	/**
	 * @param name имя соединения
	 * @return одно из значений {@link ConnectionState}
	 */
	int getConnectionState(String name);

	/** Устанавливает соединение */
	OperationResult connect(String name);

	/** Разрывает все соединения */
	OperationResult disconnectAll();

	/** @return результат последней неуспешной операции или null */
	OperationResult getLastError();
}

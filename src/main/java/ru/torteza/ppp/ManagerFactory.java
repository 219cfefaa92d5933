package ru.torteza.ppp;

/**
 * Создает менеджер ppp-соединений для текущей системы; менеджер один на приложение, другие
 * потоки синхронизируются на нем.
 */
public class ManagerFactory {

	/**
	 * Created when the class loads, so every caller gets the same manager without locking.
	 */
	private static final ManagerFactory instance = new ManagerFactory();

	private final ConnectionManager manager = new SystemConnectionManager();

	private ManagerFactory() {
	}

	public static ManagerFactory getInstance() {
		return instance;
	}

	public ConnectionManager getManager() {
		return manager;
	}
}

package ru.torteza.gui.useraction;

/**
 * Время последнего действия пользователя (нажатие на экран, клавиша, внесение денег).
 */
public final class UserAction {

	private static final UserAction instance = new UserAction();

	private volatile long lastAction = System.currentTimeMillis();

	private UserAction() {
	}

	public static UserAction getInstance() {
		return instance;
	}

	/**
	 * Отметить действие пользователя сейчас.
	 */
	public void update() {
		lastAction = System.currentTimeMillis();
	}

	/**
	 * Прошло ли с последнего действия не меньше seconds секунд.
	 */
	public boolean isElapsed(int seconds) {
		// 1000L keeps the product in long; int would overflow above about 2.1 million seconds.
		return System.currentTimeMillis() - lastAction >= seconds * 1000L;
	}

	/**
	 * Секунд с последнего действия.
	 */
	public long getTimeout() {
		// Whole seconds, truncated: 2999 ms gives 2.
		return (System.currentTimeMillis() - lastAction) / 1000;
	}
}

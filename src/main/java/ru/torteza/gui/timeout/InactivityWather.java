package ru.torteza.gui.timeout;

import org.apache.log4j.Logger;

import ru.torteza.gui.useraction.UserAction;

/**
 * Наблюдатель бездействия: при смене модуля запоминает его таймаут и отсчитывает бездействие
 * заново, чтобы новый модуль получил свое время полностью.
 */
public final class InactivityWather implements InactivityTimeoutListener {

	private static final Logger log = Logger.getLogger("gui");
	private static final InactivityWather instance = new InactivityWather();

	/**
	 * 0 until the first onChange.
	 */
	private volatile int timeout;

	private InactivityWather() {
	}

	public static InactivityWather getInstance() {
		return instance;
	}

	@Override
	public void onChange(int timeout) {
		log.debug("Inactivity timeout: " + timeout);
		this.timeout = timeout;
		// Counts the module switch as user activity, so the new timeout starts counting from zero.
		UserAction.getInstance().update();
	}

	/**
	 * Таймаут бездействия текущего модуля, секунд.
	 */
	public int getTimeout() {
		return timeout;
	}
}

package ru.torteza.app;

import org.apache.log4j.Logger;

/**
 * Уведомитель о проблемах программы. Статические методы передают уведомление уведомителю по
 * умолчанию ({@link #setDefaultNotifier(ProblemNotifier)}); пока он не задан, проблема только
 * пишется в журнал.
 */
public abstract class ProblemNotifier {

	private static final Logger log = Logger.getLogger(ProblemNotifier.class);

	/**
	 * volatile, so a notifier set on one thread is seen by the others without locking.
	 */
	private static volatile ProblemNotifier defaultNotifier;

	public static void setDefaultNotifier(ProblemNotifier notifier) {
		defaultNotifier = notifier;
	}

	public static ProblemNotifier getDefaultNotifier() {
		return defaultNotifier;
	}

	/**
	 * Ошибка, о которой надо сообщить пользователю и серверу.
	 */
	public static void notifyError(Exception ex) {
		// Read once into a local, so a concurrent setDefaultNotifier(null) between the check and
		// the call cannot cause a NullPointerException.
		ProblemNotifier n = defaultNotifier;
		if (n != null) {
			n.onError(ex);
		} else {
			log.error("Error: " + ex, ex);
		}
	}

	/**
	 * Проблема, о которой сообщается серверу при каждом вызове.
	 */
	public static void notifyProblem(String message) {
		ProblemNotifier n = defaultNotifier;
		if (n != null) {
			n.onProblem(message);
		} else {
			log.warn("Problem: " + message);
		}
	}

	/**
	 * Проблема, о которой сообщается один раз.
	 */
	public static void notifyProblemOnce(String message) {
		ProblemNotifier n = defaultNotifier;
		if (n != null) {
			n.onProblemOnce(message);
		} else {
			// Without a notifier nothing enforces "once": every call is logged.
			log.warn("Problem: " + message);
		}
	}

	/**
	 * Сбой, после которого программу надо перезапустить.
	 */
	public static void requestRestart(String cause) {
		ProblemNotifier n = defaultNotifier;
		if (n != null) {
			n.onRequestRestart(cause);
		} else {
			log.error("Restart requested: " + cause);
		}
	}

	public abstract void onError(Exception ex);

	public abstract void onProblem(String message);

	public abstract void onProblemOnce(String message);

	public abstract void onRequestRestart(String cause);
}

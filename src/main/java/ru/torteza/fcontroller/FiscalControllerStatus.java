package ru.torteza.fcontroller;

/**
 * Состояние фискального контроллера (СКНО): связь с сервером, блокировка, очередь
 * непереданных данных.
 */
public class FiscalControllerStatus {

	private final boolean online;
	private final boolean operable;
	private final int queueSize;

	/**
	 * @param online есть связь с фискальным сервером
	 * @param operable контроллер не заблокирован, прием наличных разрешен
	 * @param queueSize число непереданных записей
	 */
	public FiscalControllerStatus(boolean online, boolean operable, int queueSize) {
		this.online = online;
		this.operable = operable;
		this.queueSize = queueSize;
	}

	public boolean isOnline() {
		return online;
	}

	public boolean isOperable() {
		return operable;
	}

	public int getQueueSize() {
		return queueSize;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof FiscalControllerStatus)) {
			return false;
		}
		FiscalControllerStatus s = (FiscalControllerStatus) obj;
		// Equal only when all three fields match.
		return online == s.online && operable == s.operable && queueSize == s.queueSize;
	}

	@Override
	public int hashCode() {
		// Consistent with equals: online 1, operable 2, queue times 4; online, not operable, queue
		// 3 gives 1 + 0 + 12 = 13.
		return (online ? 1 : 0) + (operable ? 2 : 0) + 4 * queueSize;
	}

	@Override
	public String toString() {
		return "FiscalControllerStatus[online=" + online + ", operable=" + operable + ", queue=" + queueSize + "]";
	}
}

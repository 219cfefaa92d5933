package ru.torteza.srv.queue;

/**
 * Состояние очереди отправки: возраст самого старого платежа в минутах, число платежей, ошибка
 * диска и удалённая блокировка.
 */
public class QueueStatus {

	/**
	 * Units differ from QueueData.getAge, which returns milliseconds.
	 */
	private final long timeout;
	private final int size;
	private final boolean diskError;
	private final boolean remoteLock;

	/**
	 * Immutable snapshot: later queue changes are not reflected.
	 */
	public QueueStatus(long timeout, int size, boolean diskError, boolean remoteLock) {
		this.timeout = timeout;
		this.size = size;
		this.diskError = diskError;
		this.remoteLock = remoteLock;
	}

	public long getTimeout() {
		return timeout;
	}

	public int getSize() {
		return size;
	}

	public boolean isDiskError() {
		return diskError;
	}

	public boolean isRemoteLock() {
		return remoteLock;
	}

	@Override
	public String toString() {
		return "QueueStatus[timeout=" + timeout + ", size=" + size + ", diskError=" + diskError + ", remoteLock=" + remoteLock + "]";
	}
}

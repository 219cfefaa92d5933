package ru.torteza.storage.cash;

/**
 * Физическое состояние кассеты, которое сообщает устройство.
 */
public class PhysicalBox {

	/**
	 * Volatile so reads see the latest write without a lock. Defaults mean a new box counts as
	 * operable. This class is not Serializable, which is why Box keeps it transient.
	 */
	private volatile boolean present = true;
	private volatile boolean failed;

	/** @return кассета на месте и исправна */
	public boolean isOperable() {
		return present && !failed;
	}

	public boolean isPresent() {
		return present;
	}

	public void setPresent(boolean present) {
		this.present = present;
	}

	public boolean isFailed() {
		return failed;
	}

	public void setFailed(boolean failed) {
		this.failed = failed;
	}
}

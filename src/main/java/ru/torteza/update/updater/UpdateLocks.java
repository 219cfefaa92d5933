package ru.torteza.update.updater;

/**
 * Блокировки загрузчиков: обновление ПО важнее обновления БДПН, оба важнее баннеров.
 */
public class UpdateLocks {

	private static final UpdateLocks instance = new UpdateLocks();

	/**
	 * volatile, because the updater thread sets the flags and other loaders read them without
	 * locking.
	 */
	private volatile boolean softwareLocked;
	private volatile boolean bdpnLocked;

	private UpdateLocks() {
	}

	/**
	 * A single instance, created when the class loads.
	 */
	public static UpdateLocks getInstance() {
		return instance;
	}

	/** @return идет обновление ПО */
	public boolean isSoftwareLocked() {
		return softwareLocked;
	}

	public void setSoftwareLocked(boolean softwareLocked) {
		this.softwareLocked = softwareLocked;
	}

	/** @return идет обновление БДПН */
	public boolean isBdpnLocked() {
		return bdpnLocked;
	}

	public void setBdpnLocked(boolean bdpnLocked) {
		this.bdpnLocked = bdpnLocked;
	}
}

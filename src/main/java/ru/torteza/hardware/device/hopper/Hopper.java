package ru.torteza.hardware.device.hopper;

/**
 * Хоппер; хранит хоппер терминала по умолчанию.
 */
public abstract class Hopper implements IHopper {

	/**
	 * Volatile so that every thread sees the hopper set at startup; null means the terminal has
	 * none.
	 */
	private static volatile IHopper defaultHopper;

	/** @return хоппер терминала или null, если его нет */
	public static IHopper getDefaultHopper() {
		return defaultHopper;
	}

	public static void setDefaultHopper(IHopper hopper) {
		defaultHopper = hopper;
	}
}

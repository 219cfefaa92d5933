package ru.torteza.hdw.dev.crd;

/**
 * Параметры драйвера картридера.
 */
public class CardReaderOptions {

	/** выдавать карту при освобождении устройства */
	private boolean ejectOnRelease = true;

	/**
	 * True by default.
	 */
	public boolean isEjectOnRelease() {
		return ejectOnRelease;
	}

	public void setEjectOnRelease(boolean ejectOnRelease) {
		this.ejectOnRelease = ejectOnRelease;
	}
}

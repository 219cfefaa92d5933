package ru.torteza.gui.screen.popup.lock;

/**
 * Нажатие на область экрана блокировки.
 */
public class LockScreenClick {

	/**
	 * Stored as given: 0 means no area, and values are not range-checked.
	 */
	private final int areaId;

	/**
	 * @param areaId номер области (1-9, слева направо и сверху вниз; 0 - нет нажатия)
	 */
	public LockScreenClick(int areaId) {
		this.areaId = areaId;
	}

	public int getAreaId() {
		return areaId;
	}
}

package ru.torteza.gui.screen.popup.lock;

/**
 * Слушатель нажатий на экран блокировки.
 */
public interface LockScreenListener {

	/**
	 * Called once per click; an area number of 0 means no area was hit.
	 */
	void onAreaClick(LockScreenClick click);
}

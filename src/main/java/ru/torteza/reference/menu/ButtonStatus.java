package ru.torteza.reference.menu;

/**
 * Состояние кнопки меню, присылаемое сервером.
 */
public enum ButtonStatus {
	/** обычная кнопка */
	Normal,
	/** кнопка заблокирована */
	Blocked,
	/** кнопка скрыта */
	Hidden,
	/** услуга открывается сразу после показа меню */
	DefaultService
}

package ru.torteza.gui;

/**
 * Вариант отрисовки графики (атрибут rendering элемента gui конфигурации).
 */
public enum Rendering {
	/** сглаживание и качественная интерполяция */
	Quality,
	/** без сглаживания */
	Speed
}

package ru.torteza.reference.bwlist;

/**
 * Вид списка номеров.
 */
public enum PersonalNumberType {
	/** белый список: персональная комиссия */
	White,
	/** чёрный список: нежелательный клиент */
	Black
}

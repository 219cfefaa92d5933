package ru.torteza.srv.api.verify;

/**
 * Вид элемента ответа проверки: In и InOut - значения для подтверждения пользователем, Out - только для показа.
 */
public enum ArgumentType {
	/**
	 * Renaming a constant changes its Java-serialized form and the text VerifyDataItem.toString
	 * prints.
	 */
	In, InOut, Out
}

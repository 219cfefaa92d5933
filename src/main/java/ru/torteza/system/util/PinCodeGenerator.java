package ru.torteza.system.util;

import java.security.SecureRandom;

/**
 * Генератор пин-кодов для получения сдачи (карта возврата сдачи).
 */
public class PinCodeGenerator {

	/** Число цифр пин-кода. */
	public static final int LENGTH = 8;

	private static final SecureRandom random = new SecureRandom();

	private PinCodeGenerator() {
	}

	/**
	 * @return новый пин-код из {@link #LENGTH} цифр
	 */
	public static String generate() {
		// Each digit is drawn separately, so leading zeros occur and the code must stay a string.
		StringBuilder sb = new StringBuilder(LENGTH);
		synchronized (random) {
			for (int i = 0; i < LENGTH; i++) {
				// nextInt(10) gives 0-9, mapped to the characters '0'-'9'.
				sb.append((char) ('0' + random.nextInt(10)));
			}
		}
		return sb.toString();
	}
}

package ru.torteza.module.input.mobile;

import ru.torteza.input.model.field.text.Filter;

/**
 * Rejects 8 and 7 at the first position so a trunk or country prefix cannot be typed.
 */
public class MobileFilter implements Filter {
	
	/**
	 * Первый символ не может быть 8 или 7, остальные - только цифры.
	 * 
	 * {@inheritDoc}
	 */
	public boolean isAllowed(char ch, int pos) {
		if (pos == 0) {
			return ch != '8' && ch != '7';
		} else {
			return Character.isDigit(ch);
		}
	}

}

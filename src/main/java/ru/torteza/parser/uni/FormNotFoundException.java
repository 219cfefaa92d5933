package ru.torteza.parser.uni;

import ru.torteza.parser.ParseException;

/**
 * Форма услуги не найдена или не разобрана.
 */
public class FormNotFoundException extends ParseException {

	private static final long serialVersionUID = 1L;

	/**
	 * This extends ParseException, so callers that catch ParseException also get missing or
	 * unparsable forms.
	 */
	public FormNotFoundException(String message) {
		super(message);
	}

	public FormNotFoundException(String message, Throwable cause) {
		super(message, cause);
	}
}

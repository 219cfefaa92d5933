package ru.torteza.input.model.field.text;

import java.util.List;
import java.util.regex.Pattern;

/**
 * Accepts a value in which one of the rules is found (rules anchored with '^' are matched from
 * the start only; the rest of the value is free). The list is kept as given, so rules added to it
 * later count too. The message is shown when the value is refused.
 */
public class RegexValidator implements Validator {

	private final List<String> rules;
	private final String message;

	public RegexValidator(List<String> rules, String message) {
		this.rules = rules;
		this.message = message;
	}

	public List<String> getRules() {
		return rules;
	}

	public String getMessage() {
		return message;
	}

	@Override
	public boolean isValid(String value) {
		// With no rules every value, null included, is accepted.
		if (rules == null || rules.isEmpty()) {
			return true;
		}
		// A null value is checked as empty text, so a rule that matches empty text accepts it.
		String v = value == null ? "" : value;
		for (String rule : rules) {
			// find() looks anywhere in the value; a rule holds the whole value only when anchored
			// with both '^' and '$'.
			if (Pattern.compile(rule).matcher(v).find()) {
				return true;
			}
		}
		return false;
	}
}

package ru.torteza.module.reinit.redirect;

import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Rule that removes from the parameters every entry whose key matches the regex in full. A
 * missing or empty regex removes nothing.
 */
public class Clear implements Rule {

	private String regex;

	public String getRegex() {
		return regex;
	}

	public void setRegex(String regex) {
		this.regex = regex;
	}

	@Override
	public void execute(Map<String, Object> params) {
		if (regex == null || regex.isEmpty()) {
			return;
		}
		// Compiled on each call, so a changed regex applies at once; an invalid one throws
		// PatternSyntaxException here.
		Pattern p = Pattern.compile(regex);
		for (Iterator<String> it = params.keySet().iterator(); it.hasNext();) {
			String key = it.next();
			// matches() needs the whole key: "sum.*" removes "sum1", while "sum" alone does not.
			// Null keys are kept.
			if (key != null && p.matcher(key).matches()) {
				// Removing through the iterator avoids ConcurrentModificationException; the map
				// must support removal.
				it.remove();
			}
		}
	}

	@Override
	public String toString() {
		return "Clear{" + "regex=" + regex + '}';
	}
}

package ru.torteza.cards.v2.module;

import java.util.Map;

/**
 * Answer to {@link UserInterfaceEventListener#onInputForm}.
 */
public interface InputFormListener {
	/**
	 * Field values by key, as filled in on the form.
	 */
	void onData(Map<String, String> data);

	void onCancel();

	void onBack();
}

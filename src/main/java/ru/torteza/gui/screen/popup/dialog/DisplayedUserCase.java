package ru.torteza.gui.screen.popup.dialog;

/**
 * Кнопка диалога: выбор пользователя и надпись на кнопке.
 */
public class DisplayedUserCase {

	private final UserCase userCase;
	private final String text;

	public DisplayedUserCase(UserCase userCase, String text) {
		this.userCase = userCase;
		this.text = text;
	}

	public UserCase getUserCase() {
		return userCase;
	}

	public String getText() {
		return text;
	}

	@Override
	public String toString() {
		// Format is case, colon, text; for example "Cancel:Закрыть". A null text prints as "null".
		return userCase + ":" + text;
	}
}

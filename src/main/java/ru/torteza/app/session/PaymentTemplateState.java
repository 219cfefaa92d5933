package ru.torteza.app.session;

import java.io.Serializable;

/**
 * Состояние работы с шаблоном платежа в текущей сессии: если платеж начат из списка шаблонов,
 * ввод данных пропускается.
 */
public class PaymentTemplateState implements Serializable {

	private static final long serialVersionUID = 1L;

	private boolean skipInput;

	/** Сброс состояния перед началом ввода */
	public void reset() {
		skipInput = false;
	}

	public boolean isSkipInput() {
		return skipInput;
	}

	public void setSkipInput(boolean skipInput) {
		this.skipInput = skipInput;
	}
}

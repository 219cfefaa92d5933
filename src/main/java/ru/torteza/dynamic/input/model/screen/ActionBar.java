package ru.torteza.dynamic.input.model.screen;

/**
 * Which ways out a dynamic screen has: to the next screen, back, or to the payment (which ends the
 * session).
 */
public class ActionBar {

	private final boolean next;
	private final boolean prev;
	private final boolean pay;

	public ActionBar(boolean next, boolean prev, boolean pay) {
		this.next = next;
		this.prev = prev;
		this.pay = pay;
	}

	public boolean hasNext() {
		return next;
	}

	public boolean hasPrev() {
		return prev;
	}

	public boolean hasPay() {
		return pay;
	}
}

package ru.torteza.dynamic.input.model.screen;

/**
 * Which ways out a dynamic screen has: to the next screen, back, or to the payment (which ends the
 * session).
 */
public class ActionBar {

	private final boolean next;
	private final boolean prev;
	private final boolean pay;

	/**
	 * The flags are kept as given. A bar built with only pay still reports hasNext true and is
	 * serialized with next true.
	 */
	public ActionBar(boolean next, boolean prev, boolean pay) {
		this.next = next;
		this.prev = prev;
		this.pay = pay;
	}

	/** A screen marked pay-only goes on by Next too: the module ends the session with the payment then */
	public boolean hasNext() {
		return next || pay;
	}

	public boolean hasPrev() {
		return prev;
	}

	public boolean hasPay() {
		return pay;
	}
}

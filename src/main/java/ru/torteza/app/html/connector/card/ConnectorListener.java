/*
 * Callbacks for card payment: run or cancel a payment, handle a cancel code, and revert a menu
 * item.
 */
package ru.torteza.app.html.connector.card;

public interface ConnectorListener {
	public int processCardPayment(boolean cancel);
	public int onCancel(int code);
	public void menuItemRevert();
}

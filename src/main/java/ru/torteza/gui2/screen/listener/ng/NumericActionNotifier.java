package ru.torteza.gui2.screen.listener.ng;

/**
 * Состояние флажка на экране ввода номера (1 - отмечен, 0 - нет), общее для экранов.
 */
public final class NumericActionNotifier {

	/**
	 * One static value shared by all screens. It starts at 0, and any int is accepted.
	 */
	private static volatile int valueCheckBox;

	private NumericActionNotifier() {
	}

	public static int getValueCheckBox() {
		return valueCheckBox;
	}

	public static void setValueCheckBox(int value) {
		valueCheckBox = value;
	}
}

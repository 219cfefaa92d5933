package ru.torteza.hardware.device.present;

/**
 * Настройки выдачи подарков: стоимость одного подарка в копейках (атрибут cost элемента present-module).
 */
public class DispenserOptions {

	/**
	 * Cost of one present in kopecks. getPresentCost multiplies it by the count.
	 */
	private final int cost;

	public DispenserOptions(int cost) {
		this.cost = cost;
	}

	public int getCost() {
		return cost;
	}
}

package ru.torteza.hardware.device.present;

/**
 * Состояние устройства выдачи подарков и его код для сервера.
 */
public enum Status {
	Ok(0),
	Empty(1),
	Error(2),
	Offline(3);

	/**
	 * This code is what the server receives, not the ordinal.
	 */
	private final int state;

	Status(int state) {
		this.state = state;
	}

	public int getState() {
		return state;
	}
}

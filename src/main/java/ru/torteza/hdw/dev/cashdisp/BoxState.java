package ru.torteza.hdw.dev.cashdisp;

/**
 * Состояние кассеты диспенсера и его код для сервера.
 */
public enum BoxState {
	Ok(0),
	Low(1),
	Empty(2),
	Missing(3),
	Failure(4);

	/**
	 * The value is the code sent to the server. Keep the 0..4 codes fixed when constants are added
	 * or reordered.
	 */
	private final short state;

	BoxState(int state) {
		this.state = (short) state;
	}

	public short getState() {
		return state;
	}
}

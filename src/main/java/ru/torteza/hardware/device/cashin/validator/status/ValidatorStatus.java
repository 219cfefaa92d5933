package ru.torteza.hardware.device.cashin.validator.status;

/**
 * Состояние купюро- или монетоприёмника и его код для сервера.
 */
public enum ValidatorStatus {

	/**
	 * The code is what the server gets; the flag decides whether Validator.escrow returns bills in
	 * this state.
	 */
	Ok(0, false),
	Init(1, false),
	Disabled(2, false),
	StackOut(3, true),
	StackFull(4, true),
	JammInHead(5, true),
	JammInStack(6, true),
	Servicing(7, true),
	ConnectionError(8, true),
	AlignMotorError(9, true),
	CapacitanceCanalError(10, true),
	MagneticCanalError(11, true),
	OpticCanalError(12, true),
	StackMotorError(13, true),
	TransportMotorError(14, true);

	private final int code;
	private final boolean error;

	ValidatorStatus(int code, boolean error) {
		this.code = code;
		this.error = error;
	}

	public int getCode() {
		return code;
	}

	/** @return true, если в этом состоянии устройство не может принимать деньги */
	public boolean isError() {
		return error;
	}

	/** @return состояние с кодом code или null */
	public static ValidatorStatus getByCode(int code) {
		for (ValidatorStatus s : values()) {
			if (s.code == code) {
				return s;
			}
		}
		return null;
	}
}

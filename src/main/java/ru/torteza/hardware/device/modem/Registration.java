package ru.torteza.hardware.device.modem;

/**
 * Регистрация модема в сети (ответ AT+CREG): состояние (1 - домашняя сеть, 5 - роуминг),
 * код зоны и идентификатор соты.
 */
public class Registration {

	private final int state;
	/**
	 * Area code and cell id are stored as given. Neither is checked, so either can be null.
	 */
	private final String lac;
	private final String cid;

	public Registration(int state, String lac, String cid) {
		this.state = state;
		this.lac = lac;
		this.cid = cid;
	}

	public int getState() {
		return state;
	}

	public String getLac() {
		return lac;
	}

	public String getCid() {
		return cid;
	}

	@Override
	public String toString() {
		return "Registration[state=" + state + ", lac=" + lac + ", cid=" + cid + "]";
	}
}

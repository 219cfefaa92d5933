package ru.torteza.hdw;

/**
 * Идентификатор устройства: тип (драйвер) и номер экземпляра.
 */
public class DeviceId {

	private final String type;
	private final int number;

	public DeviceId(String type, int number) {
		this.type = type;
		this.number = number;
	}

	public String getType() {
		return type;
	}

	public int getNumber() {
		return number;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof DeviceId)) {
			return false;
		}
		DeviceId d = (DeviceId) obj;
		// Two ids with null types are equal to each other. This keeps equals in line with
		// hashCode.
		return number == d.number && (type == null ? d.type == null : type.equals(d.type));
	}

	@Override
	public int hashCode() {
		return 31 * (type == null ? 0 : type.hashCode()) + number;
	}

	@Override
	public String toString() {
		// For example, type "pcsc" and number 1 give "pcsc#1".
		return type + "#" + number;
	}
}

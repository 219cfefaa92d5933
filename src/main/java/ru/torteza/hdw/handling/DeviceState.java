package ru.torteza.hdw.handling;

/**
 * Состояние устройства: код класса, код состояния (0 - в порядке) и флаги предупреждений.
 */
public class DeviceState {

	/**
	 * All fields are final, so an instance can be shared and compared to skip repeated states.
	 */
	private final short deviceClass;
	private final int state;
	private final int flags;

	public DeviceState(short deviceClass, int state, int flags) {
		this.deviceClass = deviceClass;
		this.state = state;
		this.flags = flags;
	}

	public short getDeviceClass() {
		return deviceClass;
	}

	public int getState() {
		return state;
	}

	public int getFlags() {
		return flags;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof DeviceState)) {
			return false;
		}
		DeviceState s = (DeviceState) obj;
		return deviceClass == s.deviceClass && state == s.state && flags == s.flags;
	}

	@Override
	public int hashCode() {
		// Uses the same three fields as equals.
		return (deviceClass * 31 + state) * 31 + flags;
	}

	@Override
	public String toString() {
		return "DeviceState[class=" + deviceClass + ", state=" + state + ", flags=" + flags + "]";
	}
}

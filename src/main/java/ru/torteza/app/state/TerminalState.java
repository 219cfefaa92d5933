package ru.torteza.app.state;

import java.io.Serializable;

/**
 * Состояние терминала: код ошибки (0 - исправен, иначе причина блокировки) и маска
 * предупреждений (биты неисправностей, при которых терминал работает).
 */
public class TerminalState implements Serializable {

	private static final long serialVersionUID = 1L;

	private final int errorCode;

	private final int warningMask;

	public TerminalState(int errorCode, int warningMask) {
		this.errorCode = errorCode;
		this.warningMask = warningMask;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public int getWarningMask() {
		return warningMask;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof TerminalState)) {
			return false;
		}
		TerminalState other = (TerminalState) obj;
		return errorCode == other.errorCode && warningMask == other.warningMask;
	}

	@Override
	public int hashCode() {
		return 31 * errorCode + warningMask;
	}

	@Override
	public String toString() {
		return "TerminalState{errorCode=" + errorCode + ", warningMask=0x" + Integer.toHexString(warningMask) + "}";
	}
}

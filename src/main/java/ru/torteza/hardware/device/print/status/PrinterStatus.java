package ru.torteza.hardware.device.print.status;

import java.io.Serializable;

/**
 * Состояние печатающего устройства: связь, бумага, ошибка.
 */
public class PrinterStatus implements Serializable {

	private static final long serialVersionUID = 1L;

	private boolean online;
	private boolean paperEnd;
	private boolean paperNearEnd;
	private boolean error;
	private String message;

	/**
	 * Starts with all flags false and no message, so isWork returns false until online is set.
	 */
	public PrinterStatus() {
	}

	public PrinterStatus(boolean online, boolean paperEnd, boolean paperNearEnd, boolean error, String message) {
		this.online = online;
		this.paperEnd = paperEnd;
		this.paperNearEnd = paperNearEnd;
		this.error = error;
		this.message = message;
	}

	public PrinterStatus(PrinterStatus status) {
		// status must not be null, and the copy shares the message string.
		this(status.online, status.paperEnd, status.paperNearEnd, status.error, status.message);
	}

	/**
	 * Принтер готов печатать: на связи, есть бумага, нет ошибки.
	 * Близкий конец бумаги работе не мешает.
	 */
	public boolean isWork() {
		return online && !paperEnd && !error;
	}

	public boolean isOnline() {
		return online;
	}

	public void setOnline(boolean online) {
		this.online = online;
	}

	public boolean isPaperEnd() {
		return paperEnd;
	}

	public void setPaperEnd(boolean paperEnd) {
		this.paperEnd = paperEnd;
	}

	public boolean isPaperNearEnd() {
		return paperNearEnd;
	}

	public void setPaperNearEnd(boolean paperNearEnd) {
		this.paperNearEnd = paperNearEnd;
	}

	public boolean isError() {
		return error;
	}

	public void setError(boolean error) {
		this.error = error;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof PrinterStatus)) {
			return false;
		}
		PrinterStatus s = (PrinterStatus) obj;
		// Every field takes part, message included, so two statuses that differ only in message
		// are not equal.
		return online == s.online && paperEnd == s.paperEnd && paperNearEnd == s.paperNearEnd && error == s.error
				&& (message == null ? s.message == null : message.equals(s.message));
	}

	@Override
	public int hashCode() {
		// The four flags fill bits 0 to 3. Online with error gives 1 | 8 = 9, then 31 * 9 plus the
		// message hash, which agrees with equals.
		int h = (online ? 1 : 0) | (paperEnd ? 2 : 0) | (paperNearEnd ? 4 : 0) | (error ? 8 : 0);
		return 31 * h + (message == null ? 0 : message.hashCode());
	}

	@Override
	public String toString() {
		return "PrinterStatus[online=" + online + ", paperEnd=" + paperEnd + ", paperNearEnd=" + paperNearEnd
				+ ", error=" + error + (message == null ? "" : ", message=" + message) + "]";
	}
}

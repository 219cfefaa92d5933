package coffee.machine.model;

import coffee.machine.model.code.CMM;

/**
 * Stand-in for the coffee machine library (coffee.machine.*, not served by any registry here):
 * status of the coffee machine: mode ({@link CMM}), status code (0 - ready,
 * {@link #STATUS_ERROR} - fault) and the fault code.
 */
public class StatusCM {

	/** Status code of a machine fault */
	public static final int STATUS_ERROR = 1001;

	private final int mode;
	private final int status;
	private final int statusError;

	public StatusCM(int mode, int status, int statusError) {
		this.mode = mode;
		this.status = status;
		this.statusError = statusError;
	}

	public int getMode() {
		return mode;
	}

	public int getStatus() {
		return status;
	}

	public int getStatusError() {
		return statusError;
	}

	@Override
	public String toString() {
		return "StatusCM{mode=" + CMM.getString(mode) + ", status=" + status + ", statusError=" + statusError + "}";
	}
}

package snack.machine.model;

/**
 * Stand-in for the snack machine library (snack.machine.*, not served by any registry here):
 * status of the snack machine: mode (2 - sale) and fault code (0 - none).
 */
public class StatusSM {

	private final int mode;
	private final int statusError;

	public StatusSM(int mode, int statusError) {
		this.mode = mode;
		this.statusError = statusError;
	}

	public int getMode() {
		return mode;
	}

	public int getStatusError() {
		return statusError;
	}

	@Override
	public String toString() {
		return "StatusSM{mode=" + mode + ", statusError=" + statusError + "}";
	}
}

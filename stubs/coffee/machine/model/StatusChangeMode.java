package coffee.machine.model;

/**
 * Stand-in for the coffee machine library (coffee.machine.*, not served by any registry here):
 * answer of the coffee machine to a mode change: success, the mode it is in now and its status
 * code.
 */
public class StatusChangeMode {

	private final boolean success;
	private final int mode;
	private final int status;

	public StatusChangeMode(boolean success, int mode, int status) {
		this.success = success;
		this.mode = mode;
		this.status = status;
	}

	public boolean isSuccess() {
		return success;
	}

	public int getMode() {
		return mode;
	}

	public int getStatus() {
		return status;
	}

	@Override
	public String toString() {
		return "StatusChangeMode{success=" + success + ", mode=" + mode + ", status=" + status + "}";
	}
}

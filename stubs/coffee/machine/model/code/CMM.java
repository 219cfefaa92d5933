package coffee.machine.model.code;

/**
 * Stand-in for the coffee machine library (coffee.machine.*, not served by any registry here):
 * the modes of the coffee machine (CMM - coffee machine mode).
 */
public final class CMM {

	/** No connection with the machine */
	public static final int NO_CONNECTION = -1;
	/** Machine fault, out of work */
	public static final int ERROR = 0;
	/** Stand-by, not selling */
	public static final int STANDBY = 1;
	/** Sale mode: drinks are made for payments */
	public static final int SALE = 2;
	/** Service mode (staff at the machine) */
	public static final int SERVICE = 3;
	/** Fast drink mode: drinks are made from the service menu without payment */
	public static final int FAST_DRINK = 4;

	private CMM() {
	}

	/**
	 * @return name of the mode for logs
	 */
	public static String getString(int mode) {
		switch (mode) {
		case NO_CONNECTION:
			return "NO_CONNECTION";
		case ERROR:
			return "ERROR";
		case STANDBY:
			return "STANDBY";
		case SALE:
			return "SALE";
		case SERVICE:
			return "SERVICE";
		case FAST_DRINK:
			return "FAST_DRINK";
		default:
			return "MODE_" + mode;
		}
	}
}

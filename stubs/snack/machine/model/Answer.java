package snack.machine.model;

/**
 * Stand-in for the snack machine library (snack.machine.*, not served by any registry here):
 * answers of the snack machine.
 */
public class Answer {

	private Answer() {
	}

	/** Result 0: done */
	public static final int RESULT_OK = 0;
	/** Result 1: no such product or not enough of it */
	public static final int RESULT_NO_PRODUCT = 1;
	/** Result 2: the drop of the product was not detected */
	public static final int RESULT_NOT_DROPPED = 2;
	/** Result 3: the machine is not in sale mode or has a fault */
	public static final int RESULT_NOT_READY = 3;

	/**
	 * Answer to a product command: result code, product number and count.
	 */
	public static class ResNumCntAnswer {

		private final int result;
		private final int snackNumber;
		private final int count;

		public ResNumCntAnswer(int result, int snackNumber, int count) {
			this.result = result;
			this.snackNumber = snackNumber;
			this.count = count;
		}

		public int getResult() {
			return result;
		}

		public int getSnackNumber() {
			return snackNumber;
		}

		public int getCount() {
			return count;
		}

		@Override
		public String toString() {
			return "ResNumCntAnswer{result=" + result + ", snackNumber=" + snackNumber + ", count=" + count + "}";
		}
	}
}

package ru.torteza.input.model.advanced.actions.cardmodule;

/**
 * What the card module answered: the masked PAN, the hash of the PAN, the expiry date and the
 * result of the operation.
 */
public class CardModuleResponseData {

	private final String maskedPan;
	private final String panHash;
	private final String expirationDate;
	private final OperationResult result;

	/**
	 * No argument is checked, so any of them may be null.
	 */
	public CardModuleResponseData(String maskedPan, String panHash, String expirationDate, OperationResult result) {
		this.maskedPan = maskedPan;
		this.panHash = panHash;
		this.expirationDate = expirationDate;
		this.result = result;
	}

	public String getMaskedPan() {
		return maskedPan;
	}

	public String getPanHash() {
		return panHash;
	}

	public String getExpirationDate() {
		return expirationDate;
	}

	public OperationResult getResult() {
		return result;
	}

	@Override
	public String toString() {
		// Only the masked PAN and the result appear here; the PAN hash and the expiry date are
		// left out.
		return "CardModuleResponseData{pan=" + maskedPan + ", result=" + result + "}";
	}
}

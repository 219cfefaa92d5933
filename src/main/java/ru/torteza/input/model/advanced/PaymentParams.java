package ru.torteza.input.model.advanced;

/**
 * How the payment of a form or scenario is made: the key of the basket (a list of Data) that is
 * split into one payment per chosen service, how the sum is distributed over them, whether the
 * form's context goes first (the basket item then overrides it), one receipt for all, and whether
 * the money can be returned.
 */
public class PaymentParams {

	/**
	 * The data key whose value is the basket. Each chosen service in it becomes its own payment.
	 */
	private String key;
	private String distributionType;
	/**
	 * When true, the form's context is applied first and each basket item overrides it.
	 */
	private boolean firstParamsContext;
	private boolean singleCheck;
	private boolean allowReturn;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getDistributionType() {
		return distributionType;
	}

	public void setDistributionType(String distributionType) {
		this.distributionType = distributionType;
	}

	public boolean isFirstParamsContext() {
		return firstParamsContext;
	}

	public void setFirstParamsContext(boolean firstParamsContext) {
		this.firstParamsContext = firstParamsContext;
	}

	public boolean isSingleCheck() {
		return singleCheck;
	}

	public void setSingleCheck(boolean singleCheck) {
		this.singleCheck = singleCheck;
	}

	public boolean isAllowReturn() {
		return allowReturn;
	}

	public void setAllowReturn(boolean allowReturn) {
		this.allowReturn = allowReturn;
	}

	@Override
	public String toString() {
		// The output leaves out firstParamsContext.
		return "PaymentParams{key=" + key + ", distributionType=" + distributionType + ", singleCheck=" + singleCheck
				+ ", allowReturn=" + allowReturn + "}";
	}
}

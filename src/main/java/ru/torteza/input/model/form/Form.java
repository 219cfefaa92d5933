package ru.torteza.input.model.form;

import java.util.LinkedHashMap;
import java.util.Map;

import ru.torteza.input.model.PrefillItem;
import ru.torteza.input.model.advanced.PaymentParams;
import ru.torteza.input.model.field.ScreenSequence;
import ru.torteza.input.model.screen.description.ScreenDescription;

/**
 * The input form of a service: its code, the sequence of screens, prefill rules, the description
 * of the sum screen, the type and sound of the confirm screen, the demand message (the function of
 * an online check before the confirmation), the keys of the minimum and maximum sums in the data,
 * the key of the change number and the payment params.
 */
public class Form {

	/**
	 * 0 when built with the no-argument constructor and never set.
	 */
	private short code;
	/**
	 * Starts empty rather than null; only the setter can make it null.
	 */
	private ScreenSequence screenSequence = new ScreenSequence();
	/**
	 * Prefill rules by key; the default LinkedHashMap keeps them in the order they were put in.
	 */
	private Map<String, PrefillItem> prefillItem = new LinkedHashMap<String, PrefillItem>();
	private ScreenDescription sumDescription;
	private String confirmScreen;
	private String confirmSound;
	/**
	 * The online check done before the confirmation.
	 */
	private String demandMessage;
	/**
	 * These hold keys into the data under which the minimum and maximum sums are found, not the
	 * sums themselves.
	 */
	private String minSumLimit;
	private String maxSumLimit;
	/**
	 * A key into the data as well, like the sum limit keys.
	 */
	private String changeNumber;
	private PaymentParams paymentParams;

	public Form() {
	}

	public Form(short code) {
		this.code = code;
	}

	public short getCode() {
		return code;
	}

	public void setCode(short code) {
		this.code = code;
	}

	public ScreenSequence getScreenSequence() {
		return screenSequence;
	}

	public void setScreenSequence(ScreenSequence screenSequence) {
		this.screenSequence = screenSequence;
	}

	/**
	 * The map itself is returned, so changes made through it change the form.
	 */
	public Map<String, PrefillItem> getPrefillItem() {
		return prefillItem;
	}

	public void setPrefillItem(Map<String, PrefillItem> prefillItem) {
		this.prefillItem = prefillItem;
	}

	public ScreenDescription getSumDescription() {
		return sumDescription;
	}

	public void setSumDescription(ScreenDescription sumDescription) {
		this.sumDescription = sumDescription;
	}

	public String getConfirmScreen() {
		return confirmScreen;
	}

	public void setConfirmScreen(String confirmScreen) {
		this.confirmScreen = confirmScreen;
	}

	public String getConfirmSound() {
		return confirmSound;
	}

	public void setConfirmSound(String confirmSound) {
		this.confirmSound = confirmSound;
	}

	public String getDemandMessage() {
		return demandMessage;
	}

	public void setDemandMessage(String demandMessage) {
		this.demandMessage = demandMessage;
	}

	public String getMinSumLimit() {
		return minSumLimit;
	}

	public void setMinSumLimit(String minSumLimit) {
		this.minSumLimit = minSumLimit;
	}

	public String getMaxSumLimit() {
		return maxSumLimit;
	}

	public void setMaxSumLimit(String maxSumLimit) {
		this.maxSumLimit = maxSumLimit;
	}

	public String getChangeNumber() {
		return changeNumber;
	}

	public void setChangeNumber(String changeNumber) {
		this.changeNumber = changeNumber;
	}

	public PaymentParams getPaymentParams() {
		return paymentParams;
	}

	public void setPaymentParams(PaymentParams paymentParams) {
		this.paymentParams = paymentParams;
	}

	@Override
	public String toString() {
		// Only the code and the screens are printed; the other fields are left out.
		return "Form{code=" + code + ", screens=" + screenSequence + "}";
	}
}

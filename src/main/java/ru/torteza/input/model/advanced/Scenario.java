package ru.torteza.input.model.advanced;

import java.util.LinkedHashMap;
import java.util.Map;

import ru.torteza.input.model.PrefillItem;

/**
 * A scripted input form: its screens by id, the screen to begin with (and the ones to begin with
 * when the module is started with data, or from a payment template), prefill rules, the payment
 * params, the key of the change number and the smart card processor to load.
 */
public class Scenario {

	/**
	 * The LinkedHashMap keeps screens in the order they were added. addScreen replaces an earlier
	 * screen that has the same id.
	 */
	private Map<String, AdvancedScreenDescription> screens = new LinkedHashMap<String, AdvancedScreenDescription>();
	private String begin;
	/**
	 * Per the class description, this is the screen to begin with when the module starts with
	 * data.
	 */
	private String beginProcess;
	private String beginTemplate;
	private String cardHandler;
	private String changeNumber;
	private PaymentParams paymentParams;
	/**
	 * Prefill rules, kept in insertion order by the LinkedHashMap.
	 */
	private Map<String, PrefillItem> prefillItem = new LinkedHashMap<String, PrefillItem>();

	public Map<String, AdvancedScreenDescription> getScreens() {
		return screens;
	}

	/**
	 * This replaces the map itself, so later addScreen calls write into whatever map was set.
	 */
	public void setScreens(Map<String, AdvancedScreenDescription> screens) {
		this.screens = screens;
	}

	public void addScreen(AdvancedScreenDescription screen) {
		screens.put(screen.getId(), screen);
	}

	/**
	 * Returns null when no screen has the id.
	 */
	public AdvancedScreenDescription getScreenById(String id) {
		return screens.get(id);
	}

	public String getBegin() {
		return begin;
	}

	public void setBegin(String begin) {
		this.begin = begin;
	}

	public String getBeginProcess() {
		return beginProcess;
	}

	public void setBeginProcess(String beginProcess) {
		this.beginProcess = beginProcess;
	}

	public String getBeginTemplate() {
		return beginTemplate;
	}

	public void setBeginTemplate(String beginTemplate) {
		this.beginTemplate = beginTemplate;
	}

	public String getCardHandler() {
		return cardHandler;
	}

	public void setCardHandler(String cardHandler) {
		this.cardHandler = cardHandler;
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

	public Map<String, PrefillItem> getPrefillItem() {
		return prefillItem;
	}

	public void setPrefillItem(Map<String, PrefillItem> prefillItem) {
		this.prefillItem = prefillItem;
	}

	@Override
	public String toString() {
		// Prints only the begin id and the screen ids, not the screens themselves.
		return "Scenario{begin=" + begin + ", screens=" + screens.keySet() + "}";
	}
}

package ru.torteza.srv.api.verify;

import java.io.Serializable;

/**
 * Результат онлайн-проверки номера: тип, сумма к оплате, заголовок, данные и тип экрана.
 */
public class VerifyResult implements Serializable {

	/**
	 * Kept at 1 so results serialized before a field change still load; added fields come back
	 * null.
	 */
	private static final long serialVersionUID = 1L;

	private VerifyResultType resultType;
	private ru.torteza.cash.Sum sumPurchase;
	private String title;
	private VerifyDataItem[] dataItems;
	private String screenType;

	public VerifyResult() {
	}

	/**
	 * Only the type is set; sum, title, items and screen type stay null.
	 */
	public VerifyResult(VerifyResultType resultType) {
		this.resultType = resultType;
	}

	public VerifyResult(VerifyResultType resultType, ru.torteza.cash.Sum sumPurchase, String title, VerifyDataItem[] dataItems, String screenType) {
		this.resultType = resultType;
		this.sumPurchase = sumPurchase;
		this.title = title;
		// The caller's array is stored as is, not copied, so later changes to it show through
		// getDataItems.
		this.dataItems = dataItems;
		this.screenType = screenType;
	}

	public VerifyResultType getResultType() {
		return resultType;
	}

	public ru.torteza.cash.Sum getSumPurchase() {
		return sumPurchase;
	}

	public String getTitle() {
		return title;
	}

	public VerifyDataItem[] getDataItems() {
		return dataItems;
	}

	public String getScreenType() {
		return screenType;
	}

	@Override
	public String toString() {
		return "VerifyResult[resultType=" + resultType + ", sumPurchase=" + sumPurchase + ", title=" + title + ", dataItems=" + dataItems + ", screenType=" + screenType + "]";
	}
}

package ru.torteza.pos;

import java.util.Date;

/**
 * Данные успешной оплаты картой.
 */
public class CardPaymentResult {

	/**
	 * pan holds the masked card number. Fields stay null or 0 until set.
	 */
	private String pan;
	private String terminal;
	private String merchant;
	private Date txnDate;
	private String refNum;
	private String authCode;
	private String cardName;
	private String cardType;
	/**
	 * Duration is in milliseconds.
	 */
	private long duration;
	private String receipt;

	/** Маскированный номер карты */
	public String getPan() {
		return pan;
	}

	public void setPan(String pan) {
		this.pan = pan;
	}

	public String getTerminal() {
		return terminal;
	}

	public void setTerminal(String terminal) {
		this.terminal = terminal;
	}

	public String getMerchant() {
		return merchant;
	}

	public void setMerchant(String merchant) {
		this.merchant = merchant;
	}

	public Date getTxnDate() {
		return txnDate;
	}

	public void setTxnDate(Date txnDate) {
		this.txnDate = txnDate;
	}

	/** RRN */
	public String getRefNum() {
		return refNum;
	}

	public void setRefNum(String refNum) {
		this.refNum = refNum;
	}

	public String getAuthCode() {
		return authCode;
	}

	public void setAuthCode(String authCode) {
		this.authCode = authCode;
	}

	public String getCardName() {
		return cardName;
	}

	public void setCardName(String cardName) {
		this.cardName = cardName;
	}

	public String getCardType() {
		return cardType;
	}

	public void setCardType(String cardType) {
		this.cardType = cardType;
	}

	/** Длительность операции, мс */
	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	/** Текст чека терминала */
	public String getReceipt() {
		return receipt;
	}

	public void setReceipt(String receipt) {
		this.receipt = receipt;
	}

	@Override
	public String toString() {
		// Merchant, card name, card type and receipt text are left out of toString.
		return "CardPaymentResult[pan=" + pan + ", terminal=" + terminal + ", rrn=" + refNum + ", auth=" + authCode
				+ ", date=" + txnDate + ", duration=" + duration + "]";
	}
}

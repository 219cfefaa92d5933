package ru.torteza.operation;

import java.io.Serializable;

/**
 * Данные безналичной оплаты операции: карта, держатель, терминал, данные транзакции и чек банка.
 */
public class CashlessData implements Serializable {

	/**
	 * Fixed, so serialized instances stay readable after compatible changes such as added fields.
	 */
	private static final long serialVersionUID = 1L;

	private String cardNumber;
	private String client;
	private String terminal;
	private String transactionDate;
	private String systemTransaction;
	private String transactionType;
	private String retrRefNumber;
	private String authIdentResponse;
	private String currency;
	private String cardName;
	private String cardType;
	private String merchant;
	private long duration;
	/**
	 * The bank receipt; the only field that can be set after construction.
	 */
	private String rawCheque;

	/**
	 * Leaves every field null and the duration 0.
	 */
	public CashlessData() {
	}

	/**
	 * Short form: currency, card name, card type and merchant stay null and the duration is 0.
	 */
	public CashlessData(String cardNumber, String client, String terminal, String transactionDate, String systemTransaction, String transactionType, String retrRefNumber, String authIdentResponse) {
		this.cardNumber = cardNumber;
		this.client = client;
		this.terminal = terminal;
		this.transactionDate = transactionDate;
		this.systemTransaction = systemTransaction;
		this.transactionType = transactionType;
		this.retrRefNumber = retrRefNumber;
		this.authIdentResponse = authIdentResponse;
	}

	public CashlessData(String cardNumber, String client, String terminal, String transactionDate, String systemTransaction, String transactionType, String retrRefNumber, String authIdentResponse, String currency, String cardName, String cardType, String merchant, long duration) {
		this.cardNumber = cardNumber;
		this.client = client;
		this.terminal = terminal;
		this.transactionDate = transactionDate;
		this.systemTransaction = systemTransaction;
		this.transactionType = transactionType;
		this.retrRefNumber = retrRefNumber;
		this.authIdentResponse = authIdentResponse;
		this.currency = currency;
		this.cardName = cardName;
		this.cardType = cardType;
		this.merchant = merchant;
		this.duration = duration;
	}

	public String getCardNumber() {
		return cardNumber;
	}

	public String getClient() {
		return client;
	}

	public String getTerminal() {
		return terminal;
	}

	public String getTransactionDate() {
		return transactionDate;
	}

	public String getSystemTransaction() {
		return systemTransaction;
	}

	public String getTransactionType() {
		return transactionType;
	}

	public String getRetrRefNumber() {
		return retrRefNumber;
	}

	public String getAuthIdentResponse() {
		return authIdentResponse;
	}

	public String getCurrency() {
		return currency;
	}

	public String getCardName() {
		return cardName;
	}

	public String getCardType() {
		return cardType;
	}

	public String getMerchant() {
		return merchant;
	}

	public long getDuration() {
		return duration;
	}

	public String getRawCheque() {
		return rawCheque;
	}

	public void setRawCheque(String rawCheque) {
		this.rawCheque = rawCheque;
	}

	@Override
	public String toString() {
		// Lists every field, rawCheque included.
		return "CashlessData[cardNumber=" + cardNumber + ", client=" + client + ", terminal=" + terminal + ", transactionDate=" + transactionDate + ", systemTransaction=" + systemTransaction + ", transactionType=" + transactionType + ", retrRefNumber=" + retrRefNumber + ", authIdentResponse=" + authIdentResponse + ", currency=" + currency + ", cardName=" + cardName + ", cardType=" + cardType + ", merchant=" + merchant + ", duration=" + duration + ", rawCheque=" + rawCheque + "]";
	}
}

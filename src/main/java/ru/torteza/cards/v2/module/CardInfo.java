package ru.torteza.cards.v2.module;

import java.io.Serializable;

import ru.torteza.cards.v2.connector.model.AccountInfo;

/**
 * The card of a session as the payment modules see it: masked number, hash of the number, expiry,
 * holder, terminal, account and the bank slip of the last approved operation.
 */
public class CardInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String pan;
	private final PanHash panHash;
	private final String expirationDate;
	private final String cardholderName;
	private final boolean iinCard;
	private final String terminal;
	/**
	 * Volatile, because the account and the slip are set after construction, and a value set on
	 * one thread must be seen by readers on others.
	 */
	private volatile AccountInfo accountInfo;
	private volatile String rawCheque;

	public CardInfo(String pan, PanHash panHash, String expirationDate, String cardholderName, boolean iinCard,
			String terminal) {
		this.pan = pan;
		this.panHash = panHash;
		this.expirationDate = expirationDate;
		this.cardholderName = cardholderName;
		this.iinCard = iinCard;
		// A null terminal becomes "", so getTerminal never returns null.
		this.terminal = terminal == null ? "" : terminal;
	}

	/** Masked number */
	public String getPan() {
		return pan;
	}

	public PanHash getPanHash() {
		return panHash;
	}

	/** YYMM as on track 2 */
	public String getExpirationDate() {
		return expirationDate;
	}

	/** Null when the card carries none */
	public String getCardholderName() {
		return cardholderName;
	}

	public boolean isIinCard() {
		return iinCard;
	}

	/** Terminal id the operations were made with; empty when not set */
	public String getTerminal() {
		return terminal;
	}

	/** Null until the host has told the account */
	public AccountInfo getAccountInfo() {
		return accountInfo;
	}

	public void setAccountInfo(AccountInfo accountInfo) {
		this.accountInfo = accountInfo;
	}

	/** Text of the bank slip of the last approved operation, or null */
	public String getRawCheque() {
		return rawCheque;
	}

	public void setRawCheque(String rawCheque) {
		this.rawCheque = rawCheque;
	}

	@Override
	public String toString() {
		// The holder name, the hash and the slip text are left out of this text.
		return "CardInfo[pan=" + pan + ", exp=" + expirationDate + ", iin=" + iinCard + ", terminal=" + terminal
				+ ", account=" + accountInfo + "]";
	}
}

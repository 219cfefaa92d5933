/*
 * A shared holder, created eagerly, for one card reader and one smart card processor, reached
 * through getInstance(). Both stay null until their setter is called, and each getter returns the
 * value last stored.
 */
package ru.torteza.module.input.advanced;

import ru.torteza.hdw.dev.crd.CardReader;
import ru.torteza.hdwbridge.sc.SmartCardProcessor;

public class CardProcessorStore {

	private CardReader cardReader;
	private SmartCardProcessor processor;

	private static CardProcessorStore instance = new CardProcessorStore();

	public CardReader getCardReader() {
		return cardReader;
	}

	public void setCardReader(CardReader cardReader) {
		this.cardReader = cardReader;
	}

	public SmartCardProcessor getProcessor() {
		return processor;
	}

	public void setProcessor(SmartCardProcessor processor) {
		this.processor = processor;
	}

	public static CardProcessorStore getInstance() {
		return instance;
	}

}

package ru.torteza.hdw.dev.crd;

import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;

import ru.torteza.hardware.device.DeviceClass;
import ru.torteza.hdw.handling.DeviceHandling;
import ru.torteza.hdw.handling.DeviceInfo;
import ru.torteza.hdw.handling.DeviceInfoListener;
import ru.torteza.hdw.handling.DeviceState;
import ru.torteza.hdw.handling.DeviceStateListener;

import ru.torteza.stub.DeviceControl;

/**
 * Stand-in: a motorized magnetic card reader. Control commands (device {@code cardreader}):
 * {@code cardreader card <pan> [YYMM]} - a card is inserted (taken in only while the reader is
 * enabled); its tracks are track1 {@code B<pan>^TEST/CARD^<YYMM>101} and track2
 * {@code <pan>=<YYMM>101}; {@code cardreader take} - the customer takes the ejected card;
 * {@code cardreader fail} / {@code cardreader ok} - the reader goes out of order / back. A card the
 * bank keeps is retained into the reader's bin: it is gone from the reader.
 */
public class CardReaderStub implements CardReaderDriver, CardReader, MagneticApi {

	private final String name;
	private final String port;
	private final CardReaderOptions options;
	private final Logger log;
	private final DeviceHandling handling = new DeviceHandling();

	private volatile CardStateListener listener;
	private volatile boolean enabled;
	private volatile int cardState = CARD_NONE;
	private volatile boolean failed;
	private String track1;
	private String track2;

	public CardReaderStub(String name, String port, CardReaderOptions options, Logger log) {
		this.name = name;
		this.port = port;
		this.options = options;
		this.log = log;
		DeviceInfo info = new DeviceInfo(DeviceClass.CardReader.getCode(), name);
		info.setPort(port);
		handling.setInfo(info);
		handling.setState(new DeviceState(DeviceClass.CardReader.getCode(), 0, 0));
		DeviceControl.register("cardreader", this::command);
	}

	private synchronized void command(String command, String[] args) {
		if ("card".equals(command) && args.length > 0) {
			if (cardState != CARD_NONE) {
				log.warn("Stand-in card reader: a card is already there");
			} else if (!enabled || failed) {
				log.warn("Stand-in card reader: disabled, card not taken");
			} else {
				String pan = args[0];
				String exp = args.length > 1 ? args[1] : "3012";
				track1 = "B" + pan + "^TEST/CARD^" + exp + "101";
				track2 = pan + "=" + exp + "101";
				setCardState(CARD_INSIDE);
			}
		} else if ("take".equals(command)) {
			if (cardState == CARD_AT_GATE) {
				setCardState(CARD_NONE);
			}
		} else if ("fail".equals(command)) {
			failed = true;
			handling.setState(new DeviceState(DeviceClass.CardReader.getCode(), 2, 0));
		} else if ("ok".equals(command)) {
			failed = false;
			handling.setState(new DeviceState(DeviceClass.CardReader.getCode(), 0, 0));
		}
	}

	private void setCardState(int state) {
		cardState = state;
		log.info("Stand-in card reader: " + CRMsg.getCardState(state));
		CardStateListener l = listener;
		if (l != null && enabled) {
			l.onCardState(state);
		}
	}

	@Override
	public CardReader getCardReader() {
		return this;
	}

	@Override
	public List<Thread> getThreads() {
		return Collections.emptyList();
	}

	@Override
	public synchronized void enableDevice(CardStateListener listener) {
		this.listener = listener;
		this.enabled = true;
	}

	@Override
	public synchronized void disableDevice() {
		enabled = false;
	}

	@Override
	public boolean isEnabled() {
		return enabled;
	}

	@Override
	public int getCardState() {
		return cardState;
	}

	@Override
	public synchronized void ejectCard() throws CardReaderException {
		if (failed) {
			throw new CardReaderException("card reader " + name + " is out of order");
		}
		if (cardState == CARD_INSIDE) {
			track1 = null;
			track2 = null;
			setCardState(CARD_AT_GATE);
		}
	}

	@Override
	public synchronized void retainCard() throws CardReaderException {
		if (failed) {
			throw new CardReaderException("card reader " + name + " is out of order");
		}
		if (cardState == CARD_INSIDE) {
			track1 = null;
			track2 = null;
			log.info("Stand-in card reader: the card is retained into the bin");
			setCardState(CARD_NONE);
		}
	}

	@Override
	public synchronized void release() {
		if (options.isEjectOnRelease() && cardState == CARD_INSIDE) {
			track1 = null;
			track2 = null;
			setCardState(CARD_AT_GATE);
		}
		listener = null;
		enabled = false;
	}

	@Override
	public MagneticApi getMagneticApi() {
		return this;
	}

	@Override
	public synchronized String readTrack(int track) throws CardReaderException, TrackErrorException {
		if (failed) {
			throw new CardReaderException("card reader " + name + " is out of order");
		}
		if (cardState != CARD_INSIDE) {
			throw new CardReaderException("no card inside");
		}
		String data = track == 1 ? track1 : track == 2 ? track2 : null;
		if (data == null) {
			throw new TrackErrorException("track " + track + " is empty");
		}
		return data;
	}

	@Override
	public void addDeviceInfoListener(DeviceInfoListener listener) {
		handling.addDeviceInfoListener(listener);
	}

	@Override
	public void addStateListener(DeviceStateListener listener) {
		handling.addStateListener(listener);
	}

	@Override
	public String toString() {
		return "CardReaderStub[" + name + "@" + port + "]";
	}
}

package ru.torteza.hdw.dev.crd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.slf4j.LoggerFactory;

import ru.torteza.TestHome;
import ru.torteza.input.model.advanced.actions.hdw.CardReaderHandler;
import ru.torteza.input.model.advanced.actions.hdw.HardwareException;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.module.input.advanced.hdw.CardReaderHandlerImpl;
import ru.torteza.stub.DeviceControl;

/**
 * The card reader as a scenario drives it: a presented card is taken and read only while the
 * reader is enabled; ejected cards, bad tracks and a failed reader are refused.
 */
public class CardReaderTest {

	/**
	 * Card state codes in the order the reader reported them.
	 */
	private final List<Integer> states = new CopyOnWriteArrayList<Integer>();

	/**
	 * Drives CardReaderStub on /dev/ttyS3 through CardReaderHandlerImpl, the path a scenario uses,
	 * and records every card state.
	 */
	private CardReaderHandler handler() {
		TestHome.get();
		CardReaderDriver drv = CardReaderFactory.createDriver("CardReaderStub", new SerialPort("/dev/ttyS3"),
				LoggerFactory.getLogger("cardreader"));
		return new CardReaderHandlerImpl(drv.getCardReader(), new CardStateListener() {
			@Override
			public void onCardState(int cardState) {
				states.add(cardState);
			}
		});
	}

	@Test
	public void cardIsTakenOnlyWhileEnabled() throws Exception {
		CardReaderHandler reader = handler();
		DeviceControl.execute("cardreader card 4111111111111111 2712");
		// While the reader is disabled, a presented card reports no state and no track can be
		// read.
		assertEquals("[]", states.toString());
		failsToRead(reader, 2);

		reader.enable();
		DeviceControl.execute("cardreader card 4111111111111111 2712");
		assertEquals("[" + CardReader.CARD_INSIDE + "]", states.toString());
		// Both tracks come from the number and expiry given. With 4111111111111111 and 2712, track
		// 2 is "<number>=2712101", and track 1 is "B<number>^TEST/CARD^2712101".
		assertEquals("4111111111111111=2712101", reader.readTrack(2));
		assertEquals("B4111111111111111^TEST/CARD^2712101", reader.readTrack(1));

		reader.eject();
		DeviceControl.execute("cardreader take");
		reader.disable();
		// After the take and disable, this card adds no state, so the list ends with CARD_NONE
		// from the take.
		DeviceControl.execute("cardreader card 5500000000000004");
		assertEquals("[" + CardReader.CARD_INSIDE + ", " + CardReader.CARD_AT_GATE + ", " + CardReader.CARD_NONE + "]",
				states.toString());
		failsToRead(reader, 2);
	}

	@Test
	public void badTrackEjectedCardAndFailedReaderAreRefused() throws Exception {
		CardReaderHandler reader = handler();
		reader.enable();
		DeviceControl.execute("cardreader card 4111111111111111");
		// Tracks 3 and 4 are refused even with a card inside.
		failsToRead(reader, 3);
		failsToRead(reader, 4);
		reader.eject();
		// An ejected card is at the gate and can no longer be read.
		failsToRead(reader, 2);
		DeviceControl.execute("cardreader take");

		// While the reader is failed, a new card adds no state and eject throws HardwareException.
		DeviceControl.execute("cardreader fail");
		try {
			DeviceControl.execute("cardreader card 4111111111111111");
			assertEquals("[" + CardReader.CARD_INSIDE + ", " + CardReader.CARD_AT_GATE + ", " + CardReader.CARD_NONE + "]",
					states.toString());
			try {
				reader.eject();
				fail("eject on a failed reader");
			} catch (HardwareException expected) {
			}
		} finally {
			// Reset and released even when an assertion fails, so the next test starts with a
			// working reader.
			DeviceControl.execute("cardreader ok");
			reader.release();
		}
	}

	/**
	 * Passes only if reading the track throws HardwareException.
	 */
	private static void failsToRead(CardReaderHandler reader, int track) {
		try {
			reader.readTrack(track);
			fail("track " + track + " read");
		} catch (HardwareException expected) {
		}
	}
}

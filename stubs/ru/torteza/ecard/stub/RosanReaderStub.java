package ru.torteza.ecard.stub;

import org.apache.log4j.Logger;

import ru.torteza.ecard.ProximityReader;
import ru.torteza.stub.DeviceControl;

/**
 * Stand-in: the contactless (Rosan) reader of the transport module. Control commands (device
 * {@code ecard}): {@code ecard present <card number>} - a transport card is laid on the reader;
 * {@code ecard remove} - it is taken away.
 */
public class RosanReaderStub implements ProximityReader {
	private static final Logger log = Logger.getLogger("tmm");

	private volatile String cardNumber;

	public RosanReaderStub() {
		DeviceControl.register("ecard", (command, args) -> {
			if ("present".equals(command) && args.length > 0) {
				cardNumber = args[0];
				log.info("Stand-in proximity reader: card " + cardNumber);
			} else if ("remove".equals(command)) {
				cardNumber = null;
				log.info("Stand-in proximity reader: no card");
			}
		});
	}

	@Override
	public String getCardNumber() {
		return cardNumber;
	}
}

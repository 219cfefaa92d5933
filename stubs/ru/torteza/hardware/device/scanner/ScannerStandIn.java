package ru.torteza.hardware.device.scanner;

import java.util.function.Consumer;

import ru.torteza.stub.DeviceControl;

/**
 * Stand-in: the optics of a barcode scanner. Control command (device {@code scanner}):
 * {@code scanner code <data>} - the scanner reads data (the rest of the line, spaces kept as one).
 */
public final class ScannerStandIn {

	private ScannerStandIn() {
	}

	/** Sends each code read to the consumer */
	public static void attach(Consumer<String> reader) {
		DeviceControl.register("scanner", (command, args) -> {
			if ("code".equals(command) && args.length > 0) {
				reader.accept(String.join(" ", args));
			}
		});
	}
}

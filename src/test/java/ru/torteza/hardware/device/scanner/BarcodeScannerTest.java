package ru.torteza.hardware.device.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.awt.event.KeyEvent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JPanel;

import org.junit.Test;

import ru.torteza.TestHome;
import ru.torteza.app.configuration.Configuration;
import ru.torteza.app.configuration.DeviceConfiguration;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.stub.DeviceControl;

/**
 * A code scanned by the barcode scanner of configuration.xml reaches the listener of the
 * terminal's scanner; short codes and slow (human) typing are not codes.
 */
public class BarcodeScannerTest {

	/**
	 * Records callbacks in order as strings so a whole sequence can be compared at once.
	 */
	private static class Recorder implements BarcodeScannerListener {
		final List<String> events = new CopyOnWriteArrayList<String>();

		@Override
		public void onData(String data) {
			events.add("data:" + data);
		}

		@Override
		public void scanningProcess(boolean inProcess) {
			events.add(inProcess ? "start" : "end");
		}
	}

	@Test
	public void scannedCodeReachesTheListener() {
		TestHome.get();
		Configuration conf = Configuration.getInstance();
		// The test home's configuration must name a serial scanner for this factory call.
		assertEquals(BarcodeScannerType.Serial, conf.getBarcodeScannerType());
		DeviceConfiguration<SerialPort> cfg = conf.getBarcodeScannerConfiguration();
		BaseBarcodeScanner scanner = BarcodeScannerFactory.createSerialScanner(cfg.getDeviceType(), cfg.getPort(),
				new BarcodeScannerOptions(), null);
		assertNotNull(scanner);
		BarcodeScanner.setScanner(scanner);
		Recorder recorder = new Recorder();
		BarcodeScanner.getScanner().addListener(recorder);
		// Added twice, but the events show one delivery each, so duplicates are not registered
		// twice.
		BarcodeScanner.getScanner().addListener(recorder);

		DeviceControl.execute("scanner code 4600000000017");
		assertEquals("[start, end, data:4600000000017]", recorder.events.toString());

		recorder.events.clear();
		// Three characters are not a code; five, space included, are. Both still report start and
		// end.
		DeviceControl.execute("scanner code 123");
		DeviceControl.execute("scanner code AB 12");
		assertEquals("[start, end, start, end, data:AB 12]", recorder.events.toString());

		recorder.events.clear();
		// After removal no callback reaches the recorder.
		BarcodeScanner.getScanner().removeListener(recorder);
		DeviceControl.execute("scanner code 4600000000017");
		assertEquals("[]", recorder.events.toString());
	}

	@Test
	public void keyboardScannerTakesOnlyFastTypedLinesAsCodes() {
		BarcodeScannerOptions options = new BarcodeScannerOptions();
		KeyboardBarcodeScanner scanner = new KeyboardBarcodeScanner(options, null);
		Recorder recorder = new Recorder();
		scanner.addListener(recorder);
		JPanel source = new JPanel();

		long t = type(scanner, source, "12345\n", 1000, 10);
		assertEquals("[start, end, data:12345]", recorder.events.toString());

		recorder.events.clear();
		t = type(scanner, source, "123\n", t + 1000, 10);
		// One millisecond over the key interval between keys is typing, not a scan: not even start
		// is reported.
		t = type(scanner, source, "98765\n", t + 1000, options.getKeyInterval() + 1);
		assertEquals("[]", recorder.events.toString());
		// a slow start then a fast scan: only the fast part is the code
		t = type(scanner, source, "77", t + 1000, options.getKeyInterval() + 1);
		// The gap before "24680" exceeds the interval, so "77" is dropped and only the fast part
		// counts.
		type(scanner, source, "24680\n", t + options.getKeyInterval() + 1, 5);
		assertEquals("[start, end, data:24680]", recorder.events.toString());
	}

	/** Types text, one key every step ms from time start; returns the time of the last key */
	private static long type(KeyboardBarcodeScanner scanner, JPanel source, String text, long start, long step) {
		long t = start;
		for (int i = 0; i < text.length(); i++) {
			// Timing comes from the event timestamp, so the test needs no sleeps.
			t = start + i * step;
			scanner.dispatchKeyEvent(new KeyEvent(source, KeyEvent.KEY_TYPED, t, 0, KeyEvent.VK_UNDEFINED, text.charAt(i)));
		}
		// For empty text this is start.
		return t;
	}
}

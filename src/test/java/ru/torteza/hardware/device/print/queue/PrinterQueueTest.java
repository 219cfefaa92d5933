package ru.torteza.hardware.device.print.queue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import ru.torteza.TestHome;
import ru.torteza.app.configuration.Configuration;
import ru.torteza.app.configuration.DeviceConfiguration;
import ru.torteza.cash.Sum;
import ru.torteza.hardware.device.DeviceClass;
import ru.torteza.hardware.device.print.CustomData;
import ru.torteza.hardware.device.print.Printer;
import ru.torteza.hardware.device.print.PrinterFactory;
import ru.torteza.hardware.device.print.queue.fiscal.FiscalPrinterQueue;
import ru.torteza.hardware.device.print.status.PrinterStatus;
import ru.torteza.hardware.device.print.status.PrinterStatusObserver;
import ru.torteza.operation.Operation;
import ru.torteza.reference.service.Service;
import ru.torteza.service.comission.SumResult;
import ru.torteza.stub.DeviceControl;

/**
 * The print queue as the kiosk builds it from configuration.xml: a receipt rendered from
 * templates/check.vm reaches the stand-in printer's file in printed/; paper out is heard by the
 * status observers and the receipt waits until paper is back.
 */
public class PrinterQueueTest {

	private PrinterQueue queue;
	private Thread thread;
	private final List<PrinterStatus> statuses = new CopyOnWriteArrayList<PrinterStatus>();
	private final List<String> errors = new CopyOnWriteArrayList<String>();

	@Before
	public void setUp() {
		TestHome.get();
		Configuration conf = Configuration.getInstance();
		DeviceConfiguration<?> cfg = conf.getPosPrinterConfiguration();
		assertEquals(DeviceClass.PosPrinter, conf.getPrinterClass());
		Printer printer = PrinterFactory.createPosPrinterInstance(cfg.getDeviceType(), cfg.getPort(), conf.getPosPrinterOptions());
		queue = PrinterQueueFactory.createPrinterQueue(printer, conf.getPrintHandler());
		// The observer is added before the queue thread starts so the first status isn't missed.
		queue.addObserver(new PrinterStatusObserver() {
			@Override
			public void update(DeviceClass deviceClass, PrinterStatus status) {
				statuses.add(status);
			}

			@Override
			public void errorEvent(String comment) {
				errors.add(comment);
			}
		});
		// Stub state is shared across tests; an earlier paper-out would otherwise hold every
		// receipt.
		DeviceControl.execute("printer ok");
		thread = new Thread(queue, "PrinterQueueTest");
		thread.setDaemon(true);
		thread.start();
	}

	@After
	public void tearDown() throws InterruptedException {
		// Reset again so a test that failed with paper out doesn't leave it for the next one.
		DeviceControl.execute("printer ok");
		thread.interrupt();
		thread.join(5000);
	}

	@Test
	public void receiptIsRenderedFromTemplateAndPrinted() throws Exception {
		Operation op = operation(queue.getCheckNumber(), 150.5, 145, 5.5);
		queue.print(op);

		// The trailing newline keeps "N 1" from matching the receipt for "N 12".
		String receipt = waitPrinted("КВИТАНЦИЯ N " + op.getCheckNumber() + "\n", 5000);
		assertNotNull("receipt not printed", receipt);
		// The template prints two decimals: 150.5 becomes 150.50.
		assertTrue(receipt, receipt.contains("Внесено:    150.50"));
		assertTrue(receipt, receipt.contains("К зачислению: 145.00"));
		assertTrue(receipt, receipt.contains("Комиссия:   5.50"));
		assertTrue(receipt, receipt.contains("Спасибо!"));
	}

	@Test
	public void paperOutIsHeardAndReceiptWaitsForPaper() throws Exception {
		// paper near its end: heard, still prints
		DeviceControl.execute("printer paper near-end");
		Operation near = operation(queue.getCheckNumber(), 10, 10, 0);
		queue.print(near);
		assertNotNull("not printed at paper near end", waitPrinted("КВИТАНЦИЯ N " + near.getCheckNumber() + "\n", 5000));
		assertTrue(statuses.toString(), statuses.get(statuses.size() - 1).isPaperNearEnd());

		DeviceControl.execute("printer paper out");
		Operation op = operation(queue.getCheckNumber(), 10, 10, 0);
		String marker = "КВИТАНЦИЯ N " + op.getCheckNumber() + "\n";
		queue.print(op);

		long deadline = System.currentTimeMillis() + 5000;
		while (!lastStatusIsPaperEnd() && System.currentTimeMillis() < deadline) {
			Thread.sleep(50);
		}
		assertTrue("observers did not hear paper out: " + statuses, lastStatusIsPaperEnd());
		// While paper is out the queue itself also reports not working.
		assertFalse(queue.getLastStatus().isWork());
		// A full second with nothing printed is taken as the receipt being held.
		assertNull("printed without paper", waitPrinted(marker, 1000));

		DeviceControl.execute("printer ok");
		// A longer wait than usual leaves room for the queue to notice paper is back and retry.
		assertNotNull("held receipt not printed after paper is back", waitPrinted(marker, 8000));
		assertTrue(queue.getLastStatus().isWork());
		assertTrue(statuses.get(statuses.size() - 1).isWork());
	}

	@Test
	public void receiptTemplateFollowsServicePrinterTypeAndLanguage() throws Exception {
		File dir = TestHome.file("templates");
		write(new File(dir, "test-render.vm"), "RENDER $operation.checkNumber\n");
		write(new File(dir, "test-render_en.vm"), "RENDER-EN $operation.checkNumber\n");
		// A template in the folder named after the device type wins over the plain one; a _en
		// suffix is picked for English; an unknown render falls back to the default receipt.
		write(new File(dir, "PosPrinterStub/test-typed.vm"), "TYPED $operation.checkNumber\n");
		write(new File(dir, "test-typed.vm"), "UNTYPED $operation.checkNumber\n");

		String[][] cases = { { "test-render", "ru", "RENDER " }, { "test-render", "en", "RENDER-EN " },
				{ "test-typed", "ru", "TYPED " }, { "no-such-render", "ru", "КВИТАНЦИЯ N " } };
		for (String[] c : cases) {
			// A new check number per case keeps the markers apart.
			Operation op = operation(queue.getCheckNumber(), 10, 10, 0);
			Service service = new Service(1);
			service.setCheckRender(c[0]);
			op.setService(service);
			op.setLocale(new Locale(c[1]));
			queue.print(op);
			assertNotNull(c[0] + "/" + c[1], waitPrinted(c[2] + op.getCheckNumber() + "\n", 5000));
		}
	}

	private static void write(File file, String text) throws IOException {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void checkNumberSurvivesReload() throws Exception {
		// Each call takes the next number; a new queue on the same printer continues from the
		// stored one, n + 2.
		int n = queue.getCheckNumber();
		assertEquals(n + 1, queue.getCheckNumber());
		PrinterQueue reloaded = new BasePrinterQueue(((BasePrinterQueue) queue).getPrinter());
		assertEquals(n + 2, reloaded.getCheckNumber());
	}

	@Test
	public void customDocumentGetsItsDataAndMissingTemplateIsReported() throws Exception {
		String marker = "custom-" + System.nanoTime();
		File tpl = TestHome.file("templates/test-custom.vm");
		// $id comes from the custom data's "id", so the document starts with the marker.
		Files.write(tpl.toPath(), ("ДОКУМЕНТ $id\n$titles.get(\"a\"): $values.get(\"a\")\n$custom.get(\"id\")\n")
				.getBytes(StandardCharsets.UTF_8));
		CustomData doc = new CustomData();
		doc.setTemplate("test-custom");
		Map<String, Object> custom = new HashMap<String, Object>();
		custom.put("id", marker);
		doc.setCustomData(custom);
		Map<String, String> titles = new HashMap<String, String>();
		titles.put("a", "Счет");
		doc.setTitles(titles);
		Map<String, String> values = new HashMap<String, String>();
		values.put("a", "12345");
		doc.setValues(values);
		queue.printCustomDocument(doc);

		String text = waitPrinted("ДОКУМЕНТ " + marker, 5000);
		assertNotNull("custom document not printed", text);
		assertTrue(text, text.contains("Счет: 12345\n" + marker));

		CustomData missing = new CustomData();
		missing.setTemplate("no-such-template-" + marker);
		queue.printCustomDocument(missing);
		long deadline = System.currentTimeMillis() + 5000;
		while (errors.isEmpty() && System.currentTimeMillis() < deadline) {
			Thread.sleep(50);
		}
		// A missing template prints nothing and is reported once to the observers, naming the
		// template.
		assertTrue(errors.toString(), errors.size() == 1 && errors.get(0).contains("no-such-template-" + marker));
	}

	@Test
	public void receiptRefusedByFiscalServerIsKeptAndSentAgain() throws Exception {
		try {
			// Only a fiscal queue has a fiscal server status.
			queue.getFiscalServerStatus();
			fail("plain queue has a fiscal server");
		} catch (UnsupportedOperationException expected) {
		}
		FiscalPrinterQueue fiscal = (FiscalPrinterQueue) PrinterQueueFactory
				.createPrinterQueue(((BasePrinterQueue) queue).getPrinter(), PrinterQueueFactory.FISCAL_HANDLER);
		Thread t = new Thread(fiscal, "FiscalPrinterQueueTest");
		t.setDaemon(true);
		t.start();
		try {
			DeviceControl.execute("fiscalserver down 3");
			assertEquals(3, fiscal.getFiscalServerStatus());
			Operation first = operation(fiscal.getCheckNumber(), 20, 20, 0);
			fiscal.print(first);
			// While the server is down the receipt still prints, and the same Operation object is
			// kept for resending.
			assertNotNull(waitPrinted("КВИТАНЦИЯ N " + first.getCheckNumber() + "\n", 5000));
			long deadline = System.currentTimeMillis() + 5000;
			while (fiscal.getFakePayments().isEmpty() && System.currentTimeMillis() < deadline) {
				Thread.sleep(50);
			}
			assertEquals(1, fiscal.getFakePayments().size());
			assertTrue(fiscal.getFakePayments().get(0) == first);

			// Once the server is up, the next print also sends the kept receipt, emptying the
			// list, and both reach fiscal-server.
			DeviceControl.execute("fiscalserver up");
			Operation second = operation(fiscal.getCheckNumber(), 30, 30, 0);
			fiscal.print(second);
			assertNotNull(waitPrinted("КВИТАНЦИЯ N " + second.getCheckNumber() + "\n", 5000));
			deadline = System.currentTimeMillis() + 5000;
			while (!fiscal.getFakePayments().isEmpty() && System.currentTimeMillis() < deadline) {
				Thread.sleep(50);
			}
			assertTrue(fiscal.getFakePayments().isEmpty());
			String registered = "";
			for (File f : TestHome.file("fiscal-server").listFiles()) {
				registered += new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
			}
			assertTrue(registered.contains("КВИТАНЦИЯ N " + first.getCheckNumber() + "\n"));
			assertTrue(registered.contains("КВИТАНЦИЯ N " + second.getCheckNumber() + "\n"));
		} finally {
			// Bring the server up even on failure so later tests don't find it down.
			DeviceControl.execute("fiscalserver up");
			t.interrupt();
			t.join(5000);
		}
	}

	private boolean lastStatusIsPaperEnd() {
		return !statuses.isEmpty() && statuses.get(statuses.size() - 1).isPaperEnd();
	}

	private static Operation operation(int check, double cash, double out, double commission) {
		Operation op = new Operation();
		op.setCheckNumber(check);
		op.setDate(new Date());
		SumResult sr = new SumResult();
		sr.setCash(new Sum(cash));
		sr.setOut(new Sum(out));
		sr.setCommission(new Sum(commission));
		op.setSumResult(sr);
		return op;
	}

	/** Text of the printed file that contains marker, waiting up to timeout ms; null if none */
	static String waitPrinted(String marker, long timeout) throws IOException, InterruptedException {
		// Rereads every printed file on each poll; do-while makes at least one scan even with a
		// tiny timeout.
		File dir = TestHome.file("printed");
		long deadline = System.currentTimeMillis() + timeout;
		do {
			File[] files = dir.listFiles();
			if (files != null) {
				for (File f : files) {
					String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
					if (text.contains(marker)) {
						return text;
					}
				}
			}
			Thread.sleep(100);
		} while (System.currentTimeMillis() < deadline);
		return null;
	}
}

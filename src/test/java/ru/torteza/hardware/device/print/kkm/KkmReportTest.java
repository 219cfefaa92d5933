package ru.torteza.hardware.device.print.kkm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.time.DateUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import ru.torteza.TestHome;
import ru.torteza.cash.Sum;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.print.Printer;
import ru.torteza.hardware.device.print.PrinterFactory;
import ru.torteza.hardware.device.print.queue.PrinterQueue;
import ru.torteza.hardware.device.print.queue.PrinterQueueFactory;
import ru.torteza.hardware.device.print.queue.ReportRequest;
import ru.torteza.hardware.device.print.queue.ReportResultListener;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.operation.Operation;
import ru.torteza.service.comission.SumResult;
import ru.torteza.srv.connector.ZReportInfo;
import ru.torteza.stub.DeviceControl;

/**
 * X and Z reports of the fiscal register through the print queue: shift counters, Z closes the
 * shift, the Z-report buffer policy, refusals.
 */
public class KkmReportTest {

	private final List<Thread> threads = new ArrayList<Thread>();
	private final List<ZReportInfo> zReports = new CopyOnWriteArrayList<ZReportInfo>();
	/**
	 * The control reads this on every Z-report, so flipping it mid-test changes the policy.
	 */
	private boolean printWhenFull;

	/**
	 * Printing a Z while the buffer is unsupported is never allowed; printing while it is full
	 * follows printWhenFull.
	 */
	private final KkmControl control = new KkmControl() {
		@Override
		public boolean isPrintZreportWhileBufferIsNotSupported() {
			return false;
		}

		@Override
		public boolean isPrintZreportWhileBufferIsFull() {
			return printWhenFull;
		}
	};

	@Before
	public void setUp() {
		TestHome.get();
	}

	@After
	public void tearDown() throws InterruptedException {
		// Queue threads loop until interrupted; join bounds the wait to 5 s each so they don't run
		// into the next test.
		for (Thread t : threads) {
			t.interrupt();
			t.join(5000);
		}
	}

	@Test
	public void xReportCountsTheShiftAndZClosesIt() throws Exception {
		// A unique port name gives a register with no history, so the shift starts at 1 and
		// zReports starts empty.
		SerialPort port = new SerialPort("/dev/kkm-" + System.nanoTime());
		Printer printer = fiscal(port, false);
		String serial = printer.getInfo().getSerial();
		PrinterQueue queue = queue(printer);

		Operation op = new Operation();
		op.setCheckNumber(queue.getCheckNumber());
		op.setDate(new Date());
		SumResult sr = new SumResult();
		sr.setCash(new Sum(100.0));
		sr.setOut(new Sum(100.0));
		op.setSumResult(sr);
		Set<File> before = printed();
		queue.print(op);
		String receipt = waitNew(before, "-fiscal.txt");
		// (?s) lets .* cross newlines; " +" allows the padding that aligns amounts to the
		// 32-column width.
		assertTrue(receipt, receipt.matches("(?s).*ИТОГ +100\\.00\\n.*"));

		String x = report(queue, KkmOperation.FormReportX, "-x-report.txt");
		assertTrue(x, x.matches("(?s).*СМЕНА +1\\n.*ЧЕКОВ +1\\n.*ПРОДАЖИ +100\\.00\\n.*"));

		String z = report(queue, KkmOperation.FormReportZ, "-z-report.txt");
		assertTrue(z, z.startsWith("Z-ОТЧЕТ 1\n") && z.matches("(?s).*ПРОДАЖИ +100\\.00\\n.*"));
		assertEquals(1, zReports.size());
		assertEquals(1, zReports.get(0).getNumber());
		assertEquals(serial, zReports.get(0).getSerial());

		x = report(queue, KkmOperation.FormReportX, "-x-report.txt");
		// After Z the shift is 2 and its counters are zero, but the non-resettable total keeps
		// 100.00.
		assertTrue(x, x.matches("(?s).*СМЕНА +2\\n.*ЧЕКОВ +0\\n.*ПРОДАЖИ +0\\.00\\n.*НЕОБНУЛ\\. ИТОГ +100\\.00\\n.*"));

		// the register keeps its shift across a restart of the program
		PrinterQueue reloaded = queue(fiscal(port, false));
		x = report(reloaded, KkmOperation.FormReportX, "-x-report.txt");
		assertTrue(x, x.matches("(?s).*СМЕНА +2\\n.*НЕОБНУЛ\\. ИТОГ +100\\.00\\n.*"));
	}

	@Test
	public void zBufferPolicyAndRefusals() throws Exception {
		PrinterQueue queue = queue(fiscal(new SerialPort("/dev/kkm-" + System.nanoTime()), false));
		// Fill the Z buffer exactly; each stored Z returns result 0.
		for (int i = 0; i < SerialKkm.BUFFER_SIZE; i++) {
			assertEquals(0, queue.reportAndWait(new ReportRequest(KkmOperation.FormReportZMem)).getResult());
		}
		// buffer full, the point does not allow printing the Z-report: refused, the shift stays open
		ReportResult r = queue.reportAndWait(new ReportRequest(KkmOperation.FormReportZMem));
		assertTrue(r.toString(), r.isError());
		// The refused Z produces no ZReportInfo.
		assertEquals(SerialKkm.BUFFER_SIZE, zReports.size());
		printWhenFull = true;
		Set<File> before = printed();
		r = queue.reportAndWait(new ReportRequest(KkmOperation.FormReportZMem));
		assertFalse(r.toString(), r.isError());
		// Numbered BUFFER_SIZE + 1: the refused attempt used no number.
		assertTrue(waitNew(before, "-z-report.txt").startsWith("Z-ОТЧЕТ " + (SerialKkm.BUFFER_SIZE + 1) + "\n"));

		String buffer = report(queue, KkmOperation.FormReportZService, "-z-buffer.txt");
		assertTrue(buffer, buffer.startsWith("Z-ОТЧЕТ 1\n") && buffer.contains("Z-ОТЧЕТ " + SerialKkm.BUFFER_SIZE + "\n"));
		before = printed();
		// A second service report succeeds but prints nothing because the first emptied the
		// buffer; the sleep gives the queue time to write anything it would.
		assertFalse(queue.reportAndWait(new ReportRequest(KkmOperation.FormReportZService)).isError());
		Thread.sleep(200);
		assertEquals("empty buffer printed again", before, printed());

		// paper out: reports are not held behind waiting receipts; a Z into the buffer needs no paper
		DeviceControl.execute("printer paper out");
		try {
			// This receipt is held for lack of paper; the X-report must fail with IOException
			// instead of waiting behind it.
			queue.print(new Operation());
			try {
				queue.reportAndWait(new ReportRequest(KkmOperation.FormReportX));
				fail("X-report printed without paper");
			} catch (IOException expected) {
			}
			assertEquals(0, queue.reportAndWait(new ReportRequest(KkmOperation.FormReportZMem)).getResult());
		} finally {
			DeviceControl.execute("printer ok");
		}

		// fiscal memory by dates needs the administrator password of the options; dates count whole
		// days (the HTML service menu sends today to today, both at midnight)
		Date from = DateUtils.truncate(new Date(), Calendar.DATE);
		Date to = from;
		// A wrong administrator password gives result 2.
		assertEquals(2, queue.reportAndWait(new ReportByDate(from, to, false, "wrong")).getResult());
		before = printed();
		assertFalse(queue.reportAndWait(new ReportByDate(from, to, true, "30")).isError());
		String fm = waitNew(before, "-fm-report.txt");
		// BUFFER_SIZE buffered, plus the printed one, plus the one stored while paper was out.
		assertTrue(fm, fm.matches("(?s).*Z-отчетов +" + (SerialKkm.BUFFER_SIZE + 2) + "\\n.*"));

		// the register in printer mode takes no reports
		PrinterQueue printerMode = queue(fiscal(new SerialPort("/dev/kkm-" + System.nanoTime()), true));
		try {
			// In printer mode, reportAndWait throws; the async report calls onUnsupport instead.
			printerMode.reportAndWait(new ReportRequest(KkmOperation.FormReportX));
			fail("report in printer mode");
		} catch (UnsupportedOperationException expected) {
		}
		final CountDownLatch unsupported = new CountDownLatch(1);
		printerMode.report(new ReportRequest(KkmOperation.FormReportZ, new ReportResultListener() {
			@Override
			public void onResult(ReportResult result) {
			}

			@Override
			public void onUnsupport() {
				unsupported.countDown();
			}

			@Override
			public void onFailure(Exception ex) {
			}
		}));
		assertTrue(unsupported.await(5, TimeUnit.SECONDS));
	}

	private Printer fiscal(SerialPort port, boolean printerMode) {
		KkmOptions options = new KkmOptions();
		options.setWidth(32);
		options.setAdminPassword("30");
		Printer printer = PrinterFactory.createFiscalPrinterInstance(DeviceType.FiscalPrinterStub, port, printerMode, options, control);
		// The listener can only be attached to a Kkm.
		if (printer instanceof Kkm) {
			((Kkm) printer).addKkmListener(new KkmListener() {
				@Override
				public void onError(Operation operation, String procedure, String message) {
				}

				@Override
				public void onEvent(String description) {
				}

				@Override
				public void onZReportInfo(ZReportInfo info) {
					zReports.add(info);
				}
			});
		}
		// Stub device state is shared, so a paper-out left by another test is cleared here.
		DeviceControl.execute("printer ok");
		return printer;
	}

	private PrinterQueue queue(Printer printer) {
		PrinterQueue queue = PrinterQueueFactory.createPrinterQueue(printer, null);
		Thread t = new Thread(queue, "KkmReportTest");
		// Daemon, so a queue thread that outlives tearDown doesn't keep the JVM alive.
		t.setDaemon(true);
		t.start();
		threads.add(t);
		return queue;
	}

	/** Runs the report, expects success and returns the text of the document it printed */
	private static String report(PrinterQueue queue, KkmOperation op, String kind) throws Exception {
		Set<File> before = printed();
		ReportResult r = queue.reportAndWait(new ReportRequest(op));
		assertFalse(r.toString(), r.isError());
		return waitNew(before, kind);
	}

	private static Set<File> printed() {
		File[] files = TestHome.file("printed").listFiles();
		return files == null ? new HashSet<File>() : new HashSet<File>(Arrays.asList(files));
	}

	/**
	 * Returns the first file with this suffix that wasn't in before, polling every 50 ms for up to
	 * 5 s, so older reports of the same kind never match.
	 */
	private static String waitNew(Set<File> before, String suffix) throws Exception {
		long deadline = System.currentTimeMillis() + 5000;
		do {
			for (File f : printed()) {
				if (!before.contains(f) && f.getName().endsWith(suffix)) {
					return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
				}
			}
			Thread.sleep(50);
		} while (System.currentTimeMillis() < deadline);
		throw new AssertionError("nothing printed: " + suffix);
	}
}

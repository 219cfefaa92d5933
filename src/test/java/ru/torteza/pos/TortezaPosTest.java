package ru.torteza.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import ru.torteza.TestHome;
import ru.torteza.stub.DeviceControl;

/**
 * Card payment on the POS terminal created from resources/dev/pos/config.properties, as
 * PosPaymentModule starts it (sum in kopecks, Sum.getBasicSum()).
 */
public class TortezaPosTest {

	/**
	 * Each result is either a CardPaymentResult or an ErrorCause. Results arrive through the
	 * listener after addPaymentJob returns, so they are taken with a timed poll.
	 */
	private final BlockingQueue<Object> results = new LinkedBlockingQueue<Object>();
	private final List<Integer> events = new CopyOnWriteArrayList<Integer>();

	private final PosResultListener resultListener = new PosResultListener() {
		@Override
		public void onSuccess(CardPaymentResult result) {
			results.add(result);
		}

		@Override
		public void onError(ErrorCause cause) {
			results.add(cause);
		}
	};

	private TortezaPos create() throws Exception {
		// A new data folder for each call, so the day totals of one test do not carry into
		// another.
		File data = new File(TestHome.get(), "data/pos-test-" + System.nanoTime());
		return TortezaPosFactory.create(TestHome.file("resources/dev/pos/config.properties"), data).getTortezaPos();
	}

	/**
	 * The sum is in kopecks, so 15000 is 150.00 RUB. The device lines run after the job is added,
	 * and the test fails if no result comes within 5 seconds.
	 */
	private Object pay(TortezaPos pos, int sum, String... lines) throws Exception {
		pos.addPaymentJob(new CashlessOperation(sum, "RUB", resultListener, events::add));
		for (String line : lines) {
			DeviceControl.execute(line);
		}
		Object r = results.poll(5, TimeUnit.SECONDS);
		assertTrue("no result", r != null);
		return r;
	}

	@Test
	public void goodPinIsApprovedAndBadPinDeclined() throws Exception {
		TortezaPos pos = create();
		assertTrue(pos.isOperable());
		Object r = pay(pos, 15000, "pos card 4111111111111111", "pos pin 1234");
		assertTrue(String.valueOf(r), r instanceof CardPaymentResult);
		CardPaymentResult ok = (CardPaymentResult) r;
		// The PAN is masked: the first six and last four digits stay.
		assertEquals("411111******1111", ok.getPan());
		assertEquals(6, ok.getAuthCode().length());
		assertTrue(ok.getReceipt(), ok.getReceipt().contains("СУММА 150.00 RUB"));
		assertEquals("[" + PosEventListener.WAIT_CARD + ", " + PosEventListener.ENTER_PIN + ", "
				+ PosEventListener.PROCESS_ONLINE + "]", events.toString());

		// A PIN of "12" is declined.
		assertEquals(PosResultListener.ErrorCause.Declined, pay(pos, 15000, "pos card 4111111111111111", "pos pin 12"));
	}

	@Test
	public void busyCancelOfflineDeclineAndCloseDay() throws Exception {
		TortezaPos pos = create();
		// A null event listener is accepted for a job.
		pos.addPaymentJob(new CashlessOperation(10, "RUB", resultListener, null));
		try {
			pos.addPaymentJob(new CashlessOperation(10, "RUB", resultListener, null));
			fail("second job while busy");
		} catch (TortezaPosException expected) {
		}
		try {
			pos.getBusinessDayModule().closeDay();
			fail("close day while busy");
		} catch (TortezaPosException expected) {
		}
		// Breaking the pending job ends it with Cancelled, which frees the terminal for the
		// payments below.
		pos.getBreakOperationModule().breakOperation();
		assertEquals(PosResultListener.ErrorCause.Cancelled, results.poll(5, TimeUnit.SECONDS));

		DeviceControl.execute("pos offline");
		try {
			assertTrue(!pos.isOperable());
			assertEquals(PosResultListener.ErrorCause.NoConnection, pay(pos, 10, "pos card 4111111111111111", "pos pin 1234"));
		} finally {
			// Put back online even when an assertion fails, so the payments below can connect.
			DeviceControl.execute("pos online");
		}
		DeviceControl.execute("pos decline");
		assertEquals(PosResultListener.ErrorCause.Declined, pay(pos, 10, "pos card 4111111111111111", "pos pin 1234"));
		// "pos decline" affected only the previous payment; this one is approved.
		assertTrue(pay(pos, 25000, "pos card 5500000000000004", "pos pin 4321") instanceof CardPaymentResult);

		// Only the approved payment is counted: 1 payment of 25000 kopecks, shown as 250.00. A
		// second close finds 0, so closing resets the count.
		BusinessDayModule.Result day = pos.getBusinessDayModule().closeDay();
		assertEquals(0, day.getCode());
		assertEquals("1", day.getAttributes().get("count"));
		assertTrue(day.getDoc(), day.getDoc().contains("СУММА 250.00"));
		day = pos.getBusinessDayModule().closeDay();
		assertEquals("0", day.getAttributes().get("count"));
	}
}

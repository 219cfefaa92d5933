package ru.torteza.srv.queue;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;

import ru.torteza.TestHome;
import ru.torteza.hardware.device.DeviceClass;
import ru.torteza.hardware.device.cashin.MoneyCollection;
import ru.torteza.operation.GroupOperation;
import ru.torteza.operation.Operation;
import ru.torteza.srv.api.event.Event;
import ru.torteza.srv.api.event.EventType;
import ru.torteza.srv.api.modem.ModemState;

public class QueueTest {

	private File dir;

	@Before
	public void setUp() throws Exception {
		TestHome.get();
		// Each test gets a new folder, so no queue file from an earlier test is read back.
		dir = Files.createTempDirectory(TestHome.get().toPath(), "queue").toFile();
	}

	private static Operation op(int id) {
		Operation o = new Operation();
		o.setIdOperation(id);
		o.setCheckNumber(id * 10);
		o.setDate(new Date());
		return o;
	}

	private static int[] ids(Operation[] ops) {
		int[] res = new int[ops.length];
		for (int i = 0; i < ops.length; i++) {
			res[i] = ops[i].getIdOperation();
		}
		return res;
	}

	/** Unsent payments survive a restart in the order they came, and what was sent is gone after it */
	@Test
	public void keepsUnsentItemsInOrderAcrossRestart() {
		// The data folder does not exist beforehand, so the reopened queue finds its items only if
		// Queue creates it.
		String file = new File(dir, "data/queue.obj").getPath();
		Queue q = new Queue(file, null);
		q.putOperation(op(1));
		GroupOperation group = new GroupOperation(op(2));
		q.putGroupOperation(group);
		q.putOperation(op(3));
		q.putMoneyCollection(new MoneyCollection(7, null, DeviceClass.CashAcceptor, new Date(), null));
		q.putEvent(new Event(EventType.RemoteCollection, "e1"));
		q.close();

		Queue q2 = new Queue(file, null);
		assertArrayEquals(new int[] {1, 2, 3}, ids(q2.getAllOperations()));
		assertArrayEquals(new int[] {1, 3}, ids(q2.getOperations()));
		assertEquals(1, q2.getGroupOperations().length);
		assertEquals(1, q2.getMoneyCollections().length);
		// Five items were put but the size is 4, so one of them is not counted.
		assertEquals(4, q2.getStatus().getSize());
		assertEquals("e1", q2.getEvents()[0].getMessage());

		// the agent deletes what the server took
		q2.deleteOperations(new Operation[] {q2.getOperations()[0]});
		q2.deleteEvents(q2.getEvents());
		q2.close();

		Queue q3 = new Queue(file, null);
		// Operation 1 was deleted, which leaves 2 (in the group) and 3 in arrival order.
		assertArrayEquals(new int[] {2, 3}, ids(q3.getAllOperations()));
		// With no events the queue gives null, while close-day reports give an empty array.
		assertNull(q3.getEvents());
		assertEquals(0, q3.getCloseDayReports().length);
		q3.close();
	}

	/** A damaged main file is replaced by its copy; a latest-value item is kept if it changed while being sent */
	@Test
	public void recoversFromCopyAndKeepsNewerValue() throws Exception {
		String file = new File(dir, "queue.obj").getPath();
		Queue q = new Queue(file, null);
		q.putOperation(op(5));
		ModemState sent = new ModemState();
		q.setModemState(sent);
		ModemState newer = new ModemState();
		q.setModemState(newer);
		// Deleting the state that was sent must not remove the newer one set after it.
		q.deleteModemState(sent);
		assertSame(newer, q.getModemState());
		q.close();

		try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
			// The first 8 bytes of the main file are overwritten, so only the copy can give back
			// operation 5.
			raf.seek(0);
			raf.write(new byte[] {1, 2, 3, 4, 5, 6, 7, 8});
		}
		Queue q2 = new Queue(file, null);
		assertArrayEquals(new int[] {5}, ids(q2.getOperations()));
		assertTrue(q2.getModemState() != null);
		// Falling back on the copy is not a disk error.
		assertFalse(q2.getStatus().isDiskError());
		q2.close();
	}

	/** A queue that cannot write its file reports a disk error and refuses a collection */
	@Test
	public void reportsDiskError() {
		final AtomicInteger errors = new AtomicInteger();
		// a folder in place of the file: it can be neither opened nor written
		Queue q = new Queue(dir.getPath(), new DiskErrorListener() {
			@Override
			public void onDiskError() {
				errors.incrementAndGet();
			}
		});
		// A folder in place of the file makes the queue report a disk error. putMoneyCollection
		// then returns false, and the listener hears it at least once.
		assertTrue(q.getStatus().isDiskError());
		assertFalse(q.putMoneyCollection(new MoneyCollection(8, null, DeviceClass.CashAcceptor, new Date(), null)));
		assertTrue(errors.get() > 0);
		q.close();
	}
}

package ru.torteza.hardware.device.cashin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import ru.torteza.TestHome;
import ru.torteza.cash.CashFactory;
import ru.torteza.cash.Keeper;
import ru.torteza.cash.Sum;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.hardware.device.DeviceClass;

/**
 * Collections of the cash box and what survives a reload of its file.
 */
public class CashBoxTest {

	@Test
	public void collectionsEmptyTheBoxForGoodAndAFailedSaveKeepsTheMoney() throws Exception {
		// A nanoTime suffix gives every run its own directory, so a box always starts from an
		// empty file.
		File dir = new File(TestHome.get(), "data/cash-box-test-" + System.nanoTime());
		CashFactory rub = CashFactory.getInstance("RUB");
		String path = new File(dir, "cash-acceptor.obj").getPath();
		CashUnit hundred = rub.getCashUnitByNominal(new Sum(100.0));
		CashUnit thousand = rub.getCashUnitByNominal(new Sum(1000.0));
		CashBox box = new CashBox(path, DeviceClass.CashAcceptor);
		box.addCash(hundred, 3);
		box.addCash(thousand);

		// Collecting one nominal takes 3 × 100 = 300; the 1000 note stays and survives the reload
		// below.
		Keeper taken = box.collect(hundred); // one nominal only
		assertEquals(new Sum(300.0), taken.getSum());
		box = new CashBox(path, DeviceClass.CashAcceptor);
		assertEquals(new Sum(1000.0), box.getKeeper().getSum());

		taken = box.collect();
		assertEquals(new Sum(1000.0), taken.getSum());
		// After a full collection the saved file reloads with no notes.
		assertEquals(0, new CashBox(path, DeviceClass.CashAcceptor).getCount());

		// the file can't be written: the collection fails and the money stays in the box
		File blocker = new File(dir, "blocked");
		// "blocked" is a regular file, so box.obj under it can never be created, and the box
		// reports a disk error at once.
		Files.write(blocker.toPath(), new byte[] {1});
		CashBox unsaved = new CashBox(new File(blocker, "box.obj").getPath(), DeviceClass.CoinAcceptor);
		assertTrue(unsaved.isDiskError());
		CashUnit ten = rub.getCoinUnitByNominal(new Sum(10.0));
		unsaved.addCash(ten, 2);
		assertNull(unsaved.collect());
		assertNull(unsaved.collect(ten));
		// Both failed collections leave the 2 × 10 = 20 in the box.
		assertEquals(new Sum(20.0), unsaved.getKeeper().getSum());

		// an unreadable file is reported (the terminal locks on it) and left as it is
		File brokenFile = new File(dir, "broken.obj");
		// Three bytes that do not form a saved box.
		Files.write(brokenFile.toPath(), new byte[] {1, 2, 3});
		CashBox broken = new CashBox(brokenFile.getPath(), DeviceClass.CashAcceptor);
		assertTrue(broken.isDiskError());
		assertEquals(0, broken.getCount());
		// Loading leaves a bad file exactly as it was.
		assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(brokenFile.toPath()));
		// The first successful save replaces the bad file and clears the disk error.
		broken.addCash(hundred);
		assertFalse(broken.isDiskError());
		assertEquals(1, new CashBox(brokenFile.getPath(), DeviceClass.CashAcceptor).getCount());
	}
}

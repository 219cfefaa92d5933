package ru.torteza.hardware.device.hopper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import ru.torteza.TestHome;
import ru.torteza.application.SimplePayoutManager;
import ru.torteza.cash.CashFactory;
import ru.torteza.cash.Keeper;
import ru.torteza.cash.Sum;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.hardware.device.DeviceClass;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.cashin.CashBox;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.stub.DeviceControl;

/**
 * The hopper stand-in pays change from the coins counted in the coin box, as TerminalApplication
 * builds it (coin acceptor box, flow-down box, SimplePayoutManager).
 */
public class HopperTest {

	/**
	 * The hopper reports state changes on its own thread while the test reads this list, so it
	 * must be a thread-safe list.
	 */
	private final List<Integer> states = new CopyOnWriteArrayList<Integer>();

	@Test
	public void paysChangeFromTheCoinBoxAndStopsOnAJam() throws Exception {
		// A fresh directory per run keeps box files from earlier runs from seeding the coin
		// counts.
		File dir = new File(TestHome.get(), "data/hopper-test-" + System.nanoTime());
		CashFactory rub = CashFactory.getInstance("RUB");
		CashUnit c1 = rub.getCoinUnitByNominal(new Sum(1.0));
		CashUnit c5 = rub.getCoinUnitByNominal(new Sum(5.0));
		CashUnit c10 = rub.getCoinUnitByNominal(new Sum(10.0));
		String coinPath = new File(dir, "coin-acceptor.obj").getPath();
		CashBox coinBox = new CashBox(coinPath, DeviceClass.CoinAcceptor);
		coinBox.addCash(c10, 1);
		coinBox.addCash(c5, 2);
		coinBox.addCash(c1, 3);
		BaseHopper hopper = HopperFactory.createInstance(DeviceType.HopperStub, new SerialPort("/dev/ttyS2"), coinBox,
				new CashBox(new File(dir, "coin-flowbox.obj").getPath(), DeviceClass.CoinAcceptor),
				new SimplePayoutManager(), null, states::add);
		// A payout before run() must be refused with HopperException.
		try {
			hopper.payout(new PayoutOperation(1700, 10000, null));
			fail("the hopper is not started");
		} catch (HopperException expected) {
		}
		hopper.run();
		File out = new File(TestHome.get(), "hopper-out");
		// Count the lines already in hopper-out so only this payout's lines are compared; the file
		// may hold earlier output.
		int printed = lines(out);

		Keeper given = pay(hopper, 1700, 10000);
		assertEquals(new Sum(17.0), given.getSum()); // 10 + 5 + 1 + 1
		assertEquals(4, given.getCount());
		// One printed line per coin given.
		assertEquals(4, lines(out) - printed);
		// A new CashBox on the same path reads what was persisted, so this checks that the removal
		// reached disk: 10 + 2×5 + 3×1 = 23, minus 17, leaves 6.
		CashBox reloaded = new CashBox(coinPath, DeviceClass.CoinAcceptor);
		assertEquals(new Sum(6.0), reloaded.getKeeper().getSum()); // 5 + 1 left

		// a jam after the first coin: the error is reported and only that coin leaves the box
		Result jammed = new Result() {
			@Override
			public void onProcess(int sumDispensed) {
				DeviceControl.execute("hopper jam");
			}
		};
		hopper.payout(new PayoutOperation(600, 10000, jammed));
		assertEquals("error", jammed.results.poll(5, TimeUnit.SECONDS));
		assertEquals(Integer.valueOf(1), states.get(states.size() - 1));
		// 600 kopecks starts with the 5-ruble coin, which jams after leaving, so only the 1-ruble
		// coin stays.
		assertEquals(new Sum(1.0), new CashBox(coinPath, DeviceClass.CoinAcceptor).getKeeper().getSum());
		try {
			hopper.payout(new PayoutOperation(100, 10000, null));
			fail("a jammed hopper pays nothing");
		} catch (HopperException expected) {
		}
		DeviceControl.execute("hopper ok");
		assertEquals(Integer.valueOf(0), states.get(states.size() - 1));

		// change the coins can't cover: the sample point sets no rest limit, so what there is goes;
		// then the box is empty and nothing is given
		assertEquals(new Sum(1.0), pay(hopper, 5000, 10000).getSum());
		// An empty box gives a Keeper with no coins, not an error.
		assertEquals(0, pay(hopper, 5000, 10000).getCount());
		assertEquals(0, new CashBox(coinPath, DeviceClass.CoinAcceptor).getCount());
	}

	/** @param sum change in kopecks, @param income paid in, kopecks (as the first-commit callers pass getBasicSum()) */
	private static Keeper pay(BaseHopper hopper, int sum, int income) throws Exception {
		Result r = new Result();
		hopper.payout(new PayoutOperation(sum, income, r));
		// Returns null if no callback comes within 5 s, which assertNotNull turns into a failure.
		Object result = r.results.poll(5, TimeUnit.SECONDS);
		assertNotNull(result);
		assertTrue(String.valueOf(result), result instanceof Keeper);
		return (Keeper) result;
	}

	private static int lines(File f) throws Exception {
		return f.isFile() ? Files.readAllLines(f.toPath(), StandardCharsets.UTF_8).size() : 0;
	}

	private static class Result extends DispenseAdapter {
		/**
		 * Capacity 1: a second callback for the same payout makes add throw IllegalStateException.
		 */
		final BlockingQueue<Object> results = new ArrayBlockingQueue<Object>(1);

		@Override
		public void onResult(Keeper keeper) {
			results.add(keeper);
		}

		@Override
		public void onError() {
			results.add("error");
		}
	}
}

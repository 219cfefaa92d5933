package ru.torteza.hardware.device.hopper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;

import ru.torteza.cash.Keeper;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.DeviceInfoListener;
import ru.torteza.hardware.device.cashin.CashBox;

/**
 * Общая часть драйверов хоппера. Монеты хоппера учитываются в кассете монетоприёмника: выданная
 * монета убирается из неё, сброшенная вниз переходит в нижнюю кассету. Набор монет для сдачи
 * подбирается жадно от большего номинала к меньшему из того, что есть в кассете, и утверждается
 * {@link PayoutManager}. Операции выполняются по одной в отдельном потоке, результат получает
 * слушатель. Драйвер устройства выдаёт одну монету ({@link #dispenseCoin}), принимает загрузку
 * ({@link #loadCoins}) и сообщает состояние ({@link #setState}).
 */
public abstract class BaseHopper extends Hopper implements Runnable {

	private static final Logger log = Logger.getLogger(BaseHopper.class);

	/** выдать наверх */
	public static final int TOP = 1;
	/** сбросить вниз */
	public static final int BOTTOM = 0;

	private final CashBox coinBox;
	private final CashBox flowDownBox;
	private final PayoutManager payoutManager;
	private final DeviceInfoListener infoListener;
	private final HopperStateListener stateListener;
	/**
	 * One daemon thread runs operations one at a time in the order they were submitted, and does
	 * not keep the JVM from exiting.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "HopperOperation");
		t.setDaemon(true);
		return t;
	});
	/**
	 * Starts at -1, so every operation throws until the driver calls setState(0).
	 */
	private volatile int state = -1;

	protected BaseHopper(CashBox coinBox, CashBox flowDownBox, PayoutManager payoutManager,
			DeviceInfoListener infoListener, HopperStateListener stateListener) {
		this.coinBox = coinBox;
		this.flowDownBox = flowDownBox;
		this.payoutManager = payoutManager;
		this.infoListener = infoListener;
		this.stateListener = stateListener;
	}

	/** Выдаёт одну монету наверх ({@link #TOP}) или вниз ({@link #BOTTOM}) */
	protected abstract void dispenseCoin(CashUnit cu, int where) throws HopperException, IOException;

	/** Устройству сообщают о загруженных монетах */
	protected abstract void loadCoins(CashUnit cu, int count) throws HopperException, IOException;

	/** Новое состояние устройства: 0 - исправен */
	protected void setState(int newState) {
		// Listeners are told on every call, even when the state has not changed.
		state = newState;
		if (stateListener != null) {
			stateListener.onState(newState);
		}
	}

	public int getState() {
		return state;
	}

	/** Сведения об устройстве получены */
	protected void setInfo(DeviceInfo info) {
		if (infoListener != null) {
			infoListener.onDeviceInfo(info);
		}
	}

	@Override
	public void add(CashUnit cu, int count) throws HopperException, IOException {
		if (state != 0) {
			throw new HopperException("Hopper is not ready, state " + state);
		}
		loadCoins(cu, count);
	}

	@Override
	public boolean isFlowDownSupported() {
		return flowDownBox != null;
	}

	@Override
	public void payout(final PayoutOperation operation) throws HopperException {
		if (state != 0) {
			throw new HopperException("Hopper is not ready, state " + state);
		}
		log.info("Payout " + operation);
		final Map<CashUnit, Integer> set = choose(operation.getSum());
		// With no payout manager the greedy set is dispensed as it is, even if it falls short of
		// the sum.
		if (payoutManager != null && !payoutManager.canGive(set, operation.getSum(), operation.getIncome())) {
			log.info("Payout manager refused the coin set " + set);
			// A refusal reports an empty Keeper to the listener at once, on the caller's thread,
			// not on the hopper thread.
			operation.getListener().onResult(new Keeper());
			return;
		}
		executor.execute(() -> dispense(set, TOP, true, null, operation.getListener()));
	}

	@Override
	public void clear(final DispenseAdapter listener, final int where, Keeper keeper) throws HopperException {
		if (state != 0) {
			throw new HopperException("Hopper is not ready, state " + state);
		}
		// A null keeper gives an empty set, and the listener then gets onResult with an empty
		// Keeper.
		final Map<CashUnit, Integer> set = keeper == null ? new LinkedHashMap<CashUnit, Integer>() : keeper.getCashUnits();
		log.info("Clear hopper " + (where == TOP ? "to top" : "to bottom") + ": " + set);
		// fromBox is false here, so coins from the box are not taken out of the coin box by this
		// code.
		executor.execute(() -> dispense(set, where, false, null, listener == null ? new DispenseAdapter() : listener));
	}

	@Override
	public void flowDownCoins(Keeper target, final DispenseAdapter listener) throws HopperException {
		if (flowDownBox == null) {
			throw new HopperException("Flow down is not supported");
		}
		if (state != 0) {
			throw new HopperException("Hopper is not ready, state " + state);
		}
		final Map<CashUnit, Integer> set = new LinkedHashMap<CashUnit, Integer>();
		for (Map.Entry<CashUnit, Integer> e : coinBox.getKeeper().getCashUnits().entrySet()) {
			// Only coins named in the target are dropped. Example: 20 in the box and 12 wanted
			// means 8 are dropped. Coins not in the target, or a null target, drop nothing.
			Integer want = target == null ? null : target.getCashUnits().get(e.getKey());
			if (want != null && e.getValue() > want) {
				set.put(e.getKey(), e.getValue() - want);
			}
		}
		log.info("Flow down " + set);
		executor.execute(() -> dispense(set, BOTTOM, true, flowDownBox, listener == null ? new DispenseAdapter() : listener));
	}

	/** Жадный подбор монет на сумму из того, что есть в кассете */
	private Map<CashUnit, Integer> choose(int sum) {
		List<Map.Entry<CashUnit, Integer>> coins = new ArrayList<Map.Entry<CashUnit, Integer>>(
				coinBox.getKeeper().getCashUnits().entrySet());
		// Largest nominal first. Example: sum 70 with 50x2, 20x1 and 10x5 in the box gives 50x1
		// and 20x1.
		coins.sort(Comparator.comparing((Map.Entry<CashUnit, Integer> e) -> e.getKey().getNominal()).reversed());
		Map<CashUnit, Integer> set = new LinkedHashMap<CashUnit, Integer>();
		int rest = sum;
		for (Map.Entry<CashUnit, Integer> e : coins) {
			int nominal = e.getKey().getNominal().getBasicSum();
			// Coins with a zero or negative basic sum are skipped, which keeps the division from
			// failing.
			if (nominal <= 0) {
				continue;
			}
			int count = Math.min(rest / nominal, e.getValue());
			if (count > 0) {
				set.put(e.getKey(), count);
				rest -= count * nominal;
			}
		}
		// Whatever is left in rest is not checked here, so the set can come to less than the sum.
		return set;
	}

	/**
	 * Выдаёт монеты по одной.
	 *
	 * @param fromBox убирать ли выданные монеты из кассеты
	 * @param toBox   кассета, в которую попадают монеты (null - никуда)
	 */
	private void dispense(Map<CashUnit, Integer> set, int where, boolean fromBox, CashBox toBox, DispenseAdapter listener) {
		Keeper given = new Keeper();
		int sum = 0;
		try {
			for (Map.Entry<CashUnit, Integer> e : set.entrySet()) {
				for (int i = 0; i < e.getValue(); i++) {
					// The box is changed one coin at a time, only after that coin has been
					// dispensed, so the counts follow what really left the hopper.
					dispenseCoin(e.getKey(), where);
					given.addCash(e.getKey());
					if (fromBox) {
						coinBox.addCash(e.getKey(), -1);
					}
					if (toBox != null) {
						toBox.addCash(e.getKey());
					}
					sum += e.getKey().getNominal().getBasicSum();
					// sumDispensed is a running total, not the value of this one coin.
					listener.onProcess(sum);
				}
			}
		} catch (Exception ex) {
			log.error("Dispense failed, given " + given, ex);
			listener.onError();
			return;
		}
		log.info("Dispensed " + given);
		listener.onResult(given);
	}
}

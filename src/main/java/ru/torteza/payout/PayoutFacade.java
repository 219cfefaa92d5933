package ru.torteza.payout;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

import ru.torteza.hardware.currency.Cash;
import ru.torteza.hardware.currency.Denomination;
import ru.torteza.hdw.dev.cpd.CashOutModule;
import ru.torteza.storage.cash.Box;
import ru.torteza.storage.cash.BoxInfo;

/**
 * Выдача купюр через зарегистрированные диспенсеры: что можно выдать и расчёт выдачи.
 */
public final class PayoutFacade {

	private static final Logger log = Logger.getLogger(PayoutFacade.class);

	/**
	 * The list is copy-on-write, so precalc and allAvailableDenominations can iterate it while
	 * devices register.
	 */
	private static final List<CashOutModule> modules = new CopyOnWriteArrayList<CashOutModule>();

	private PayoutFacade() {
	}

	/** Регистрирует диспенсер (повторная регистрация ничего не меняет) */
	public static void registerDevice(CashOutModule module) {
		// Null is ignored, and a module equal to a registered one is not added twice.
		if (module != null && !modules.contains(module)) {
			modules.add(module);
			log.info("Registered cash out module " + module);
		}
	}

	/** @return все купюры в исправных кассетах выдачи всех диспенсеров */
	public static Cash allAvailableDenominations() {
		Cash cash = new Cash();
		for (CashOutModule m : modules) {
			cash.add(m.getStore().getAvailable());
		}
		return cash;
	}

	/**
	 * Рассчитывает выдачу суммы из исправных кассет выдачи: от большего номинала к меньшему
	 * (стратегия "greedy"). Если сумму нельзя набрать целиком, выдаётся наибольшая возможная часть.
	 *
	 * @throws IllegalArgumentException для неизвестной стратегии
	 */
	public static Payout precalc(PayoutRequest request) {
		// A null strategy is handled as "greedy".
		if (request.getStrategy() != null && !"greedy".equals(request.getStrategy())) {
			throw new IllegalArgumentException("Unknown payout strategy " + request.getStrategy());
		}
		String currency = request.getSum().getCurrency();
		List<Payout.Step> candidates = new ArrayList<Payout.Step>();
		for (CashOutModule m : modules) {
			for (Box b : m.getStore().getBoxes()) {
				// Only operable boxes of type DISPENSE take part. Reject and broken cassettes are
				// never planned.
				if (b.getBoxInfo().getType() != BoxInfo.DISPENSE || !b.getPhysicalBox().isOperable()) {
					continue;
				}
				for (Map.Entry<Denomination, Integer> e : b.getCounts().entrySet()) {
					// Denominations without a currency, or in another currency, are skipped.
					if (e.getKey().getCurrency() != null && e.getKey().getCurrency().equals(currency)) {
						candidates.add(new Payout.Step(m, b.getId(), e.getKey(), e.getValue()));
					}
				}
			}
		}
		// Descending nominal order. The sort is stable, so equal nominals keep registration and
		// box order.
		candidates.sort(Comparator.comparingLong((Payout.Step s) -> s.denomination.getNominal()).reversed());
		// остаток в копейках, номиналы купюр - в рублях
		long rest = request.getSum().getMinorSum();
		List<Payout.Step> steps = new ArrayList<Payout.Step>();
		for (Payout.Step c : candidates) {
			long nominal = c.denomination.getNominal() * 100;
			// A non-positive nominal is skipped, which also prevents division by zero.
			if (nominal <= 0) {
				continue;
			}
			// The count never exceeds the box count, so the int cast cannot overflow.
			int count = (int) Math.min(rest / nominal, c.count);
			if (count > 0) {
				steps.add(new Payout.Step(c.module, c.box, c.denomination, count));
				rest -= (long) count * nominal;
			}
		}
		// A partial plan is still returned. With 500 x1 and 200 x3, a request for 600 takes 500
		// and leaves 100 unpaid.
		if (rest > 0) {
			log.info("Payout " + request + " can't be made in full, rest " + rest);
		}
		return new Payout(request, steps);
	}
}

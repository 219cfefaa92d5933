package ru.torteza.payout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

import ru.torteza.hardware.currency.Cash;
import ru.torteza.hardware.currency.Denomination;
import ru.torteza.hardware.currency.Sum;
import ru.torteza.hdw.dev.cpd.CashOutModule;
import ru.torteza.storage.cash.Box;
import ru.torteza.storage.cash.BoxInfo;
import ru.torteza.storage.cash.Transfer;

/**
 * Рассчитанная выдача: какие кассеты каких устройств сколько купюр выдают.
 */
public class Payout {

	private static final Logger log = Logger.getLogger(Payout.class);

	/** Шаг выдачи */
	static class Step {
		/**
		 * Module and box identify the cassette, and count is the number of notes of this
		 * denomination to take from it.
		 */
		final CashOutModule module;
		final int box;
		final Denomination denomination;
		final int count;

		Step(CashOutModule module, int box, Denomination denomination, int count) {
			this.module = module;
			this.box = box;
			this.denomination = denomination;
			this.count = count;
		}

		@Override
		public String toString() {
			return count + " x " + denomination + " from box " + box;
		}
	}

	private final PayoutRequest request;
	private final List<Step> steps;

	Payout(PayoutRequest request, List<Step> steps) {
		this.request = request;
		// The list is copied and wrapped as unmodifiable, so changes to the caller's list do not
		// alter the payout.
		this.steps = Collections.unmodifiableList(new ArrayList<Step>(steps));
	}

	public PayoutRequest getRequest() {
		return request;
	}

	/** @return купюры, которые будут выданы */
	public Cash getPlanned() {
		// These are planned notes; the notes actually given, which may be fewer, arrive in
		// PayoutResult.
		Cash cash = new Cash();
		for (Step s : steps) {
			cash.add(s.denomination, s.count);
		}
		return cash;
	}

	/**
	 * Выдаёт купюры в отдельном потоке; ход и итог получает слушатель. Невыданные устройством
	 * купюры шага переносятся в кассету отбраковки.
	 */
	public void makePayout(final PayoutListener listener) {
		// This returns at once, and the listener is called on the "Payout" thread. The thread is a
		// daemon, so it does not keep the JVM alive.
		Thread t = new Thread(() -> run(listener), "Payout");
		t.setDaemon(true);
		t.start();
	}

	private void run(PayoutListener listener) {
		log.info("Payout " + request + ": " + steps);
		Cash totals = new Cash();
		List<Sum> progress = new ArrayList<Sum>();
		for (Step s : steps) {
			int given;
			try {
				given = s.module.dispense(s.box, s.count);
			} catch (Exception ex) {
				log.error("Dispense failed: " + s, ex);
				// After an exception, no later step runs and no notes go to the reject box.
				// onResult still reports what was given so far.
				break;
			}
			// The device count is clamped to 0..count: -1 becomes 0, and 7 given of 5 asked
			// becomes 5.
			given = Math.max(0, Math.min(given, s.count));
			if (given > 0) {
				s.module.getStore().dispensed(s.box, s.denomination, given);
				totals.add(s.denomination, given);
				progress.add(new Sum((double) s.denomination.getNominal() * given, s.denomination.getCurrency()));
				// The listener gets a copy, so later steps do not change a list it already holds.
				listener.onProgress(new ArrayList<Sum>(progress));
			}
			// The first short step ends the payout; its missing notes are moved to the reject box.
			if (given < s.count) {
				moveToReject(s, s.count - given);
				log.error("Box " + s.box + " gave " + given + " of " + s.count);
				break;
			}
		}
		log.info("Payout result: " + totals);
		listener.onResult(new PayoutResult(totals));
	}

	private void moveToReject(Step s, int count) {
		// Only the first REJECT box receives the notes. With no reject box, nothing is moved.
		for (Box b : s.module.getStore().getBoxes()) {
			if (b.getBoxInfo().getType() == BoxInfo.REJECT) {
				Cash c = new Cash();
				c.add(s.denomination, count);
				s.module.getStore().transferred(Collections.singletonList(new Transfer(s.box, b.getId(), c)));
				return;
			}
		}
	}
}

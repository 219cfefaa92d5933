/*
 * Reacts to each cash-keeper change during an NTS payment by recomputing the amounts and pushing
 * them to the sum screen. update records the keeper in the session, asks NtspayPayDetector for the
 * commission result and whether payment is allowed, and then hands both to ViewUpdater on the AWT
 * event queue, so all screen work runs on the event thread. ViewUpdater redraws the screen. When
 * auto-finish is on and payment is allowed, it also queues a "Next" action on the stored
 * ScreenListener.
 */
package ru.torteza.module.input.ntspay;

import java.awt.EventQueue;

import org.apache.log4j.Logger;

import ru.torteza.app.session.Session;
import ru.torteza.cash.Keeper;
import ru.torteza.cash.Sum;
import ru.torteza.cash.manager.observer.KeeperObserver;
import ru.torteza.gui2.screen.CommonSumScreen;
import ru.torteza.gui2.screen.ScreenListener;
import ru.torteza.module.payment.CashMobuleHelper;
import ru.torteza.reference.service.Service;
import ru.torteza.service.comission.SumResult;

public class NtspayCurrencyKeeperListener implements KeeperObserver {
	private CommonSumScreen css;

	private Sum requireSum;

	private Sum requireProvSum;

	private Service service;

	private NtspayPayDetector detector;

	private boolean autoFinishPayment;

	private ScreenListener listener;

	private Logger log;

	NtspayCurrencyKeeperListener(CommonSumScreen css, Sum requireSum, Sum requireProvSum, Service service, NtspayPayDetector detector,
			boolean autoFinishPayment, ScreenListener listener) {
		this.css = css;
		this.requireSum = requireSum;
		this.requireProvSum = requireProvSum;
		this.service = service;
		this.detector = detector;
		this.autoFinishPayment = autoFinishPayment;
		this.listener = listener;

		log = Logger.getLogger("pay");
	}

	public void update(Keeper keeper, Sum sum) {
		Session.getInstance().setCurrentKeeper(keeper);

		// The result and canPay are computed here, before queuing, so the runnable redraws these
		// values and does not recompute them.
		SumResult sr = detector.calculate(keeper);

		// Logging is skipped while the keeper sum is empty, so calls made before any money is
		// inserted do not fill the log.
		if (!keeper.getSum().isEmpty()) {
			log.info("--> Get sum : " + sum);
			log.info("Keeper      : " + keeper.getSum() + ", " + keeper);
			log.info("Amount      : " + sr);
			log.info("Require     : " + requireSum);
			log.info("RequireProv : " + requireProvSum);
		}

		EventQueue.invokeLater(new ViewUpdater(keeper, sr, detector.canPay(sr)));
	}


	public void notifyNoMoreNeed() {
		//all need a sum received
	}

	/**
	 * Carries the values computed in update onto the event thread, where it refreshes the screen.
	 */
	private class ViewUpdater implements Runnable {
		private Keeper keeper;

		private SumResult sr;

		private boolean canPay;

		ViewUpdater(Keeper keeper, SumResult sr, boolean canPay) {
			this.keeper = keeper;
			this.sr = sr;
			this.canPay = canPay;
		}

		public void run() {
			// The target sum shown is the provider-side sum when one was given, and the plain
			// required sum otherwise.
			css.updateSums(keeper.getSum(),
					                            null,
					                            (requireProvSum == null ? requireSum : requireProvSum),
					                            null,
					                            null,
					                            sr,
					                            new Sum(),
					                            canPay,
					                            sr.getIncome().isEmpty(),
					                            CashMobuleHelper.isAllowCBC(service, !keeper.getCashSum().isEmpty()));

			//auto finish payment
			if (autoFinishPayment && canPay) {
				// This is queued again instead of being called directly, so "Next" fires only
				// after the current redraw has finished; the cancel callback passed with it does
				// nothing.
				EventQueue.invokeLater(new Runnable() {
					public void run() {
						listener.onAction("Next", null, new Runnable() {
							public void run() {
							}
						});
					}
				});
			}
		}
	}
}

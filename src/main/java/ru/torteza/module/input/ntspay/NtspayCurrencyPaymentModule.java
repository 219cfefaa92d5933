/*
 * Runs a cash payment for one service: it shows the sum-entry screen, accepts notes and coins up
 * to a maximum through the cash manager, and then either pays, offers a related child service, or
 * cancels and returns the inserted money as change. _startPayment resolves the service,
 * commission, currency rate and required sum, then builds the pay detector and keeper listener
 * that the later steps share. Screen actions, cancel requests and dialog answers all go through
 * _cancel or LocalScreenListener into process, which fills the session pack and calls startPayout.
 * A separate path freezes the keeper, takes a PIN, activates a cash back card on a background task
 * and adds that card to the keeper.
 */
package ru.torteza.module.input.ntspay;

import i18n.B;

import java.awt.EventQueue;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.app.AppEnvironment;
import ru.torteza.app.MathCommissionCalculator;
import ru.torteza.app.ProblemNotifier;
import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.app.context.ApplicationContext;
import ru.torteza.app.session.Pack;
import ru.torteza.app.session.Payment;
import ru.torteza.app.session.Session;
import ru.torteza.app.task.Task;
import ru.torteza.application.ContentScreenAdapterKbr;
import ru.torteza.cash.CashFactory;
import ru.torteza.cash.Keeper;
import ru.torteza.cash.Sum;
import ru.torteza.cash.currency.CurrencyUtil;
import ru.torteza.cash.manager.CashManager;
import ru.torteza.cash.manager.observer.KeeperObserver;
import ru.torteza.cash.unit.CashBackCard;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.cbc.BasePinCodeScreen;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.gui.screen.popup.dialog.custom.CustomDialogListener;
import ru.torteza.gui.screen.popup.dialog.custom.CustomPopupDialog;
import ru.torteza.gui.utils.menu.MenuByServiceIdVisitor;
import ru.torteza.gui.utils.menu.MenuUtils;
import ru.torteza.gui2.screen.ActionType;
import ru.torteza.gui2.screen.CommonSumScreen;
import ru.torteza.gui2.screen.ScreenAdapter;
import ru.torteza.gui2.screen.ScreenListener;
import ru.torteza.intent.BackIntent;
import ru.torteza.intent.ExitIntent;
import ru.torteza.intent.Intent;
import ru.torteza.media.MediaPlayer;
import ru.torteza.module.ModuleHelper;
import ru.torteza.module.PackUtility;
import ru.torteza.module.input.Environment;
import ru.torteza.module.payment.BasePaymentModule;
import ru.torteza.module.payment.CashMobuleHelper;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.service.Service;
import ru.torteza.reference.service.ServiceLimit;
import ru.torteza.sequence.SequenceManager;
import ru.torteza.service.comission.Commission;
import ru.torteza.service.comission.SumResult;
import ru.torteza.srv.api.cbc.ActivationResult;
import ru.torteza.srv.api.cbc.ActivationResultType;
import ru.torteza.srv.connector.ConnectorException;

/**
 * Сквозной платежный модуль.
 *
 */
public class NtspayCurrencyPaymentModule extends BasePaymentModule {

	/**
	 * Built once by the dialog factory under the key "cbc" and reused for every card entry;
	 * onAction re-initialises it with the current locale before each showing.
	 */
	private BasePinCodeScreen pinScreen = (BasePinCodeScreen) ComponentFactory.getInstance().createDialogPanel("cbc");
	/**
	 * The same instance is set on the sum screen and handed to the keeper listener, so both screen
	 * buttons and keeper events reach onAction.
	 */
	private ScreenListener listener = new LocalScreenListener();
	private Logger log = Logger.getLogger("pay");
	/**
	 * Callback that the sum screen passes with each action; it is stored in onAction and run after
	 * devices are re-enabled or when the module hands off to another menu item.
	 */
	private Runnable cancelListener;
	private NtspayCurrencyKeeperListener keeperListener;
	private NtspayPayDetector payDetector;
	/**
	 * Keeper frozen by disabling the cash manager when a card action starts; it is kept while the
	 * PIN is entered and activated, then re-enabled and reset to null.
	 */
	private Keeper cbcKeeper;
	/**
	 * Upper input limit given to the cash manager and used as the card activation limit when no
	 * pay-tool limit is set.
	 */
	private Sum max;
	/**
	 * Fixed operation sum from the pack, or null for a free amount; its presence decides whether
	 * the child-service redirect is tried.
	 */
	private Sum operProvider;
	private Service service;
	/**
	 * When non-null, its min and max sums take precedence over service limits in the redirect
	 * checks and the card activation limit.
	 */
	private ServiceLimit payToolServiceLimit;
	private double nds;

	public NtspayCurrencyPaymentModule(ApplicationContext context) {
		super(context);
		try {
			// Reads the "nds" property with the default "0.24"; if parsing throws, the error is
			// logged and 0.24 is used, so nds is always set after construction.
			nds = Double.parseDouble(AppDefaults.getInstance().getProperty("nds", "0.24"));

		} catch (Exception e) {
			log.error(e, e);
			nds = 0.24;
		}

	}

	/**
	 * Prepares the payment and starts accepting cash. The keeper listener is created before
	 * enableCashManager, because that call registers it with the cash manager. If the service has
	 * a currency code but no rate is found, the problem is reported, an exit intent cancels the
	 * module, and no screen is shown.
	 */
	@Override
	public void _startPayment(Environment environment, CommonSumScreen sumScreen, KeeperObserver externalObserver) {

		// Saves the pack as it stands before any sums are changed.
		Session.getInstance().setCorrectPack(Session.getInstance().getPack());
		
		this.environment = environment;
		// Clears any card keeper left from an earlier run of this module instance.
		cbcKeeper = null;
		log.info("Open ntspay payment module");
		PackUtility.printPack("Payment pack", Session.getInstance().getPack());

		MenuItem mi = environment.getMenuItem();
		// A service or commission already on the pack takes precedence over the menu item's.
		service = Session.getInstance().getPack().getService() == null ? mi.getService() : Session.getInstance()
				.getPack().getService();

		Commission c = Session.getInstance().getPack().getCommission() == null ? mi.getCommission() : Session
				.getInstance().getPack().getCommission();

		Sum min = service.getMinSum();

		max = service.getMaxInputSum();
		// A missing or empty input maximum falls back to the service's overall maximum sum.
		if (max == null || max.isEmpty()) {
			max = service.getMaxSum();
		}

		operProvider = Session.getInstance().getPack().getOperationSum();

		//надо перенести проверку в потоку...
		log.info("Service currency: " + service.getCurrencyCode());
		Double rate = CurrencyUtil.getRate(service.getCurrencyCode(), service.getId());
		log.info("Currency rate: " + rate);

		// A service with a null or empty currency code continues even when rate is null.
		if (service.getCurrencyCode() != null && !service.getCurrencyCode().isEmpty() && rate == null) {
			ProblemNotifier.notifyProblem("Can't get currency rate: " + service.getCurrencyCode());
			cancel(new ExitIntent(context, 2));
			return;
		}
		// An empty Sum replaces a missing minimum, so the comparisons below and the detector never
		// receive null.
		if (min == null) {
			min = new Sum();
		}
		log.info("min sum=" + min + ", max=" + max + ", operation sum=" + operProvider);
		// A fixed operation sum below the minimum lowers the minimum to it. For example, with min
		// 100 and operation sum 50, min becomes 50, so the fixed amount is still accepted.
		if (min != null && operProvider != null && operProvider.compareTo(min) < 0) {
			log.info("Fix min sum to=" + operProvider);
			min = operProvider;
		}
		// The required sum is taken from the first rule that yields a value: the operation sum
		// with the pack's commission c, then equal min and max, then a non-empty min. The last two
		// rules use the menu item's commission.
		Sum requireSum = null;
		if (operProvider != null && !operProvider.isEmpty()) {
			requireSum = MathCommissionCalculator.calculateMin(operProvider, rate, nds, c);
		}
		// Equal min and max runs the same calculation as the next branch; it only differs in which
		// branch runs first.
		if (requireSum == null && min != null && min.equals(max)) {
			requireSum = MathCommissionCalculator.calculateMinNonNominal(min, rate, nds, mi.getCommission());
		}

		if (requireSum == null && min != null && !min.isEmpty()) {
			requireSum = MathCommissionCalculator.calculateMinNonNominal(min, rate, nds, mi.getCommission());
		}

		if (requireSum != null) {
			log.info("Required sum: " + requireSum);
		}
		// The listener is attached before the screen is shown, so the first button press reaches
		// the module.
		sumScreen.setListener(listener);
		context.showScreen(new ContentScreenAdapterKbr(sumScreen));
		payDetector = new NtspayPayDetector(service, c, min, operProvider, rate, nds);
		keeperListener = new NtspayCurrencyKeeperListener(sumScreen, requireSum, operProvider, service, payDetector,
				service.isAutoFinishPayment(), listener);
		// Starts accepting cash with the session's current keeper, which may be null.
		enableCashManager(Session.getInstance().getCurrentKeeper());

	}

	@Override
	public void cancel(Intent intent) {
		_cancel(intent);
	}

	/**
	 * A null parent passes false for whether cash back cards are already held, so the
	 * allowed-device choice then assumes no cards.
	 */
	private void enableCashManager(Keeper parent) {
		if (parent != null) {
			log.info("Enable cash manager with keeper: " + parent);
		}

		CashManager.getDefaultInstance().enable(parent, max, environment.getAllowedNotes(),
				environment.getAllowedCoins(), keeperListener,
				CashMobuleHelper.getAllowDevices(service, parent == null ? false : !parent.getCashBackCards().isEmpty()),
				false);
	}

	/**
	 * Cancel handling depends on the keeper. An empty keeper is processed directly. Money that
	 * arrives while devices are being disabled blocks Back. A payable sum asks whether to finish
	 * the payment. An unpayable sum asks whether to cancel or keep inserting cash.
	 */
	private void _cancel(final Intent intent) {

		log.info("Cancel was requested on payment module");
		Keeper current = CashManager.getDefaultInstance().current();
		// A timeout intent only changes the question text from the cancel message to the timeout
		// message.
		final boolean timeout = intent.getType() == Intent.TIMEOUT;

		if (current.getSum().isEmpty()) {
			log.info("Keeper is empty. Disable cash devices");
			// disable returns the final keeper, which can hold money inserted after the emptiness
			// check above.
			final Keeper keeper = CashManager.getDefaultInstance().disable();
			if (keeper.getSum().isEmpty()) {
				log.info("Keeper is empty. Process intent");
				// With nothing inserted, the empty keeper is stored on the pack and the intent
				// runs without payout.
				Session.getInstance().getPack().setKeeper(keeper);
				intent.process();
			} else {
				log.info("New keeper state: " + keeper);
				// A Back intent cannot leave with money inside, so acceptance resumes with the
				// same keeper.
				if (intent.getType() == Intent.BACK) {
					log.info("Can't do back action. Enable devices again");
					enableCashManager(keeper);
				} else {

					if (payDetector.canPay(payDetector.calculate(keeper))) {
						log.info("Payment can be processed, ask question");

						final String messageId = timeout ? "Dialog.payment.timeout" : "Dialog.payment.cancel";
						// The dialog is built and shown on the AWT event thread.
						EventQueue.invokeLater(new Runnable() {
							@Override
							public void run() {
								DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Question,
										B.get(messageId, environment.getLocale()), 20,
										DC.cases(5, environment.getLocale()), UserCase.Ok);
								dialog.addListener(new DialogListener() {
									@Override
									public void dialogClosed(UserCase userCase) {
										log.info("User make choise " + userCase);
										// Cancel goes through process, which refunds the whole
										// income as change; any other answer resumes cash
										// acceptance.
										if (userCase == UserCase.Cancel) {
											log.info("Process cancel");
											process(keeper, userCase, timeout);
										} else {
											log.info("Enable devices again");
											enableCashManager(keeper);
											// FIXME надо подумать, что тут нужно делать
											cancelListener.run();
										}
									}
								});
								dialog.show(context.getShell());
							}
						});
					} else {
						log.info("Payment can't be processed. Cancel payment");
						process(keeper, UserCase.Cancel, timeout);
					}
				}

			}
		} else {
			log.info("Keeper is not empty. Disable cash devices");
			if (payDetector.canPay(payDetector.calculate(current))) {
				log.info("The amount is sufficient for the payment, ask question");
				// Devices are disabled before asking, so the sum cannot change while the user
				// decides.
				final Keeper keeper = CashManager.getDefaultInstance().disable();
				final String messageId = timeout ? "Dialog.payment.timeout" : "Dialog.payment.cancel";
				EventQueue.invokeLater(new Runnable() {
					@Override
					public void run() {
						DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Question,
								B.get(messageId, environment.getLocale()), 20,
								DC.cases(4, environment.getLocale()), UserCase.Ok);
						dialog.addListener(new DialogListener() {
							@Override
							public void dialogClosed(UserCase userCase) {
								log.info("User make choise " + userCase);
								// Every answer goes to process: Ok pays, and any other choice
								// cancels with full change.
								process(keeper, userCase, timeout);
							}
						});
						dialog.show(context.getShell());
					}
				});

			} else {
				log.info("The amount is NOT sufficient for the payment, ask question");
				final Keeper keeper = CashManager.getDefaultInstance().disable();
				// Plays the below-minimum sound before offering to cancel or continue.
				MediaPlayer.getInstance().play("under_min_sum.mp3");
				EventQueue.invokeLater(new Runnable() {
					@Override
					public void run() {
						DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Question,
								B.get("Dialog.payment.cancel.continue", environment.getLocale()), 20,
								DC.cases(5, environment.getLocale()), UserCase.Cancel);
						dialog.addListener(new DialogListener() {
							@Override
							public void dialogClosed(UserCase userCase) {
								log.info("User make choise " + userCase);
								if (userCase == UserCase.Cancel) {
									log.info("Disable cash devices");
									process(keeper, userCase, timeout);
								} else {
									enableCashManager(keeper);
									// FIXME надо подумать, что тут нужно делать
									cancelListener.run();
								}
							}
						});
						dialog.show(context.getShell());
					}
				});

			}

		}
	}

	
	/**
	 * Applies the user's decision to the pack and always ends with startPayout, except when the
	 * keeper is empty or a child menu item is opened instead. With a divide sum, one payment may
	 * first be split into several; after that, packs with one payment and packs with several are
	 * filled differently.
	 */
	private void process(Keeper keeper, UserCase userCase, boolean timeout) {
		log.info("Begin process payment, action=" + userCase + ", timeout=" + timeout);

		// An empty keeper here means the question dialog was answered twice; it is reported, and
		// nothing is paid or refunded.
		if (keeper.getSum().isEmpty()) {
			// такого быть не должно. двойное нажатие в окне вопроса по прерыванию
			// платежа
			ProblemNotifier.notifyProblem("#001");
			log.error("Double click?");
			return;
		}
		Pack pkg = Session.getInstance().getPack();
		pkg.setKeeper(keeper);
		SumResult sumResult = payDetector.calculate(keeper);

		// Splitting happens only for an Ok answer on a single-payment pack whose service has a
		// non-empty divide sum.
		if (Session.getInstance().getPack().getService().getDivideSum() != null
				&& !Session.getInstance().getPack().getService().getDivideSum().isEmpty() && userCase == UserCase.Ok
				&& pkg.getPayments().size() == 1) {
			// получаем общю сумму
			Sum totalInput = new Sum(sumResult.getOut());
			Sum divSum = Session.getInstance().getPack().getService().getDivideSum();
			log.info("Общая сумма платежа " + totalInput + ", необходимо разделить на суммы: " + divSum);

			// This counts the extra payments. For example, out 2500 with divide 1000 gives 2, the
			// remainder 500 raises it to 3, and the decrement leaves 2 extra, so there are 3
			// payments of 1000. Out 3000 has no remainder and also gives 2 extra.
			int count = totalInput.getBasicSum() / divSum.getBasicSum();
			if (!totalInput.divRest(divSum).isEmpty()) {
				count++;
			}
			count--;
			// необходимо создать необходимое количество платежей и перекидку с нужно суммой
			Payment payment = Session.getInstance().getPack().getPayments().get(0);
			payment.setOperationSum(divSum);
			// создаем еще count платежей
			for (int i = 0; i < count; i++) {
				Payment payment1 = new Payment();
				payment1.setData(payment.getData());
				payment1.setOperationSum(divSum);
				Session.getInstance().getPack().getPayments().add(payment1);
			}
			Session.getInstance().getPack().setSumDistributionType("consistent");
		}

		// After a split, the pack has more than one payment and takes the distribution branch
		// below.
		if (pkg.getPayments().size() == 1) {
			log.info("Process single operation pack");
			Payment p = pkg.getPayments().get(0);
			if (userCase == UserCase.Ok) {
				// надо проверить, нет ли лучшего кандидата
				if (operProvider == null || sumResult.getChange() == null || sumResult.getChange().isEmpty()) {
					p.setSumOut(sumResult.getOut());
					pkg.setSumResult(sumResult);
					pkg.setCancel(false);

				} else {
					// With a fixed operation sum and change due, the module looks up the first
					// child service's menu item. If the whole inserted sum fits that item's
					// limits, it opens the item instead of paying here.
					MenuItem mi = null;
					Double rate = null;
					// Any exception, such as no child service, no menu item or no rate, leaves mi
					// or rate null and falls through to the normal payment.
					try {
						MenuByServiceIdVisitor visitor = new MenuByServiceIdVisitor(service.getChildServices()
								.get(0), false);
						MenuUtils.processMenu(visitor);
						mi = visitor.getMenuItem();
						rate = CurrencyUtil.getRate(mi.getService().getCurrencyCode(), mi.getService().getId());

					} catch (Exception e) {

					}
					if (mi != null && rate != null) {
						log.info("Found chind menu item: " + mi);
						Sum min = null;
						Sum max = null;
						// Empty limit sums are ignored, so a missing or empty bound does not block
						// the redirect.
						if (payToolServiceLimit != null) {
							if (payToolServiceLimit.getMinSum() != null
									&& !payToolServiceLimit.getMinSum().isEmpty()) {
								min = payToolServiceLimit.getMinSum();
							}
							if (payToolServiceLimit.getMaxSum() != null
									&& !payToolServiceLimit.getMaxSum().isEmpty()) {
								max = payToolServiceLimit.getMaxSum();
							}

						} else {
							if (mi.getService().getMinSum() != null && !mi.getService().getMinSum().isEmpty()) {
								min = mi.getService().getMinSum();
							}
							if (mi.getService().getMaxSum() != null && !mi.getService().getMaxSum().isEmpty()) {
								max = mi.getService().getMaxSum();
							}

						}
						// Recalculates for the whole keeper sum with the child item's commission
						// and no fixed operation sum.
						SumResult dsr = MathCommissionCalculator.calculate(keeper.getSum(), keeper,
								mi.getCommission(), null, rate, nds);

						boolean ask = true;
						;
						// The redirect is skipped when the provider sum is empty, below min or
						// above max.
						if (dsr.getOutProv().isEmpty()) {
							log.info("Derect sum empty. Skip");
							ask = false;
						} else if (min != null && min.compareTo(dsr.getOutProv()) > 0) {
							log.info("Min derect sum bigger. Skip");
							ask = false;
						} else if (max != null && max.compareTo(dsr.getOutProv()) < 0) {
							log.info("Max derect sum lower. Skip");
							ask = false;
						}
						if (ask) {
							// The keeper stays on the pack, the child item opens with sums cleared
							// from the payment data, and this module returns without payout.
							AppEnvironment.getInstance().open(mi, ModuleHelper.clearSum(p.getData()));

							cancelListener.run();
							return;

						}
					}

					p.setSumOut(sumResult.getOut());
					pkg.setSumResult(sumResult);
					pkg.setCancel(false);

				}

			} else {
				// On cancel, the whole income becomes change, commission and out are zeroed, and
				// the pack is marked cancelled.
				sumResult.setChange(sumResult.getIncome());
				sumResult.setCommission(new Sum());
				sumResult.setOut(new Sum());

				p.setSumOut(new Sum());
				pkg.setSumResult(sumResult);
				pkg.setCancel(true);
			}
		} else {
			log.info("Pack size: " + pkg.getPayments().size());
			if (userCase == UserCase.Ok) {
				pkg.setSumResult(sumResult);

				// The sum result is spread across all payments of the pack.
				PackUtility.distributeSum(pkg, sumResult);

				pkg.setCancel(false);

			} else {
				sumResult.setChange(sumResult.getIncome());
				sumResult.setCommission(new Sum());
				sumResult.setOut(new Sum());
				PackUtility.cancelPackage(pkg);

				pkg.setSumResult(sumResult);
				pkg.setCancel(true);
			}
		}
		// Payout starts for both paid and cancelled packs.
		startPayout(environment);

	}

	/**
	 * Обработчик действий на экране ввода суммы
	 *
	 */
	private class LocalScreenListener extends ScreenAdapter {
		/**
		 * Handles the card, exit, back and next buttons. For next, it pays when the frozen sum is
		 * payable, else tries the child-service redirect, else asks whether to take change. Any
		 * other action is reported as a problem.
		 */
		@Override
		public void onAction(String action, Map<String, Object> data, Runnable cancelListener) {

			log.info("Action on sum screen: " + action);

			CustomPopupDialog cpd;
			// The callback is saved so dialogs and process can use it after this method returns.
			NtspayCurrencyPaymentModule.this.cancelListener = cancelListener;
			if (ActionType.isCbc(action)) {
				// Devices are disabled first so the keeper is frozen during PIN entry and
				// activation.
				cbcKeeper = CashManager.getDefaultInstance().disable();
				log.info("Keeper: " + cbcKeeper);
				// Card use is checked against the service and against whether the keeper already
				// holds cash.
				if (CashMobuleHelper.isAllowCBC(service, !cbcKeeper.getCashSum().isEmpty())) {
					pinScreen.init(environment.getLocale());
					// Dialog timeout is min(30, inactivity - 5): an inactivity timeout of 60 gives
					// 30, and 20 gives 15.
					cpd = new CustomPopupDialog(pinScreen, Math.min(30, getInactivityTimeout()-5),
							null, true);
					cpd.addListener(new LocalPinCodeListener());
					context.showDialog(cpd);
				} else {
					log.info("CBC disable for this service ");
					enableCashManager(cbcKeeper);
					if (cancelListener != null) {
						cancelListener.run();
					}
				}

			} else if (ActionType.isExit(action)) {
				cancel(new ExitIntent(context, 2));
			} else if (ActionType.isPrev(action)) {
				cancel(new BackIntent(environment.getInputModule()));
			} else if (ActionType.isNext(action)) {
				log.info("Disable devices again");
				final Keeper keeper = CashManager.getDefaultInstance().disable();
				// Pressing next with nothing inserted just resumes acceptance.
				if (keeper.getSum().isEmpty()) {
					log.info("Enable devices again");
					enableCashManager(keeper);
					cancelListener.run();
					return;
				}
				SumResult sr = payDetector.calculate(keeper);
				// A payable sum goes straight to process with Ok, without a question.
				if (payDetector.canPay(sr)) {
					process(keeper, UserCase.Ok, false);
					return;
				}
				// This is the same child-service redirect check as in process, tried only when a
				// fixed operation sum exists.
				if (operProvider != null) {
					MenuItem mi = null;
					Double rate = null;
					try {
						MenuByServiceIdVisitor visitor = new MenuByServiceIdVisitor(service.getChildServices().get(0),
								false);
						MenuUtils.processMenu(visitor);
						mi = visitor.getMenuItem();
						rate = CurrencyUtil.getRate(mi.getService().getCurrencyCode(), mi.getService().getId());
					} catch (Exception e) {

					}
					if (mi != null && rate != null) {
						log.info("Found chind menu item: " + mi);
						Sum min = null;
						Sum max = null;
						if (payToolServiceLimit != null) {
							if (payToolServiceLimit.getMinSum() != null
									&& !payToolServiceLimit.getMinSum().isEmpty()) {
								min = payToolServiceLimit.getMinSum();
							}
							if (payToolServiceLimit.getMaxSum() != null
									&& !payToolServiceLimit.getMaxSum().isEmpty()) {
								max = payToolServiceLimit.getMaxSum();
							}

						} else {
							if (mi.getService().getMinSum() != null && !mi.getService().getMinSum().isEmpty()) {
								min = mi.getService().getMinSum();
							}
							if (mi.getService().getMaxSum() != null && !mi.getService().getMaxSum().isEmpty()) {
								max = mi.getService().getMaxSum();
							}

						}
						SumResult dsr = MathCommissionCalculator.calculate(keeper.getSum(), keeper,
								mi.getCommission(), null, rate, nds);

						boolean ask = true;
						;
						if (dsr.getOutProv().isEmpty()) {
							log.info("Derect sum empty. Skip");
							ask = false;
						} else if (min != null && min.compareTo(dsr.getOutProv()) > 0) {
							log.info("Min derect sum bigger. Skip");
							ask = false;
						} else if (max != null && max.compareTo(dsr.getOutProv()) < 0) {
							log.info("Max derect sum lower. Skip");
							ask = false;
						}
						if (ask) {
							AppEnvironment.getInstance().open(mi,
									ModuleHelper.clearSum(Session.getInstance().getPack().getPayments().get(0).getData()));

							cancelListener.run();
							return;

						}
					}

				}

				// If no redirect happens, the user is asked about taking change: Cancel refunds
				// through process, and any other answer resumes acceptance.
				EventQueue.invokeLater(new Runnable() {
					@Override
					public void run() {
						DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Question,
								B.get("Module.payment.getchange", environment.getLocale()), 20,
								DC.cases(21, environment.getLocale()), UserCase.Ok);
						dialog.addListener(new DialogListener() {
							@Override
							public void dialogClosed(UserCase userCase) {
								log.info("User make choise " + userCase);
								if (userCase == UserCase.Cancel) {
									log.info("Process cancel");
									process(keeper, userCase, false);
								} else {
									log.info("Enable devices again");
									enableCashManager(keeper);
									// FIXME надо подумать, что тут нужно делать
									cancelListener.run();
								}
							}
						});
						dialog.show(context.getShell());
					}
				});

			} else {
				ProblemNotifier.notifyProblem("Unknown action on sumscreen: " + action);
			}

		}
	}

	/**
	 * A non-null value is the entered PIN string; null means the PIN screen was closed.
	 */
	private class LocalPinCodeListener implements CustomDialogListener {
		@Override
		public void onClose(Object type) {

			ModuleHelper.invoke(cancelListener);
			if (type != null) {
				String pincode = (String) type;
				log.info("Input pincode");
				cancelListener.run();
				// Activation runs as a task on the executor, away from the event thread.
				context.getTaskExecutor().execute(new PincodeActivator(pincode));

			} else {
				log.info("Close pincode screen");
				// итак возвращаем к жизни наш кипер
				enableCashManager(cbcKeeper);
				cbcKeeper = null;
				context.getShell().showPopup(null);
			}
		}
	}

	/**
	 * Activates a card for at most the remaining room under the limit. For example, a limit of
	 * 15000 with 10000 in the keeper allows 5000. ErrSum is returned when there is no limit or the
	 * keeper has reached it, and a ConnectorException is returned as the result so onResult shows
	 * the network error.
	 */
	private class PincodeActivator implements Task {
		private String pin;

		public PincodeActivator(String pin) {
			this.pin = pin;
		}

		@Override
		public String getMessage() {
			return B.get("Request.cbc.wait");
		}

		@Override
		public Object execute() {
			// A pay-tool limit, when present, replaces max even if its own maximum is empty, which
			// then leads to the ErrSum branch.
			Sum localMaxSum = payToolServiceLimit != null ? payToolServiceLimit.getMaxSum() : max;
			if (localMaxSum != null && !localMaxSum.isEmpty()) {
				// A keeper sum equal to the limit is also refused, since no positive rest would
				// remain.
				if (localMaxSum.compareTo(cbcKeeper.getSum()) <= 0) {
					log.info("Keeper reached max sum. Return error. Max=" + localMaxSum + ", keeper="
							+ cbcKeeper.getSum());
					return new ActivationResult(ActivationResultType.ErrSum, 0, null);
				}
				Sum rest = localMaxSum.sub(cbcKeeper.getSum());
				log.info("Maximum nominal: " + localMaxSum);
				log.info("Allowed rest: " + rest);
				try {
					// Passes an empty Sum, the remaining limit and the next value of the "cbcard"
					// sequence.
					return context.getServerConnector().acivateCashBackCard(pin, new Sum(),
							localMaxSum.sub(cbcKeeper.getSum()), SequenceManager.getValueQuietly("cbcard"));
				} catch (ConnectorException ex) {
					return ex;
				}
			} else {
				log.info("Max sum is not specify. Return error");
				return new ActivationResult(ActivationResultType.ErrSum, 0, null);
			}
		}

		/**
		 * On success, a new card with the returned rest as nominal and the operation id as
		 * reference is added to the frozen keeper before acceptance resumes. Any error type
		 * selects a message key, and non-ActivationResult objects use the network error text.
		 */
		@Override
		public void onResult(Object object) {
			log.info("Result: " + object);
			String text = null;
			if (object instanceof ActivationResult) {
				ActivationResult ar = (ActivationResult) object;
				if (ar.getError() == ActivationResultType.Ok) {
					// успешная активация
					CashBackCard cbc = CashFactory.getDefaultInstance().getCashBackCard();
					cbc.setNominal(ar.getRest());
					cbc.setRef(ar.getIdOperation());
					cbcKeeper.addCashBackCard(cbc);
					enableCashManager(cbcKeeper);
					cbcKeeper = null;
					return;
				} else {
					text = B.get("Request.cbc.err." + ar.getError(), environment.getLocale());
				}
			} else {
				text = B.get("Request.cbc.err." + ActivationResultType.ErrNetwork, environment.getLocale());
			}
			// обработка ошибок
			EventQueue.invokeLater(new DialogRunnable(text));
		}
	}

	/**
	 * Shows the activation error on the event thread; devices stay disabled until the dialog
	 * closes, and then acceptance resumes with the frozen keeper, which is released.
	 */
	private class DialogRunnable implements Runnable {
		private String text;

		public DialogRunnable(String text) {
			this.text = text;
		}

		@Override
		public void run() {
			DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Error, text, 10,
					DC.cases(1, environment.getLocale()), UserCase.Ok);
			dialog.addListener(new DialogListener() {
				@Override
				public void dialogClosed(UserCase userCase) {
					enableCashManager(cbcKeeper);
					cbcKeeper = null;
				}
			});
			context.showDialog(dialog);
		}
	}

}

/*
 * Runs one cash payment from the sum screen to payout. `_startPayment` takes the service,
 * commission and sum limits from the session pack, or from the menu item where the pack has none.
 * It then derives a required sum, shows the sum screen and enables the cash manager with a keeper
 * listener. Screen actions arrive through `LocalScreenListener`; the cancel, back and next paths
 * disable the devices, check the keeper with `PayDetector`, and then process the intent, re-enable
 * the devices, ask on the AWT event queue, or hand off to `process`, which writes the outcome into
 * the pack and starts payout. The cash-back-card path parks the disabled keeper in `cbcKeeper`,
 * activates a PIN through a server task, and re-enables the cash manager with the card added.
 */
package ru.torteza.module.input.ntspay;

import i18n.B;

import java.awt.EventQueue;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.app.CommissionCalculator;
import ru.torteza.app.ProblemNotifier;
import ru.torteza.app.context.ApplicationContext;
import ru.torteza.app.session.Pack;
import ru.torteza.app.session.Payment;
import ru.torteza.app.session.Session;
import ru.torteza.app.task.Task;
import ru.torteza.application.ContentScreenAdapterKbr;
import ru.torteza.cash.CashFactory;
import ru.torteza.cash.Keeper;
import ru.torteza.cash.Sum;
import ru.torteza.cash.manager.CashManager;
import ru.torteza.cash.manager.observer.KeeperObserver;
import ru.torteza.cash.unit.CashBackCard;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.cbc.BasePinCodeScreen;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.gui.screen.popup.dialog.custom.CustomDialogListener;
import ru.torteza.gui.screen.popup.dialog.custom.CustomPopupDialog;
import ru.torteza.gui2.screen.ActionType;
import ru.torteza.gui2.screen.CommonSumScreen;
import ru.torteza.gui2.screen.ScreenAdapter;
import ru.torteza.gui2.screen.ScreenListener;
import ru.torteza.hardware.device.cashin.CashDeviceManager;
import ru.torteza.intent.BackIntent;
import ru.torteza.intent.ExitIntent;
import ru.torteza.intent.Intent;
import ru.torteza.media.MediaPlayer;
import ru.torteza.module.ModuleHelper;
import ru.torteza.module.PackUtility;
import ru.torteza.module.input.Environment;
import ru.torteza.module.payment.BaseKeeperListener;
import ru.torteza.module.payment.BasePaymentModule;
import ru.torteza.module.payment.CashMobuleHelper;
import ru.torteza.module.payment.PayDetector;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.service.Service;
import ru.torteza.reference.service.ServiceLimit;
import ru.torteza.sequence.SequenceManager;
import ru.torteza.service.comission.Commission;
import ru.torteza.service.comission.SumResult;
import ru.torteza.srv.api.cbc.ActivationResult;
import ru.torteza.srv.api.cbc.ActivationResultType;
import ru.torteza.srv.connector.ConnectorException;

public class NtspayCashPaymentModule extends BasePaymentModule {

	/**
	 * Built once per module instance from the factory's "cbc" dialog panel; re-initialised with
	 * the current locale each time the card action is chosen.
	 */
	private BasePinCodeScreen pinScreen = (BasePinCodeScreen) ComponentFactory.getInstance().createDialogPanel("cbc");
	private ScreenListener listener = new LocalScreenListener();
	private Logger log = Logger.getLogger("pay");
	/**
	 * Callback handed over with the latest screen action; it is passed to `ModuleHelper.invoke` on
	 * every path that gives control back to the sum screen without finishing the payment.
	 */
	private Runnable cancelListener;
	private BaseKeeperListener keeperListener;
	private PayDetector payDetector;
	/**
	 * Keeper returned when devices are disabled for the card action; it holds the money accepted
	 * so far until the PIN flow ends, and is reset to null each time the cash manager is enabled
	 * again from it.
	 */
	private Keeper cbcKeeper;
	/**
	 * Upper bound for accepted money handed to the cash manager, and the fallback limit for card
	 * activation: the service's max input sum, or its max sum when that is null or empty.
	 */
	private Sum max;
	/**
	 * Payment limit given to `PayDetector`: the pack's max sum when set, otherwise the service's
	 * max sum.
	 */
	private Sum maxPay;
	private ServiceLimit payToolServiceLimit;
	private Service service;

	public NtspayCashPaymentModule(ApplicationContext context) {
		super(context);
	}

	/**
	 * Auto-processing applies only when the service value lies in 20..120 inclusive and the money
	 * already in the current keeper is payable. For example, a value of 60 with a payable keeper
	 * yields 60, while 15 or an unpayable keeper falls back to the superclass timeout.
	 */
	@Override
	public int getInactivityTimeout() {
		if (service != null && payDetector != null) {
			if (service.getAutoProcessDueToInactivity() != null
					&& service.getAutoProcessDueToInactivity() >= 20 && service.getAutoProcessDueToInactivity() <= 120) {
				if (payDetector.canPay(payDetector.calculate(CashManager
						.getDefaultInstance().current()))) {
					return service.getAutoProcessDueToInactivity();
				}
			}
		}
		return super.getInactivityTimeout();
	}

	@Override
	public void _startPayment(Environment environment, CommonSumScreen sumScreen,
			KeeperObserver externalObserver) {
		// Records the pack as it stands at the start, before anything below alters it.
		Session.getInstance().setCorrectPack(Session.getInstance().getPack());
		this.environment = environment;
		context.setModule(this);
		// Clears a card keeper left from an earlier run so the PIN flow starts fresh.
		cbcKeeper = null;
		log.info("Open payment module"); //$NON-NLS-1$
		Pack pack = Session.getInstance().getPack();
		PackUtility.printPack("Payment pack", pack); //$NON-NLS-1$

		MenuItem mi = environment.getMenuItem();
		// Values carried by the pack take precedence over those of the menu item.
		service = ((pack.getService() == null) ? mi.getService() : pack
				.getService());
		Commission c = ((pack.getCommission() == null) ? mi.getCommission()
				: pack.getCommission());
		Sum min = service.getMinSum();
		maxPay = (pack.getMaxSum() != null) ? pack.getMaxSum()
				: service.getMaxSum();
		// Сначала смотрим на MaxInputSum, а потом на MaxSum
		max = service.getMaxInputSum();
		if (max == null || max.isEmpty()) {
			max = service.getMaxSum();
		}

		Sum opr = pack.getOperationSum();
		// An absent minimum becomes an empty `Sum`, so the `min.equals` and `min.isEmpty()` calls
		// below cannot hit null.
		if (min == null) {
			min = new Sum();
		}
		log.info("min sum=" + min + ", max=" + max + ", max payment sum="
				+ maxPay + ",max input sum=" + service.getMaxInputSum()
				+ ", operation sum=" + opr);
		// A fixed operation sum below the service minimum lowers the minimum to it. For example,
		// min 100 and operation 50 give min 50, which then also reaches `PayDetector`.
		if (min != null && opr != null && opr.compareTo(min) < 0) {
			log.info("Fix min sum to=" + opr); //$NON-NLS-1$
			min = opr;
		}
		// Required sum, chosen in order: the operation sum plus commission, unrounded; else the
		// commissioned min when min equals max; else the commissioned min when non-empty. The last
		// two are rounded for the no-coin case. It stays null when none applies.
		Sum requireSum = null;
		if (opr != null && !opr.isEmpty()) {
			requireSum = CommissionCalculator.calculate(opr, c,
					service.getCommission(),
					environment.getDateOfStartPayment(), "CASH",
					mi.isIgnoreMinMaxCommission(),
					Session.getInstance().getPack().getProviderFee());
		}
		if (requireSum == null && min.equals(max)) {
			requireSum = CommissionCalculator.calculate(min, c,
					service.getCommission(),
					environment.getDateOfStartPayment(), "CASH",
					mi.isIgnoreMinMaxCommission(),
					Session.getInstance().getPack().getProviderFee());
			requireSum = roundRequireSum(requireSum);
		}
		if (requireSum == null && min != null && !min.isEmpty()) {
			requireSum = CommissionCalculator.calculate(min, c,
					service.getCommission(),
					environment.getDateOfStartPayment(), "CASH",
					mi.isIgnoreMinMaxCommission(),
					Session.getInstance().getPack().getProviderFee());
			requireSum = roundRequireSum(requireSum);
		}

		if (requireSum != null) {
			log.info("Required sum: " + requireSum); //$NON-NLS-1$
		}

		// The listener is attached before the screen is shown, so no early action is lost.
		sumScreen.setListener(listener);
		context.showScreen(new ContentScreenAdapterKbr(sumScreen));

		// Uses the possibly lowered min and `maxPay`; every later payable check in this module
		// goes through this instance.
		payDetector = new PayDetector(service, c, min, maxPay, opr,
				environment.getDateOfStartPayment(), null,
				mi.isIgnoreMinMaxCommission(), pack.getProviderFee());
		// Receives the pack's own min and max sums rather than the service limits used for
		// `PayDetector`.
		keeperListener = new BaseKeeperListener(context,
				environment.getLocale(), sumScreen, requireSum,
				pack.getMinSum(), pack.getMaxSum(), service, payDetector,
				service.isAutoFinishPayment(), listener, pack.isAllowReturn());
		// Must run after `keeperListener` and `max` are set, since `enableCashManager` reads both;
		// a keeper already held by the session continues accumulating.
		enableCashManager(Session.getInstance().getCurrentKeeper());
		MediaPlayer.getInstance().play("pay_data.mp3");
	}

	@Override
	public void cancel(Intent intent) {
		_cancel(intent);
	}

	/**
	 * Starts or resumes accepting money into `parent`, capped at `max`, with the environment's
	 * allowed notes and coins. The allowed devices depend on whether the parent keeper already
	 * holds cash-back cards; a null parent counts as having none.
	 */
	private void enableCashManager(Keeper parent) {
		if (parent != null) {
			log.info("Enable cash manager with keeper: " + parent); //$NON-NLS-1$
		}

		CashManager
				.getDefaultInstance()
				.enable(
						parent,
						max,
						environment.getAllowedNotes(),
						environment.getAllowedCoins(),
						keeperListener,
						CashMobuleHelper
								.getAllowDevices(
										service,
										(parent == null) ? false : !parent
												.getCashBackCards().isEmpty()),
						false);
	}

	/**
	 * Cancel handling branches on whether money was present when asked. Each branch disables the
	 * devices first, then decides, from the returned keeper and the intent type, whether to
	 * process the intent, pay, refund, or re-enable with the same keeper.
	 */
	private void _cancel(final Intent intent) {
		log.info("Cancel was requested on payment module"); //$NON-NLS-1$
		Keeper current = CashManager.getDefaultInstance().current();
		// A timeout selects the timeout wording for the question dialogs instead of the cancel
		// wording.
		final boolean timeout = (intent.getType() == Intent.TIMEOUT);
		// Empty when asked, but `disable` returns the final keeper, so the else branch below
		// covers money that arrived in between.
		if (current.getSum().isEmpty()) {
			log.info("Keeper is empty. Disable cash devices"); //$NON-NLS-1$
			Keeper keeper = CashManager.getDefaultInstance().disable();
			if (keeper.getSum().isEmpty()) {
				log.info("Keeper is empty. Process intent"); //$NON-NLS-1$
				Session.getInstance().getPack().setKeeper(keeper);
				intent.process();
			} else {
				log.info("New keeper state: " + keeper); //$NON-NLS-1$
				// Back cannot leave with money inside, so accepting resumes with the same keeper.
				if (intent.getType() == Intent.BACK) {
					log.info("Can't do back action. Enable devices again"); //$NON-NLS-1$
					// Включаем приемник с тем же набором средств приема
					enableCashManager(keeper);
					ModuleHelper.invoke(cancelListener);
				} else {
					// Payable: the user is asked, and only Cancel refunds via `process`; any other
					// answer resumes accepting. Unpayable: it is refunded at once.
					if (payDetector.canPay(payDetector.calculate(keeper))) {
						log
								.info("Payment can be processed, ask question"); //$NON-NLS-1$
						final String messageId = (timeout) ? "Dialog.payment.timeout" //$NON-NLS-1$
								: "Dialog.payment.cancel"; //$NON-NLS-1$
						// Dialogs are built and shown on the AWT event thread; the listener later
						// runs `process` or re-enables with the captured keeper.
						EventQueue.invokeLater(new Runnable() {
							@Override
							public void run() {
								MediaPlayer.getInstance().play("under_min_sum.mp3");
								DialogScreen dialog = ComponentFactory
										.getInstance()
										.createDialog(
												DialogType.Question,
												B
														.get(
																messageId,
																environment
																		.getLocale()),
												20,
												DC
														.cases(
																5,
																environment
																		.getLocale()),
												UserCase.Ok);
								dialog.addListener(new DialogListener() {
									public void dialogClosed(UserCase userCase) {
										log.info("User make choise "
												+ userCase); //$NON-NLS-1$
										if (userCase == UserCase.Cancel) {
											log.info("Process cancel");
											process(keeper, userCase, timeout);
										} else {
											log
													.info("Enable devices again"); //$NON-NLS-1$
											// Включаем приемник с тем же
											// набором средств приема
											enableCashManager(keeper);
											ModuleHelper
													.invoke(cancelListener);
										}
									}
								});
								dialog.show(context.getShell());
							}
						});
					} else {
						log
								.info("Payment can't be processed. Cancel payment"); //$NON-NLS-1$
						process(keeper, UserCase.Cancel, timeout);
					}
				}
			}
		} else {
			// The keeper held money when cancel was requested.
			log.info("Keeper is not empty. Disable cash devices"); //$NON-NLS-1$
			if (payDetector.canPay(payDetector.calculate(current))) {
				final Keeper keeper = CashManager.getDefaultInstance()
						.disable();
				log.info("The amount is sufficient for the payment, ask question"); //$NON-NLS-1$
				final String messageId = (timeout) ? "Dialog.payment.timeout" //$NON-NLS-1$
						: "Dialog.payment.cancel"; //$NON-NLS-1$
				// Back skips the question: the disabled keeper is stored in the pack and the
				// intent runs directly.
				if (intent.getType() == Intent.BACK) {
					Session.getInstance().getPack().setKeeper(keeper);
					intent.process();
				} else {
					EventQueue.invokeLater(new Runnable() {
						@Override
						public void run() {
							DialogScreen dialog = ComponentFactory
									.getInstance()
									.createDialog(
											DialogType.Question,
											B
													.get(
															messageId,
															environment
																	.getLocale()),
											20,
											DC
													.cases(
															4,
															environment
																	.getLocale()),
											UserCase.Ok);
							dialog.addListener(new DialogListener() {
								// Any answer goes to `process`, where Ok pays and every other case
								// refunds the whole income as change.
								public void dialogClosed(UserCase userCase) {
									log.info("User make choise " + userCase); //$NON-NLS-1$
									process(keeper, userCase, timeout);
								}
							});
							dialog.show(context.getShell());
						}
					});
				}
			} else {
				// Unpayable amount: the dialog defaults to Cancel, which refunds; any other answer
				// resumes accepting with the same keeper.
				log
						.info("The amount is NOT sufficient for the payment, ask question");
				final Keeper keeper = CashManager.getDefaultInstance()
						.disable();
				if (intent.getType() == Intent.BACK) {
					Session.getInstance().getPack().setKeeper(keeper);
					intent.process();
				} else {
					EventQueue.invokeLater(new Runnable() {
						@Override
						public void run() {
							DialogScreen dialog = ComponentFactory
									.getInstance()
									.createDialog(
											DialogType.Question,
											B
													.get(
															"Dialog.payment.cancel.continue", //$NON-NLS-1$
															environment
																	.getLocale()),
											20,
											DC
													.cases(
															5,
															environment
																	.getLocale()),
											UserCase.Cancel);
							dialog.addListener(new DialogListener() {
								public void dialogClosed(UserCase userCase) {
									log.info("User make choise " + userCase); //$NON-NLS-1$
									if (userCase == UserCase.Cancel) {
										log.info("Disable cash devices");
										process(keeper, userCase, timeout);
									} else {
										// Включаем приемник с тем же набором
										// средств приема
										enableCashManager(keeper);
										ModuleHelper.invoke(cancelListener);
									}
								}
							});
							dialog.show(context.getShell());
						}
					});
				}
			}
		}
	}

	/**
	 * Writes the final outcome into the session pack and starts payout. Ok pays the detector's
	 * computed amounts; any other case turns the whole income into change.
	 */
	private void process(Keeper keeper, UserCase userCase, boolean timeout) {
		log.info("Begin process payment, action=" + userCase + ", timeout="
				+ timeout);
		// An empty keeper is reported as a problem and the method returns before touching the
		// pack.
		if (keeper.getSum().isEmpty()) {
			ProblemNotifier.notifyProblem("#001");//$NON-NLS-1$
			log.error("Double click?");
			return;
		}
		Pack pkg = Session.getInstance().getPack();
		pkg.setKeeper(keeper);
		SumResult sumResult = payDetector.calculate(keeper);

		// Splitting into fixed-size payments happens only for a confirmed single-payment pack with
		// a non-empty divide sum. Example: out 2500, divide 1000 → 2500/1000 = 2, remainder 500
		// adds one, giving 3; the existing payment counts as one, so two copies are added.
		if ((service.getDivideSum() != null)
				&& (!service.getDivideSum().isEmpty())
				&& (userCase == UserCase.Ok) && pkg.getPayments().size() == 1) {
			// Сумма деления задана, платеж подтверждается и
			// пакет состоит из одного платежа
			Sum totalInput = new Sum(sumResult.getOut());
			Sum divSum = service.getDivideSum();
			log.info("Общая сумма платежа " + totalInput
					+ ", необходимо разделить на суммы: " + divSum);

			int count = totalInput.getBasicSum() / divSum.getBasicSum();
			if (!totalInput.divRest(divSum).isEmpty()) {
				count++;
			}
			count--;// Уже есть 1 платеж
			Payment p = pkg.getPayments().get(0);
			p.setOperationSum(divSum);
			// Each added payment gets the first payment's data and the same operation sum; the
			// pack then has more than one payment, so the multi-payment branch below distributes
			// the total.
			for (int i = 0; i < count; i++) {
				Payment p1 = new Payment();
				p1.setData(p.getData());
				p1.setOperationSum(divSum);
				pkg.getPayments().add(p1);
			}
			pkg.setSumDistributionType("consistent");
		}

		// A single payment receives the whole computed out sum directly; several payments rely on
		// `PackUtility` to distribute or cancel them.
		if (pkg.getPayments().size() == 1) {
			log.info("Process single operation pack"); //$NON-NLS-1$
			Payment p = pkg.getPayments().get(0);
			if (userCase == UserCase.Ok) {
				p.setSumOut(sumResult.getOut());
				pkg.setSumResult(sumResult);
				pkg.setCancel(false);
			} else {
				// Вся сумма будет сдачей
				sumResult.setChange(sumResult.getIncome());
				sumResult.setCommission(new Sum());
				sumResult.setOut(new Sum());
				sumResult.setOutProv(new Sum());
				p.setSumOut(new Sum());
				pkg.setSumResult(sumResult);
				pkg.setCancel(true);
			}
		} else {
			log.info("Pack size: " + pkg.getPayments().size());
			if (userCase == UserCase.Ok) {
				pkg.setSumResult(sumResult);
				PackUtility.distributeSum(pkg, sumResult);
				pkg.setCancel(false);
			} else {
				// Вся сумма будет сдачей
				sumResult.setChange(sumResult.getIncome());
				sumResult.setCommission(new Sum());
				sumResult.setOut(new Sum());
				PackUtility.cancelPackage(pkg);
				pkg.setSumResult(sumResult);
				pkg.setCancel(true);
			}
		}
		// Runs only after the pack's sum result and cancel flag are set.
		startPayout(environment);
	}

	/**
	 * Without a coin validator, change can only be given in notes, so the required sum is raised
	 * to the next multiple of the first cash unit's nominal. Example: 1030 with nominal 100 →
	 * remainder 30 → 1030 + 70 = 1100. With a coin validator, no cash units, a zero remainder or a
	 * null input, the value is returned unchanged.
	 */
	private Sum roundRequireSum(Sum requireSum) {
		if (requireSum == null) {
			return requireSum;
		}
		if (CashDeviceManager.getInstance().getDefaultCoinValidator() == null) {
			CashUnit[] cashUnits = CashFactory.getDefaultInstance()
					.getCashUnits();
			if (cashUnits != null && cashUnits.length > 0) {
				int ost = requireSum.getBasicSum()
						% cashUnits[0].getNominal().getBasicSum();
				if (ost > 0) {
					// Нет монетника, максимальная сдача - номинал купюры
					return requireSum.add(cashUnits[0].getNominal().sub(
							new Sum(ost)));
				}
			}
		}
		return requireSum;
	}

	/**
	 * Translates sum screen actions into card activation, exit, back or next handling.
	 */
	private class LocalScreenListener extends ScreenAdapter {
		@Override
		public void onAction(String action, Map<String, Object> data,
				Runnable cancelListener) {
			log.info("Action on sum screen: " + action); //$NON-NLS-1$
			// Kept so that later re-enable paths, including those in the PIN and dialog listeners,
			// can hand control back to the screen.
			NtspayCashPaymentModule.this.cancelListener = cancelListener;
			if (ActionType.isCbc(action)) {
				cbcKeeper = CashManager.getDefaultInstance().disable();
				log.info("Keeper: " + cbcKeeper); //$NON-NLS-1$
				// The card check receives whether the keeper holds cash; when cards are not
				// allowed, accepting resumes at once with the same keeper.
				if (!CashMobuleHelper.isAllowCBC(service,
						!cbcKeeper.getCashSum().isEmpty())) {
					log.info("CBC disable for this service "); //$NON-NLS-1$
					enableCashManager(cbcKeeper);
					ModuleHelper.invoke(cancelListener);
					return;
				}
				// Активация PIN-кода
				pinScreen.init(environment.getLocale());
				CustomPopupDialog cpd = new CustomPopupDialog(pinScreen,
						Math.min(30, getInactivityTimeout() - 5), null, true);
				cpd.addListener(new LocalPinCodeListener());
				context.showDialog(cpd);
			} else if (ActionType.isExit(action)) {
				cancel(new ExitIntent(context, 2));
			} else if (ActionType.isPrev(action)) {
				cancel(new BackIntent(environment.getInputModule()));
			} else if (ActionType.isNext(action)) {
				log.info("Disable devices again"); //$NON-NLS-1$
				final Keeper keeper = CashManager.getDefaultInstance()
						.disable();
				if (keeper.getSum().isEmpty()) {
					log.info("Enable devices again"); //$NON-NLS-1$
					enableCashManager(keeper);
					ModuleHelper.invoke(cancelListener);
				} else {
					SumResult sr = payDetector.calculate(keeper);
					if (payDetector.canPay(sr)) {
						process(keeper, UserCase.Ok, false);
					} else {
						EventQueue.invokeLater(new Runnable() {
							@Override
							public void run() {
								MediaPlayer.getInstance().play("under_min_sum.mp3");
								DialogScreen dialog = ComponentFactory
										.getInstance()
										.createDialog(
												DialogType.Question,
												B
														.get(
																"Module.payment.getchange", //$NON-NLS-1$
																environment
																		.getLocale()),
												20,
												DC
														.cases(
																2,
																environment
																		.getLocale()),
												UserCase.Ok);
								dialog.addListener(new DialogListener() {
									public void dialogClosed(UserCase userCase) {
										log.info("User make choise "
												+ userCase); //$NON-NLS-1$
										// Only Cancel refunds here; other answers keep accepting
										// money with the same keeper.
										if (userCase == UserCase.Cancel) {
											log.info("Process cancel");
											process(keeper, userCase, false);
										} else {
											log
													.info("Enable devices again"); //$NON-NLS-1$
											// Включаем приемник с тем же
											// набором средств приема
											enableCashManager(keeper);
											ModuleHelper
													.invoke(cancelListener);
										}
									}
								});
								dialog.show(context.getShell());
							}
						});
					}
				}
			} else {
				ProblemNotifier
						.notifyProblem("Unknown action on sumscreen: " + action); //$NON-NLS-1$
			}
		}

		/**
		 * Later message lookups read the locale from the environment, so dialogs follow the user's
		 * choice.
		 */
		public void onLocale(Locale locale) {
			environment.setLocale(locale);
		}
	}

	/**
	 * A non-null close value is the entered PIN string, sent to the task executor for activation.
	 * Null means the popup closed without a PIN, so accepting resumes with the parked keeper and
	 * the popup is removed.
	 */
	private class LocalPinCodeListener implements CustomDialogListener {
		public void onClose(Object type) {
			ModuleHelper.invoke(cancelListener);
			if (type != null) {
				String pincode = (String) type;
				log.info("Input pincode received"); //$NON-NLS-1$

				ModuleHelper.invoke(cancelListener);
				context.getTaskExecutor().execute(new PincodeActivator(
						pincode));
			} else {
				log.info("Close pincode screen"); //$NON-NLS-1$
				ModuleHelper.invoke(cancelListener);
				enableCashManager(cbcKeeper);
				cbcKeeper = null;
				context.getShell().showPopup(null);
			}
		}
	}

	/**
	 * Server-side activation of a cash-back card for the parked keeper; `execute` builds the
	 * request and `onResult` applies the outcome.
	 */
	private class PincodeActivator implements Task {
		private String pin;

		public PincodeActivator(String pin) {
			this.pin = pin;
		}

		public String getMessage() {
			return B.get("Request.cbc.wait"); //$NON-NLS-1$
		}

		/**
		 * The limit is taken from `payToolServiceLimit` when present, else from `max`. A missing
		 * or empty limit, or a keeper already at or above it, returns `ErrSum` without contacting
		 * the server. Example: limit 15000 with 5000 in the keeper requests at most 10000.
		 */
		public Object execute() {
			Sum localMaxSum = payToolServiceLimit != null ? payToolServiceLimit
					.getMaxSum() : max;
			if (localMaxSum == null || localMaxSum.isEmpty()) {
				log.info("Max sum is not specify. Return error"); //$NON-NLS-1$
				return new ActivationResult(ActivationResultType.ErrSum, 0,
						null);
			}
			if (localMaxSum.compareTo(cbcKeeper.getSum()) <= 0) {
				log
						.info("Keeper reached max sum. Return error. Max=" + localMaxSum + ", keeper=" + cbcKeeper.getSum()); //$NON-NLS-1$
				return new ActivationResult(ActivationResultType.ErrSum, 0,
						null);
			}
			Sum rest = localMaxSum.sub(cbcKeeper.getSum());
			log.info("Maximum nominal: " + localMaxSum);
			log.info("Allowed rest: " + rest); //$NON-NLS-1$
			try {
				return context.getServerConnector().acivateCashBackCard(pin,
						new Sum(), localMaxSum.sub(cbcKeeper.getSum()),
						SequenceManager.getValueQuietly("cbcard"));
			} catch (ConnectorException ex) {
				// The exception is returned as the task result, so `onResult` sees a
				// non-`ActivationResult` and shows the network error text.
				return ex;
			}
		}

		/**
		 * On Ok the card takes the returned rest as its nominal and the operation id as its
		 * reference, joins the parked keeper, and accepting resumes. Any other outcome builds an
		 * error text keyed by result type and shows it.
		 */
		public void onResult(Object object) {
			log.info("Result: " + object); //$NON-NLS-1$
			String text = null;
			if (object instanceof ActivationResult) {
				ActivationResult ar = (ActivationResult) object;
				if (ar.getError() == ActivationResultType.Ok) {
					CashBackCard cbc = CashFactory.getDefaultInstance()
							.getCashBackCard();
					cbc.setNominal(ar.getRest());
					cbc.setRef(ar.getIdOperation());
					cbcKeeper.addCashBackCard(cbc);
					enableCashManager(cbcKeeper);
					cbcKeeper = null;
					return;
				}
				text = B.get("Request.cbc.err." + ar.getError(), //$NON-NLS-1$
						environment.getLocale());
			} else {
				text = B.get("Request.cbc.err." //$NON-NLS-1$
						+ ActivationResultType.ErrNetwork, environment
						.getLocale());
			}
			EventQueue.invokeLater(new DialogRunnable(text));
		}
	}

	/**
	 * Error dialog for a failed activation; closing it resumes accepting money with the parked
	 * keeper and clears it, as the other PIN exits do.
	 */
	private class DialogRunnable implements Runnable {
		private String text;

		public DialogRunnable(String text) {
			this.text = text;
		}

		public void run() {
			DialogScreen dialog = ComponentFactory.getInstance()
					.createDialog(
							DialogType.Error,
							text,
							10,
							DC.cases(1, environment
									.getLocale()),
							UserCase.Ok);
			dialog.addListener(new DialogListener() {
				public void dialogClosed(UserCase userCase) {
					enableCashManager(cbcKeeper);
					cbcKeeper = null;
				}
			});
			context.showDialog(dialog);
		}
	}
}

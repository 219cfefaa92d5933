/*
 * Runs the cash payment for a snack purchase on a sum screen. _startPayment takes the service and
 * commission from the pack or menu item and derives the min, max and required sums. It then builds
 * a PayDetector and a BaseKeeperListener, shows the screen and enables the cash devices. Screen
 * actions reach LocalScreenListener, which changes the snack count, checks that inserted money
 * covers cost times count, processes the pack, or opens a pin dialog for a cash-back card. Paths
 * that stop taking money call CashManager.disable() and then either re-enable it with the returned
 * keeper or pass the keeper to process, which fills the pack's sum result and starts payout.
 */
package ru.torteza.module.input.ntssnack;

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
import ru.torteza.input.model.InputElement;
import ru.torteza.intent.BackIntent;
import ru.torteza.intent.ExitIntent;
import ru.torteza.intent.Intent;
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

import snack.machine.model.Snack;

public class NtspaySnackCashPaymentModule extends BasePaymentModule {
	/**
	 * Set by _startPayment and reused when the warning dialog restarts the payment on the same
	 * screen.
	 */
	CommonSumScreen sumScreen;
	private BaseKeeperListener keeperListener;
	private PayDetector payDetector;
	/**
	 * Given to keeperListener.update as the incoming amount, so the listener refreshes its state
	 * without counting new money.
	 */
	private static final Sum emptySum = new Sum(0);
	/**
	 * Keeper taken when the devices are disabled for card activation; null outside that flow, and
	 * reset to null after each card outcome and at every start.
	 */
	private Keeper cbcKeeper;
	private Commission commission;

	private class LocalScreenListener extends ScreenAdapter {

		@Override
		public void onAction(String action, Map<String, Object> data,
				Runnable cancelListener) {

			Locale locale = environment.getLocale();
			log.info("Action on sum screen: " + action);
			log.info("Data: " + data);

			// Kept so that later dialogs, the pin listener and the question dialog can release the
			// screen through ModuleHelper.invoke.
			NtspaySnackCashPaymentModule.this.cancelListener = cancelListener;
			
			// Evaluated before any action is dispatched, so every action needs a pack whose first
			// payment holds a Snack under "#snack.product".
			Snack snack = (Snack) Session.getInstance().getPack().getPayments().get(0).getData().get("#snack.product");

			if (ActionType.isCbc(action)) {
				// disable() stops the devices and returns the keeper holding what has been
				// inserted so far.
				cbcKeeper = CashManager.getDefaultInstance().disable();
				log.info("Keeper: " + cbcKeeper);
				// If the service refuses a card (given whether cash is already present),
				// acceptance resumes with the same keeper and the screen is released.
				if(!CashMobuleHelper.isAllowCBC(service, !cbcKeeper.getCashSum().isEmpty())){
					log.info("CBC disable for this service ");
					enableCashManager(cbcKeeper);
					ModuleHelper.invoke(cancelListener);
				}else{
					pinScreen.init(environment.getLocale());
					// The dialog timeout is the smaller of 30 and the inactivity timeout minus 5,
					// e.g. an inactivity timeout of 25 gives 20.
					CustomPopupDialog cpd = new CustomPopupDialog(pinScreen,
							Math.min(30, getInactivityTimeout() - 5), null, true);
					cpd.addListener(new LocalPinCodeListener());
					context.showDialog(cpd);
				}
			} else if (ActionType.isEdit(action)) {
				// The count text is parsed as an int; text that is not a number throws
				// NumberFormatException.
				InputElement ie = (InputElement) data.get("count");
				
				int snackCount = Integer.parseInt(ie.getValue());
				
				// Operation sum is unit cost times count, e.g. cost 50 and count 3 give Sum(150).
				Session.getInstance().getPack().setOperationSum(new Sum(snack.getCost() * snackCount));
				
				// updateSums recomputes opr and requireSum; the detector and keeper listener keep
				// their own copies, so both are updated after it.
				updateSums();
	            payDetector.setOperationSum(opr);
				keeperListener.setRequireSum(requireSum);
				// Refreshes the listener against the current keeper with emptySum, so the new
				// required sum is shown without any money being added.
				keeperListener.update(Session.getInstance().getCurrentKeeper(), emptySum);
	            ModuleHelper.invoke(cancelListener);
			} else if (ActionType.isExit(action)) {
				// Goes through _cancel, which may process inserted money as a cancellation before
				// the intent runs.
				cancel(new ExitIntent(context, 2));
			} else if (ActionType.isPrev(action)) {
				cancel(new BackIntent(environment.getInputModule()));
			} else if (ActionType.isNext(action)) {
				InputElement ie = (InputElement) data.get("count");
				// The next check fails when there is no keeper, no sum, or too little money, e.g.
				// cost 50, count 3, keeper 100: 100 < 150 shows the warning.
				int snackCount = Integer.parseInt(ie.getValue());
				
				// если в кипере недостаточно средств для покупки выбранного количества товара
				if ((Session.getInstance().getCurrentKeeper() == null) || 
				    (Session.getInstance().getCurrentKeeper().getSum() == null) ||  
					(Session.getInstance().getCurrentKeeper().getSum().compareTo(new Sum(snack.getCost() * snackCount)) < 0)) {
					
					log.info("Show warning screen");
					log.info("Недостаточно средств для покупки выбранного товара");
					
					// показ информационного окна
					DialogScreen dialog = ComponentFactory
							.getInstance()
							.createDialog(
									DialogType.Custom,
									B.get("Module.input.snack.product.cost.error", 
											locale), 3,
									DC.cases(8, locale), UserCase.Ok);

					dialog.addListener(new DialogListener() {
						
						@Override
						public void dialogClosed(UserCase userCase) {
							// Closing the warning runs _startPayment again with the same screen
							// and no observer, which re-reads the sums and re-enables the devices
							// with the current keeper.
							_startPayment(environment, sumScreen, null);
						}
						
					});
					
					NtspaySnackCashPaymentModule.this.context.showDialog(dialog);
					ModuleHelper.invoke(cancelListener);
				} else {
					// The chosen count is stored on the snack before payment is processed.
					snack.setCountToDispense(snackCount);
					
					
					log.info("Disable devices again");
					// Devices are disabled again so that the keeper cannot change while it is
					// being checked and processed.
					final Keeper keeper = CashManager.getDefaultInstance().disable();

					// Nothing inserted: acceptance resumes and the screen is released instead of
					// processing.
					if (keeper.getSum().isEmpty()) {
						log.info("Enable devices again");
						enableCashManager(keeper);
						ModuleHelper.invoke(cancelListener);
					} else {
						final SumResult sr = payDetector.calculate(keeper);
						// When the detector says the money can pay, the pack is processed as Ok at
						// once; otherwise the user is asked about change on the event thread.
						if (payDetector.canPay(sr)) {
							process(keeper, UserCase.Ok, false);
						} else {
							EventQueue.invokeLater(new Runnable() {
								public void run() {
		
									DialogScreen dialog = ComponentFactory
											.getInstance()
											.createDialog(
													DialogType.Question,
													B.get("Module.payment.getchange",
															environment.getLocale()), 20,
													DC.cases(2, environment.getLocale()), UserCase.Ok);
		
									dialog.addListener(new DialogListener() {
										public void dialogClosed(UserCase userCase) {
											log.info("User make choise " + userCase);
											// Choosing Cancel processes the keeper as a
											// cancellation; any other choice resumes cash
											// acceptance with the same keeper.
											if (userCase == UserCase.Cancel) {
												log.info("Process cancel");
												process(keeper, userCase, false);
											} else {
												log.info("Enable devices again");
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
			} else {
				// Any action not matched above is reported and otherwise ignored.
				ProblemNotifier.notifyProblem("Unknown action on sumscreen: "
						+ action);
			}
		}

		public void onLocale(Locale locale) {
			environment.setLocale(locale);
		}
	}

	/**
	 * max caps what the cash devices accept, maxPay is the payment limit given to PayDetector, and
	 * requireSum is the amount the listener asks for; updateSums sets all of them.
	 */
	private Sum max;
	private Sum maxPay;
	private Sum min;
	private Sum opr;
	private Sum requireSum;
	private Service service;
	private ServiceLimit payToolServiceLimit;

	public NtspaySnackCashPaymentModule(ApplicationContext context) {
		super(context);
	}

	@Override
	public int getInactivityTimeout() {
		// The service's auto-process value is used only when it lies in 20..120 and the current
		// keeper can already pay, e.g. 60 with enough money returns 60, while 150, or 60 with too
		// little money, falls back to the base timeout.
		if (service != null && payDetector != null
				&& service.getAutoProcessDueToInactivity() != null
				&& service.getAutoProcessDueToInactivity() >= 20
				&& service.getAutoProcessDueToInactivity() <= 120
				&& payDetector.canPay(payDetector.calculate(CashManager
						.getDefaultInstance().current()))) {
			return service.getAutoProcessDueToInactivity();
		}

		return super.getInactivityTimeout();
	}

	@Override
	public void _startPayment(final Environment environment,
			CommonSumScreen sumScreen, KeeperObserver observer) {

		// Records the current pack as the correct pack before the payment starts.
		Session.getInstance().setCorrectPack(Session.getInstance().getPack());
		
		this.environment = environment;
		this.sumScreen = sumScreen;

		context.setModule(this);
		// Drops any card keeper left over from an earlier activation attempt.
		cbcKeeper = null;
		log.info("Open payment module");
		Pack pack = Session.getInstance().getPack();
		PackUtility.printPack("Payment pack", pack);
		MenuItem mi = environment.getMenuItem();

		// A service or commission set on the pack takes precedence over the menu item's.
		service = pack.getService() == null ? mi.getService() : pack
				.getService();
		commission = pack.getCommission() == null ? mi.getCommission() : pack.getCommission();
		
		// Must run before the detector and keeper listener are built, because they take min,
		// maxPay, opr and requireSum; enableCashManager comes last because it needs keeperListener
		// and max.
		updateSums();
		sumScreen.setListener(listener);
		context.showScreen(new ContentScreenAdapterKbr(sumScreen));
		payDetector = new PayDetector(service, commission, min, maxPay, opr,
				environment.getDateOfStartPayment(), null, mi.isIgnoreMinMaxCommission(), pack.getProviderFee());
		keeperListener = new BaseKeeperListener(context, environment.getLocale(), sumScreen, requireSum, pack.getMinSum(), pack.getMinSum(), service, payDetector, service.isAutoFinishPayment(), listener, pack.isAllowReturn());

		enableCashManager(Session.getInstance().getCurrentKeeper());
	}

	/**
	 * Derives the limits in order: min, then maxPay (the pack's max wins), then max (the service's
	 * max input sum, falling back to the max sum when null or empty), then opr and requireSum.
	 */
	private void updateSums() {
		min =  payToolServiceLimit != null ? payToolServiceLimit.getMinSum() : service.getMinSum();		
		Sum ptsLimit = payToolServiceLimit != null ? payToolServiceLimit.getMaxSum() : service.getMaxSum();
		
		maxPay = Session.getInstance().getPack().getMaxSum() != null ? Session.getInstance().getPack().getMaxSum() : ptsLimit;
		max = service.getMaxInputSum();
		
		if(max == null || max.isEmpty()){
			max = payToolServiceLimit != null ? payToolServiceLimit.getMaxSum() : service.getMaxSum();
		}
		
		opr = Session.getInstance().getPack().getOperationSum();
		if (min == null)
			min = new Sum();
		log.info("min sum=" + min + ", max=" + max + ", max payment sum=" + maxPay + ",max input sum=" + service.getMaxInputSum() + ", operation sum=" + opr);

		if (min != null) {
			if (opr != null) {
				// A minimum above the operation sum is lowered to it, e.g. min 100 and opr 60 give
				// min 60.
				if (opr.compareTo(min) < 0) {
					log.info("Fix min sum to=" + opr);
					min = opr;
				}
			}
		}
		requireSum = null;

		// With a non-empty operation sum, the required sum is that sum plus commission, and it is
		// not rounded.
		if (opr != null && !opr.isEmpty()) {
			requireSum = CommissionCalculator.calculate(opr, commission,
					service.getCommission(),
					environment.getDateOfStartPayment(), "CASH",
					environment.getMenuItem().isIgnoreMinMaxCommission(),
					Session.getInstance().getPack().getProviderFee());
		}

		// With no operation sum and a fixed amount (min equals max), the required sum comes from
		// min and is rounded to the cash units.
		if (requireSum == null && min.equals(max)) {
			requireSum = CommissionCalculator.calculate(min, commission,
					service.getCommission(),
					environment.getDateOfStartPayment(), "CASH",
					environment.getMenuItem().isIgnoreMinMaxCommission(),
					Session.getInstance().getPack().getProviderFee());
			
			requireSum = roundRequireSum(requireSum);
		}

		// Otherwise a non-empty min alone gives the rounded required sum; with neither, requireSum
		// stays null.
		if (requireSum == null && min != null && !min.isEmpty()) {
			requireSum = CommissionCalculator.calculate(min, commission,
					service.getCommission(),
					environment.getDateOfStartPayment(), "CASH",
					environment.getMenuItem().isIgnoreMinMaxCommission(),
					Session.getInstance().getPack().getProviderFee());
			
			requireSum = roundRequireSum(requireSum);
		}

		if (requireSum != null) {
			log.info("Required sum: " + requireSum);
		}
	}

	@Override
	public void cancel(Intent intent) {
		_cancel(intent);

	}

	private void enableCashManager(Keeper parent) {
		if (parent != null)
			log.info("Enable cash manager with keeper: " + parent);
		// Resumes acceptance on top of the given keeper, capped at max; the device set depends on
		// the service and on whether the keeper already holds cash-back cards, and a null keeper
		// counts as none.
		CashManager.getDefaultInstance().enable(
				parent,
				max,
				environment.getAllowedNotes(),
				environment.getAllowedCoins(),
				keeperListener,
				CashMobuleHelper.getAllowDevices(service,
						parent == null ? false : !parent.getCashBackCards().isEmpty()), false);
	}

	private void _cancel(Intent intent) {
		log.info("Cancel was requested on payment module");
		// Only a TIMEOUT intent marks the processing as timed out.
		boolean timeout = intent.getType() == Intent.TIMEOUT;
		log.info("Disable cash devices");
		final Keeper keeper = CashManager.getDefaultInstance().disable();

		log.info("Keeper is " + (!keeper.getSum().isEmpty() ? "not " : "")+ "empty: " + keeper);
		// The disabled keeper is stored in the session so the collected money stays with it
		// whichever branch follows.
		Session.getInstance().setCurrentKeeper(keeper);
		// Money present with intent type 2 or 0 is processed as a Cancel; otherwise the intent is
		// processed directly.
		if (!keeper.getSum().isEmpty()
				&& (2 == intent.getType() || 0 == intent
						.getType())) {
			process(keeper, UserCase.Cancel, timeout);
		} else {
			log.info("Process intent: " + intent.getType() + " (" + intent
					+ ")");
			intent.process();
		}
	}

	@SuppressWarnings("unchecked")
	private void process(Keeper keeper, UserCase userCase, boolean timeout) {
		log.info("Begin process payment, action=" + userCase + ", timeout="
				+ timeout);
		// An empty keeper is reported and nothing is processed.
		if (keeper.getSum().isEmpty()) {
			ProblemNotifier.notifyProblem("#001");
			log.error("Double click?");
			return;
		}

		Pack pack = Session.getInstance().getPack();
		pack.setKeeper(keeper);
		SumResult sumResult = payDetector.calculate(keeper);
		// Splits a single Ok payment into equal parts of the service's divide sum, e.g. out 250
		// and divide 100: 250/100 = 2, remainder 50 makes 3, minus 1 gives 2 added payments, 3
		// payments of 100 in all.
		if ((Session.getInstance().getPack().getService().getDivideSum() != null)
				&& (!Session.getInstance().getPack().getService()
						.getDivideSum().isEmpty())
				&& (userCase == UserCase.Ok) && (pack.getPayments().size() == 1)) {
			Sum totalInput = new Sum(sumResult.getOut());
			Sum divSum = Session.getInstance().getPack().getService()
					.getDivideSum();
			log.info("Общая сумма платежа " + totalInput
					+ ", необходимо разделить на суммы: " + divSum);
			int count = totalInput.getBasicSum() / divSum.getBasicSum();
			if (!totalInput.divRest(divSum).isEmpty())
				count++;
			// One is taken off because the existing first payment becomes one of the parts.
			count--;

			Payment payment = Session.getInstance().getPack().getPayments()
					.get(0);

			payment.setOperationSum(divSum);
			for (int i = 0; i < count; i++) {
				Payment newPayment = new Payment();
				// Each added payment is given the object returned by the first payment's
				// getData().
				newPayment.setData(payment.getData());
				newPayment.setOperationSum(divSum);
				Session.getInstance().getPack().getPayments().add(newPayment);
			}
			Session.getInstance().getPack().setSumDistributionType("consistent");
		}

		if (pack.getPayments().size() == 1) {
			log.info("Process single operation pack");
			Payment p = pack.getPayments().get(0);
			if (userCase == UserCase.Ok) {
				p.setSumOut(sumResult.getOut());
				pack.setSumResult(sumResult);
				pack.setCancel(false);
			} else {
				// On cancel, the whole income becomes change and commission and outgoing sums are
				// zeroed, so nothing is paid to the provider.
				sumResult.setChange(sumResult.getIncome());
				sumResult.setCommission(new Sum());
				sumResult.setOut(new Sum());
				sumResult.setOutProv(new Sum());
				p.setSumOut(new Sum());
				pack.setSumResult(sumResult);
				pack.setCancel(true);
			}
		} else {
			log.info("Pack size: " + pack.getPayments().size());
			if (userCase == UserCase.Ok) {
				pack.setSumResult(sumResult);
				// A multi-payment pack spreads the detector's result across its payments.
				PackUtility.distributeSum(pack, sumResult);
				pack.setCancel(false);
			} else {
				sumResult.setChange(sumResult.getIncome());
				sumResult.setCommission(new Sum());
				sumResult.setOut(new Sum());
				PackUtility.cancelPackage(pack);
				pack.setSumResult(sumResult);
				pack.setCancel(true);
			}
		}

		// Payout starts for both Ok and Cancel outcomes.
		startPayout(environment);
	}

	private class LocalPinCodeListener implements CustomDialogListener {
		/**
		 * A non-null result is the entered pin, which is activated on the task executor; null
		 * means the dialog was closed, so acceptance resumes with cbcKeeper and the popup is
		 * hidden.
		 */
		public void onClose(Object type) {
			ModuleHelper.invoke(cancelListener);
			if (type != null) {
				String pincode = (String) type;
				log.info("Input pincode: " + pincode);
				
				ModuleHelper.invoke(cancelListener);
				context.getTaskExecutor().execute(new PincodeActivator(pincode));
			} else {
				log.info("Close pincode screen");
				ModuleHelper.invoke(cancelListener);
				enableCashManager(cbcKeeper);
				cbcKeeper = null;

				context.getShell().showPopup(null);
			}
		}
	}

	private class PincodeActivator implements Task {

		private String pin;

		public PincodeActivator(String pin) {
			this.pin = pin;
		}

		public String getMessage() {
			return B.get("Request.cbc.wait");
		}

		/**
		 * Asks for a card worth at most the limit minus what the keeper holds, e.g. limit 1000 and
		 * keeper 300 request 700; with no limit, or a keeper at or above it, ErrSum is returned
		 * without a server call.
		 */
		public Object execute() {

			Sum localMaxSum = payToolServiceLimit != null ? payToolServiceLimit.getMaxSum() : max;
			if (localMaxSum == null || localMaxSum.isEmpty()) {
				log.info("Max sum is not specify. Return error");
				return new ActivationResult(ActivationResultType.ErrSum, 0, null);
			} else if (localMaxSum.compareTo(cbcKeeper.getSum()) <= 0) {
				log.info("Keeper reached max sum. Return error. Max="
						+ localMaxSum + ", keeper=" + cbcKeeper.getSum());
				return new ActivationResult(ActivationResultType.ErrSum, 0,
						null);
			}

			Sum rest = localMaxSum.sub(cbcKeeper.getSum());

			log.info("Maximum nominal: " + localMaxSum);
			log.info("Allowed rest: " + rest);
			try {
				return context.getServerConnector().acivateCashBackCard(pin, new Sum(), localMaxSum.sub(cbcKeeper.getSum()), SequenceManager.getValueQuietly("cbcard"));
			} catch (ConnectorException e) {
				// The exception is returned as the result, so onResult treats it as a network
				// error.
				return e;
			}
		}

		/**
		 * On success the card takes the returned rest as nominal and the operation id as
		 * reference, joins the keeper, and acceptance resumes; any other result shows an error
		 * text keyed by the error type.
		 */
		public void onResult(Object object) {
			log.info("Result: " + object);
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
				text = B.get("Request.cbc.err." + ar.getError(), environment.getLocale());
			} else {
				text = B.get("Request.cbc.err." + ActivationResultType.ErrNetwork, environment.getLocale());
			}
			EventQueue.invokeLater(new DialogRunnable(text));
		}
	}

	/**
	 * Shows an activation error; closing it resumes acceptance with cbcKeeper and clears it.
	 */
	private class DialogRunnable implements Runnable {
		private String text;

		public DialogRunnable(String text) {
			this.text = text;
		}

		public void run() {
			DialogScreen dialog = ComponentFactory
					.getInstance()
					.createDialog(DialogType.Error, text, 10,
							DC.cases(1, environment.getLocale()), UserCase.Ok);

			dialog.addListener(new DialogListener() {
				public void dialogClosed(UserCase userCase) {
					enableCashManager(cbcKeeper);
					cbcKeeper = null;
				}
			});
			context.showDialog(dialog);
		}
	}

	private Logger log = Logger.getLogger("pay");
	/**
	 * Created once per module from the "cbc" dialog panel and re-initialised with the locale for
	 * each card attempt.
	 */
	private BasePinCodeScreen pinScreen = (BasePinCodeScreen) ComponentFactory.getInstance().createDialogPanel("cbc");

	private Runnable cancelListener;

	/**
	 * The same listener is given to the screen and to BaseKeeperListener.
	 */
	private ScreenListener listener = new LocalScreenListener();
	
	/**
	 * Only when there is no coin validator, rounds up to a multiple of the first cash unit's
	 * nominal, e.g. 1030 with nominal 100: 1030 % 100 = 30, so 70 is added, giving 1100; exact
	 * multiples are unchanged.
	 */
	private Sum roundRequireSum(Sum requireSum){
		
		if(requireSum == null)
			return requireSum;
		
		if(CashDeviceManager.getInstance().getDefaultCoinValidator() == null){
			CashUnit[] cashUnits = CashFactory.getDefaultInstance().getCashUnits();
			if(cashUnits != null && cashUnits.length >0){
				int ost = requireSum.getBasicSum() % cashUnits[0].getNominal().getBasicSum();
				if(ost > 0){
					return requireSum.add(cashUnits[0].getNominal().sub(new Sum(ost)));
				}
			}
		}
		
		return requireSum;
	}

}

/*
 * Runs the cash-acceptance step of a payment. On start it derives the min, max and required sums
 * from the session pack and its service, shows the sum screen and enables the shared CashManager
 * with those limits, the fraud rule and a keeper observer. Cash taken so far lives in the
 * manager's current Keeper. Each branch that must inspect or hand over that keeper calls disable()
 * to take it, then either re-enables with the same keeper or passes it to process, which fills the
 * pack's SumResult and starts payout. While a popup is open the taken keeper is parked in
 * cbcKeeper. _startPayment must run first, because it sets the service, detector, limits and
 * listener that every other path reads.
 */
package ru.torteza.module.payment;

import i18n.B;

import java.awt.EventQueue;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

import ru.torteza.app.CommissionCalculator;
import ru.torteza.app.LoggerId;
import ru.torteza.app.ProblemNotifier;
import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.app.context.ApplicationContext;
import ru.torteza.app.session.Pack;
import ru.torteza.app.session.Payment;
import ru.torteza.app.session.ServiceZReportStorage;
import ru.torteza.app.session.Session;
import ru.torteza.app.task.Task;
import ru.torteza.application.ContentScreenAdapterKbr;
import ru.torteza.cash.CashFactory;
import ru.torteza.cash.Keeper;
import ru.torteza.cash.Sum;
import ru.torteza.cash.manager.CashManager;
import ru.torteza.cash.manager.observer.FraudListener;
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
import ru.torteza.gui.screen.popup.dialog.custom.CompleteInit;
import ru.torteza.gui.screen.popup.dialog.custom.CompletePanel;
import ru.torteza.gui.screen.popup.dialog.custom.CustomDialogListener;
import ru.torteza.gui.screen.popup.dialog.custom.CustomPopupDialog;
import ru.torteza.gui.utils.SmsSuccessVerifier;
import ru.torteza.gui2.screen.ActionType;
import ru.torteza.gui2.screen.CommonDynamicScreen;
import ru.torteza.gui2.screen.CommonScreenStore;
import ru.torteza.gui2.screen.CommonSumScreen;
import ru.torteza.gui2.screen.ScreenAdapter;
import ru.torteza.gui2.screen.ScreenListener;
import ru.torteza.hardware.device.cashin.CashDeviceManager;
import ru.torteza.input.model.InputElement;
import ru.torteza.intent.BackIntent;
import ru.torteza.intent.ExitIntent;
import ru.torteza.intent.Intent;
import ru.torteza.media.MediaPlayer;
import ru.torteza.module.Module;
import ru.torteza.module.ModuleHelper;
import ru.torteza.module.PackUtility;
import ru.torteza.module.card.CardModuleStore;
import ru.torteza.module.input.Environment;
import ru.torteza.module.input.InputModule;
import ru.torteza.module.input.advanced.AdvancedInputModule;
import ru.torteza.reference.ReferenceException;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.fraud.FraudControlRule;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.point.Point;
import ru.torteza.reference.service.Service;
import ru.torteza.reference.service.ServiceLimit;
import ru.torteza.sequence.SequenceManager;
import ru.torteza.service.comission.Commission;
import ru.torteza.service.comission.SumResult;
import ru.torteza.srv.api.cbc.ActivationResult;
import ru.torteza.srv.api.cbc.ActivationResultType;
import ru.torteza.srv.connector.ConnectorException;
import ru.torteza.system.util.FinUtils;

/**
 * Payment module for cash. It is driven by screen actions, by cancel and redirect requests from
 * the application, and by fraud events from the cash manager.
 */
public class CashPaymentModule extends BasePaymentModule {

    protected static final Logger log = LoggerId.PAY;
    /**
     * Popup panel for entering a pin. It is created once in the constructor and re-initialised
     * with the locale each time it is shown.
     */
    private final BasePinCodeScreen pinScreen;
    private final ScreenListener listener;
    /**
     * Commission details panel. It may be null, in which case the commission action only invokes
     * the cancel listener.
     */
    private final CompletePanel commissionPanel;
    /**
     * Screen where the user sets the sum to pay when the inserted cash exceeds what is needed. It
     * is driven by LocalDiffSumListener.
     */
    private final CommonDynamicScreen diffScreen;
    private final FraudListener fraudListener;
    /**
     * Sum screen passed in by _startPayment. The diff-sum flow shows it again when the user
     * returns from the diff screen.
     */
    protected CommonSumScreen sumScreen;
    /**
     * Runnable handed in with the latest screen action. Paths that finish handling an action,
     * including dialog callbacks that run later, invoke it through ModuleHelper.invoke.
     */
    private Runnable cancelListener;
    /**
     * Observer passed to every CashManager.enable call. It forwards keeper events to both the base
     * listener and the external observer.
     */
    private KeeperObserver keeperListener;
    private BaseKeeperListener baseKeeperListener;
    private PayDetector payDetector;
    /**
     * Keeper taken out of the CashManager while a popup or secondary screen is open, and null
     * otherwise. Cancel paths re-enable the manager with it first, so that the later disable()
     * returns all the cash inserted so far.
     */
    private Keeper cbcKeeper;
    private Service service;
    /**
     * When set, its max sum replaces max as the ceiling for pin activation in PincodeActivator.
     */
    private ServiceLimit payToolServiceLimit;
    /**
     * Limit for accepting cash, passed to CashManager.enable. It comes from the service's max
     * input sum, else the service's max sum, or is replaced by the pack's max deposit sum with
     * commission added.
     */
    private Sum max;
    /**
     * Largest payable amount: the smaller of the pack's and the service's max sums.
     */
    private Sum maxPay;
    /**
     * Smallest payable amount: the larger of the pack's and the service's min sums. It is lowered
     * to the operation sum when that is smaller, and it is never null once _startPayment passes
     * the null check.
     */
    private Sum min;
    /**
     * Required sum before hardware rounding. It is handed to the diff screen as the reference
     * amount.
     */
    private Sum requireDiffSum;
    /**
     * The service's min sum when the service requires the first bill to equal it, else null.
     * CashManager.enable receives it as its last argument.
     */
    private Sum firstMinNominal;
    /**
     * Fraud-control rule for the service. When null, every fraud argument to CashManager.enable is
     * null.
     */
    private FraudControlRule fcr;

    /**
     * Builds the screen and fraud listeners and fetches the shared dialog panels and the diff
     * screen. The casts require the factory and the store to return those concrete types.
     */
    public CashPaymentModule(ApplicationContext context) {

        super(context);
        fraudListener = new LocalFraudListener();
        listener = new LocalScreenListener();
        pinScreen = (BasePinCodeScreen) ComponentFactory.getInstance().createDialogPanel("cbc");
        commissionPanel = (CompletePanel) ComponentFactory.getInstance().createDialogPanel("commission");
        diffScreen = (CommonDynamicScreen) CommonScreenStore.getScreen("digital-diff");

    }

    /**
     * The service's auto-process timeout replaces the default only when it lies between 20 and 120
     * inclusive and the cash already inserted can pay. For example, 60 with enough cash gives 60,
     * while 15 or too little cash falls back to the superclass value. Before _startPayment,
     * service and payDetector are null, so the default applies.
     */
    @Override
    public int getInactivityTimeout() {
        // Checking for a non-null service and detector first keeps the CashManager calculation
        // from running before the payment has started.
        if (service != null && payDetector != null
                && service.getAutoProcessDueToInactivity() != null
                && service.getAutoProcessDueToInactivity() >= 20
                && service.getAutoProcessDueToInactivity() <= 120
                && payDetector.canPay(payDetector.calculate(CashManager.getDefaultInstance().current()))) {

            return service.getAutoProcessDueToInactivity();

        }
        return super.getInactivityTimeout();

    }

    /**
     * Prepares all the limits and listeners in order: pack and service, fraud rule, min and max,
     * required sum, then the screen, the detector and the keeper listener, and finally enables
     * cash acceptance. It returns early without enabling the manager when the operation sum is
     * negative or the required sum exceeds max.
     */
    @Override
    public void _startPayment(Environment environment, CommonSumScreen sumScreen, KeeperObserver externalObserver) {
        // Records the current session pack as the correct pack before any of its values are read.
        Session.getInstance().setCorrectPack(Session.getInstance().getPack());
        this.environment = environment;
        this.sumScreen = sumScreen;
        context.setModule(this);
        // Clears a keeper left over from an earlier payment, so that cancel paths do not re-enable
        // the manager with stale cash.
        cbcKeeper = null;
        log.info("Open payment module");
        Pack pack = Session.getInstance().getPack();
        PackUtility.printPack("Payment pack", pack);
        MenuItem menuItem = environment.getMenuItem();
        // A service set on the pack takes precedence over the menu item's service. The same
        // precedence applies to the commission below.
        service = (pack.getService() == null) ? menuItem.getService() : pack.getService();
        
        fcr = ModuleHelper.getFraudControlRule(service.getId());
        // The pack keeps the rule as well, for later stages of the payment.
        pack.setFraudControlRule(fcr);        
        firstMinNominal = service.isFirstBillEqualsMinSum() ? service.getMinSum() : null;
        
        Commission commission = (pack.getCommission() == null) ? menuItem.getCommission() : pack.getCommission();
        // For example, a pack min of 100 and a service min of 50 give min 100, and pack and
        // service maxes of 3000 and 5000 give maxPay 3000.
        min = getMinSum(pack.getMinSum(), service.getMinSum());
        maxPay = getMaxSum(pack.getMaxSum(), service.getMaxSum());
        // A missing or empty max input sum falls back to the service's max sum.
        max = service.getMaxInputSum();
        if (max == null || max.isEmpty()) {
            max = service.getMaxSum();
        }

        // A max deposit on the pack becomes the acceptance limit, grossed up with the CASH
        // commission. This lets the user insert the deposit plus its fee.
        if (pack.getMaxDepositSum() != null && !pack.getMaxDepositSum().isEmpty()) {
            max = CommissionCalculator.calculate(pack.getMaxDepositSum(),
                    commission,
                    service.getCommission(),
                    environment.getDateOfStartPayment(),
                    "CASH",
                    menuItem.isIgnoreMinMaxCommission(),
                    pack.getProviderFee(),
                    false);
        }
        Sum operationSum = pack.getOperationSum();
        // A negative operation sum is reported as a problem and the module returns to the main
        // menu before any device is enabled.
        if (operationSum != null && operationSum.getBasicSum() < 0) {
            ProblemNotifier.notifyProblem(environment.getMenuItem().getService().getId() + "->TransactionSumError: " + operationSum);
            context.toMainMenu();
            return;
        }
        // An empty Sum instead of null lets the compareTo and isEmpty checks below work without
        // null guards.
        if (min == null) {
            min = new Sum();
        }
        log.info("min sum=" + min
                + ", max=" + max
                + ", max payment sum=" + maxPay
                + ", max input sum=" + service.getMaxInputSum()
                + ", operation sum=" + operationSum);
        // A fixed operation sum below min lowers min. For example, min 100 and operation sum 80
        // make min 80, so the fixed amount stays payable.
        if (operationSum != null && operationSum.compareTo(min) < 0) {
            log.info("Fix min sum to=" + operationSum);
            min = operationSum;
        }
        // First estimate of the cash needed, commission included.
        Sum requireSum = PayDetector.calculateRequiredSum(pack,
                operationSum,
                commission,
                service,
                environment.getDateOfStartPayment(),
                menuItem.isIgnoreMinMaxCommission(),
                min,
                pack.getProviderFee());
        requireDiffSum = new Sum();
        List<Sum> packSums = PackUtility.getPackSums(pack);
        // For services whose commission is divided across a group, with a divide sum and a fixed
        // operation sum, the required sum is recomputed from the pack's per-part sums. Those sums
        // are also what the detector receives.
        if (service.isGroupPaymentDividedCommission()
                && service.getDivideSum() != null && !service.getDivideSum().isEmpty() && operationSum != null && !operationSum.isEmpty()) {

            packSums = PackUtility.getPackDivSums(pack);
            requireSum = CommissionCalculator.calculate(packSums,
                    commission,
                    service.getCommission(),
                    service.getMinComm(),
                    environment.getDateOfStartPayment(),
                    "CASH",
                    menuItem.isIgnoreMinMaxCommission(),
                    pack.getProviderFee());
        }
        // The unrounded value is kept for the diff screen and for the configuration choice below.
        // Only the rounded value is compared with max and logged.
        Sum requireSumNoRounding = requireSum;
        requireDiffSum = requireSumNoRounding;
        requireSum = roundSumHdw(requireSum);

        // A fixed-amount case, where min equals maxPay and nothing was computed yet, requires min
        // plus its commission.
        if (requireSum == null && min.equals(maxPay)) {
            requireSum = CommissionCalculator.calculate(min,
                    1.0,
                    commission,
                    service.getMinComm(),
                    service.getCommission(),
                    environment.getDateOfStartPayment(),
                    "CASH",
                    menuItem.isIgnoreMinMaxCommission(),
                    pack.getProviderFee());
            requireSumNoRounding = requireSum;
            requireDiffSum = requireSumNoRounding;
            requireSum = roundSumHdw(requireSum);
        }
        // Runs only if the required sum is still null. It then falls back to min plus commission
        // whenever min is not empty.
        if (requireSum == null && !min.isEmpty()) {
            requireSum = CommissionCalculator.calculate(min,
                    1.0,
                    commission,
                    service.getMinComm(),
                    service.getCommission(),
                    environment.getDateOfStartPayment(),
                    "CASH",
                    menuItem.isIgnoreMinMaxCommission(),
                    pack.getProviderFee());
            requireSumNoRounding = requireSum;
            requireDiffSum = requireSumNoRounding;
            requireSum = roundSumHdw(requireSum);
        }
    if (requireSum != null){
        log.info("Required sum: " + requireSum);
    }
        
        // A required sum above the acceptance limit cannot be collected, so an error dialog is
        // shown and the method returns before the sum screen is shown or devices are enabled.
        if (requireSum != null
                && !requireSum.isEmpty()
                && requireSum.compareTo(max) > 0) {
            final InputModule inputModule = environment.getInputModule();
            // For an AdvancedInputModule an additional error dialog is shown, whose closing goes
            // to the main menu.
            if (inputModule instanceof AdvancedInputModule) {

                String str = MessageFormat.format(B.get("Module.payment.sum.exceeded.error", environment.getLocale()), max);
                DialogScreen dialogScreen = ComponentFactory.getInstance().createDialog(DialogType.Error,
                        str,
                        10,
                        DC.cases(8, environment.getLocale()),
                        UserCase.Ok);
                dialogScreen.addListener(new DialogListener() {

                    @Override
                    public void dialogClosed(UserCase userCase) {
                        context.toMainMenu();
                    }
                });
                context.showDialog(dialogScreen);
            }
            String msg = MessageFormat.format(B.get("Module.payment.sum.exceeded", environment.getLocale()), max);

            DialogScreen msgDialog = ComponentFactory.getInstance().createDialog(DialogType.Error,
                    msg,
                    10,
                    DC.cases(8, environment.getLocale()),
                    UserCase.Ok);
            msgDialog.addListener(new DialogListener() {

                @Override
                public void dialogClosed(UserCase userCase) {
                    // Closing the main error dialog cancels back to the input module through a
                    // BackIntent.
                    cancel(new BackIntent(inputModule));
                }
            });
            context.showDialog(msgDialog);
            return;
        }

        // The listener is attached before the screen is shown, so the first action is already
        // routed to this module.
        sumScreen.setListener(listener);

        context.showScreen(new ContentScreenAdapterKbr(sumScreen));


        boolean enabled = false;
        boolean selected = false;
        Point point = environment.getPoint();
        final List<Payment> payments = Session.getInstance().getPack().getPayments();
        // SMS confirmation is considered only when the pack has payments, and eligibility is
        // judged from the first payment's data.
        if (payments != null && !payments.isEmpty()) {
            enabled = SmsSuccessVerifier.isEnabled(service, point, payments.get(0).getData());
            selected = SmsSuccessVerifier.isSelected(service, commission, point);
        }
        // The detector is built with the final min and maxPay, so every later payability check
        // uses the adjusted limits.
        payDetector = new PayDetector(service,
                commission,
                min,
                maxPay,
                operationSum,
                environment.getDateOfStartPayment(),
                packSums,
                menuItem.isIgnoreMinMaxCommission(),
                pack.getProviderFee());

        // Only when SMS confirmation is both enabled and preselected is its cost added to the
        // detector's calculations.
        if (enabled && selected) {
            log.info("Sms success enabled and selected.");
            Sum smsSum = SmsSuccessVerifier.getSmsCost(point);
            log.info("Sms cost = " + smsSum);
            payDetector.setSmsSum(smsSum);
        }

        // Minimum shown to the keeper listener: the pack's min sum, else the required sum, else
        // the required sum computed from min and then rounded.
        Sum minSum = pack.getMinSum();
        if (minSum == null && requireSum != null) {
            minSum = requireSum;
        }
        if (minSum == null) {
            minSum = PayDetector.calculateRequiredSum(pack,
                    min,
                    commission,
                    service,
                    environment.getDateOfStartPayment(),
                    menuItem.isIgnoreMinMaxCommission(),
                    min,
                    pack.getProviderFee());
            minSum = roundSumHdw(minSum);
        }
        // The property defaults to true, which gives the listener the hardware-rounded required
        // sum. Setting it to false passes the exact commission-inclusive sum instead.
        Sum reqSum = AppDefaults.getInstance().getBooleanProperty("Cash.payment.requaired.rounding", true)
                ? requireSum
                : requireSumNoRounding;

        this.baseKeeperListener = new BaseKeeperListener(context,
                environment.getLocale(),
                sumScreen,
                reqSum,
                minSum,
                maxPay,
                service,
                payDetector,
                service.isAutoFinishPayment(),
                listener,
                pack.isAllowReturn());
        // The proxy lets an external observer receive the same keeper events as the base listener.
        keeperListener = new KeeperObserverProxy(baseKeeperListener, externalObserver);

        log.info("Try enable cash manager");
        // Acceptance starts from the session's current keeper, so any cash it already holds counts
        // towards this payment.
        enableCashManager(Session.getInstance().getCurrentKeeper());
        
        MediaPlayer.getInstance().play("pay_data.mp3");
    }

    /**
     * A null intent skips every keeper check and goes straight to the main menu. Any other intent
     * goes through _cancel.
     */
    @Override
    public void cancel(Intent intent) {
        if (intent != null) {

            _cancel(intent);
        } else {
            context.toMainMenu();
        }

    }

    /**
     * Re-enables cash acceptance on the given keeper, using the limits and listeners set by
     * _startPayment, so it must not be called before that. Devices are chosen from the service and
     * from whether the keeper already holds cash back cards.
     */
    private void enableCashManager(Keeper parent) {
        Integer rejectKol = null;
        Integer minNominalNote = null;
        Integer timeout = null;
        Boolean optionalSuccess = null;
        if (fcr != null) {
            // A zero in the fraud rule means the value is not set and becomes null. For example, a
            // reject count of 0 is passed as null, while 3 stays 3.
            rejectKol = fcr.getRejectKol() == 0 ? null : fcr.getRejectKol();
            minNominalNote = fcr.getMinNominalNote() == 0 ? null : fcr.getMinNominalNote();
            timeout = fcr.getTimeout() == 0 ? null : fcr.getTimeout();
            optionalSuccess = fcr.isOptionalSuccess();
        }
        if (parent != null) {
            log.info("Enable cash manager with keeper: " + parent + ", fraudRejectKol: " + rejectKol + ", fraudMinNominalNote" + minNominalNote + ", fraudTimeout: " + timeout + ", " + "fraudOptionalSuccess: " + optionalSuccess);
        }
        CashManager.getDefaultInstance().enable(parent,
                max,
                environment.getAllowedNotes(),
                environment.getAllowedCoins(),
                keeperListener,
                CashMobuleHelper.getAllowDevices(service,
                        parent != null && !parent.getCashBackCards().isEmpty()),
                rejectKol,
                minNominalNote,
                timeout,
                optionalSuccess,
                fraudListener,
                false,
                firstMinNominal);
    }

    @Override
    public synchronized boolean cancelRequest() {
        log.info("Try to cancel payment module");
        Keeper keep = cbcKeeper;
        if (keep != null) {
            enableCashManager(keep);
        }
        Keeper keeper = CashManager.getDefaultInstance().disable();

        if (keeper == null || keeper.getSum().isEmpty()) {
            return true;
        } else {
            log.info("Can't invoke CancelRequest");
            enableCashManager(keeper);
            return false;
        }
    }

    /**
     * Chooses between paying, asking the user, or cancelling. The choice depends on whether the
     * manager's current keeper holds cash, whether the detector says it can pay, the intent type
     * and whether a timeout triggered the cancel.
     */
    private synchronized void _cancel(final Intent intent) {
        log.info("Cancel was requested on payment module");
        // A timeout intent, rather than a user request, changes which dialog text is used and
        // whether payment may go ahead without a question.
        final boolean timeout = intent.getType() == Intent.TIMEOUT;
        log.info("timeout: " + timeout);
        log.info("AutoProcessDueToInactivity: " + (service == null ? "null" : service.getAutoProcessDueToInactivity()));
        log.info("isProcessLessMinimumPayments = " + environment.getPaymentSystem().isProcessLessMinimumPayments());

        final Pack pack = Session.getInstance().getPack();
        // Putting the parked keeper back makes current() and the disable() calls below see that
        // cash too.
        Keeper keep = cbcKeeper;
        if (keep != null) {
            enableCashManager(keep);
        }
        Keeper current = CashManager.getDefaultInstance().current();
        if (current != null && !current.getSum().isEmpty()) {
            log.info("Keeper is not empty. Disable cash devices");
            // Enough cash to pay: the keeper is taken out before any dialog, so nothing more is
            // accepted while the user decides.
            if (payDetector.canPay(payDetector.calculate(current))) {
                final Keeper keeper = CashManager.getDefaultInstance().disable();
                // With an auto-process timeout configured and a timeout cancel, the payment goes
                // through without a question.
                if (timeout
                        && service != null
                        && service.getAutoProcessDueToInactivity() != null) {
                    log.info("Exit by timeout, but the amount is sufficient for the payment. Process payment without question.");
                    process(keeper, UserCase.Ok, timeout);

                } else if (intent.getType() == Intent.BACK) {
                    pack.setKeeper(keeper);
                    intent.process();
                } else {
                    log.info("The amount is sufficient for the payment, ask question");
                    final String messageId = timeout ? "Dialog.payment.timeout" : "Dialog.payment.cancel";
                    // The question is shown later on the event thread, with a 20-second limit and
                    // Ok as its default case.
                    EventQueue.invokeLater(new Runnable() {

                        @Override
                        public void run() {
                            DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Question,
                                    B.get(messageId, environment.getLocale()),
                                    20,
                                    DC.cases(4, environment.getLocale()),
                                    UserCase.Ok);
                            dialog.addListener(new DialogListener() {

                                @Override
                                public void dialogClosed(final UserCase userCase) {
                                    log.info("User make choise " + userCase);
                                    // The timeout flag passed here is true only when the dialog
                                    // itself timed out during a timeout cancel.
                                    final boolean isUndrawnFunds = payDetector.isUndrawnFunds(keeper,
                                            userCase == UserCase.Timeout && timeout);
                                    log.info("isUndrawnFunds = " + isUndrawnFunds);
                                    boolean group = pack.getPayments().size() > 1;
                                    // For a single payment whose user cancelled or let the dialog
                                    // time out, undrawn funds are still paid when the payment
                                    // system allows payments below the minimum. Group packs never
                                    // take this route.
                                    if (!group
                                            && (userCase == UserCase.Timeout || userCase == UserCase.Cancel)
                                            && environment.getPaymentSystem().isProcessLessMinimumPayments()
                                            && isUndrawnFunds) {
                                        log.info("UndrawnFundsSum");
                                        pack.setUndrawnFundsSum(true);
                                        process(keeper, UserCase.Ok, timeout);
                                    } else if (timeout
                                            && environment.getPaymentSystem().isProcessLessMinimumPayments()
                                            && !isUndrawnFunds
                                            && payDetector.canPayPart(keeper, true)) {
                                        log.info("PayPart");
                                        pack.setPartPaySum(true);
                                        process(keeper, UserCase.Ok, timeout);
                                    } else {
                                        // Otherwise the user's own choice decides: Ok pays, and
                                        // any other case cancels and returns the income as change.
                                        process(keeper, userCase, timeout);
                                    }
                                }
                            });
                            dialog.show(context.getShell());
                        }
                    });
                }
            } else {
                // Too little cash: the keeper is taken out and the user is asked whether to
                // continue. This dialog defaults to Timeout instead of Ok.
                log.info("The amount is NOT sufficient for the payment, ask question");
                final Keeper keeper = CashManager.getDefaultInstance().disable();
                if (intent.getType() == Intent.BACK) {
                    pack.setKeeper(keeper);
                    intent.process();
                } else {
                    EventQueue.invokeLater(new Runnable() {

                        @Override
                        public void run() {
                            DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Question,
                                    B.get("Dialog.payment.cancel.continue", environment.getLocale()),
                                    20,
                                    DC.cases(5, environment.getLocale()),
                                    UserCase.Timeout);
                            dialog.addListener(new DialogListener() {

                                @Override
                                public void dialogClosed(UserCase userCase) {
                                    log.info("User make choise " + userCase);
                                    final boolean isUndrawnFunds = payDetector.isUndrawnFunds(keeper,
                                            userCase == UserCase.Timeout && timeout);
                                    boolean group = pack.getPayments().size() > 1;
                                    if (!group
                                            && (userCase == UserCase.Timeout || userCase == UserCase.Cancel)
                                            && environment.getPaymentSystem().isProcessLessMinimumPayments()
                                            && isUndrawnFunds) {
                                        log.info("UndrawnFundsSum");
                                        pack.setUndrawnFundsSum(true);
                                        // With a divide sum on the service, the undrawn flag is
                                        // cleared again, so process computes the sum with
                                        // calculate instead of calculatePayPartSum.
                                        Sum divSum = pack.getService().getDivideSum();
                                        if (divSum != null && !divSum.isEmpty()) {
                                            pack.setUndrawnFundsSum(false);
                                        }
                                        process(keeper, UserCase.Ok, timeout);
                                    } else if (timeout
                                            && environment.getPaymentSystem().isProcessLessMinimumPayments()
                                            && !isUndrawnFunds
                                            && payDetector.canPayPart(keeper, true)) {
                                        log.info("PayPart");
                                        pack.setPartPaySum(true);
                                        process(keeper, UserCase.Ok, timeout);
                                    } else if (userCase == UserCase.Cancel
                                            || userCase == UserCase.Timeout) {
                                        log.info("Disable cash devices");
                                        process(keeper, userCase, timeout);
                                        return;
                                    } else {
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
        } else {
            log.info("Keeper is empty. Disable cash devices");
            // The keeper returned by disable() is checked as well, and the intent is carried out
            // only when it is also empty.
            final Keeper keeper = CashManager.getDefaultInstance().disable();

            if (keeper == null || keeper.getSum().isEmpty()) {
                log.info("Keeper is empty. Process intent");
                pack.setKeeper(keeper);
                try {
                    // When a card module session exists, its cash listeners are cleared and it
                    // handles the intent itself. Any failure there falls back to processing the
                    // intent directly.
                    CardModuleStore cmStore = CardModuleStore.getInstance();
                    if (cmStore.getCurrentSession() != null) {
                        cmStore.clearCashRequireListener();
                        cmStore.clearBankCashRequireListener();
                        cmStore.invokeOutCancelListener(intent);
                    } else {
                        intent.process();
                    }
                } catch (Throwable e) {
                    intent.process();
                }
            } else {
                log.info("New keeper state: " + keeper);
                // A back request cannot take place with cash held, so acceptance is re-enabled and
                // the screen's cancel listener runs.
                if (intent.getType() == Intent.BACK) {
                    log.info("Can't do back action. Enable devices again");
                    enableCashManager(keeper);
                    ModuleHelper.invoke(cancelListener);
                } else if (payDetector.canPay(payDetector.calculate(keeper))) {
                    if (timeout
                            && service != null
                            && service.getAutoProcessDueToInactivity() != null) {
                        log.info("Exit by timeout, but payment can be processed. Process payment without question.");
                        process(keeper, UserCase.Ok, timeout);
                    } else {
                        log.info("Payment can be processed, ask question");
                        final String messageId = timeout ? "Dialog.payment.timeout" : "Dialog.payment.cancel";
                        EventQueue.invokeLater(new Runnable() {

                            @Override
                            public void run() {
                                DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Question,
                                        B.get(messageId, environment.getLocale()),
                                        20,
                                        DC.cases(5, environment.getLocale()),
                                        UserCase.Ok);
                                dialog.addListener(new DialogListener() {

                                    @Override
                                    public void dialogClosed(final UserCase userCase) {
                                        log.info("User make choise " + userCase);
                                        final boolean isUndrawnFunds = payDetector.isUndrawnFunds(keeper,
                                                userCase == UserCase.Timeout && timeout);
                                        boolean group = pack.getPayments().size() > 1;
                                        if (!group
                                                && (userCase == UserCase.Timeout || userCase == UserCase.Cancel)
                                                && environment.getPaymentSystem().isProcessLessMinimumPayments()
                                                && isUndrawnFunds) {
                                            log.info("UndrawnFundsSum");
                                            pack.setUndrawnFundsSum(true);
                                            process(keeper, UserCase.Ok, timeout);
                                        } else if ((userCase == UserCase.Timeout || timeout)
                                                && environment.getPaymentSystem().isProcessLessMinimumPayments()
                                                && !isUndrawnFunds
                                                && payDetector.canPayPart(keeper, true)) {
                                            log.info("PayPart");
                                            pack.setPartPaySum(true);
                                            process(keeper, UserCase.Ok, timeout);
                                        } else if (userCase == UserCase.Cancel
                                                || userCase == UserCase.Timeout) {
                                            log.info("Process cancel");
                                            process(keeper, userCase, timeout);
                                            return;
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
                } else {
                    log.info("Payment can't be processed. Cancel payment");
                    // Without a question, cash that cannot pay the service is either paid out as
                    // undrawn funds, when the payment system allows it, or cancelled and returned.
                    if (environment.getPaymentSystem().isProcessLessMinimumPayments()
                            && payDetector.isUndrawnFunds(keeper, timeout)) {
                        log.info("UndrawnFundsSum");
                        pack.setUndrawnFundsSum(true);
                        process(keeper, UserCase.Ok, timeout);
                    } else {
                        process(keeper, UserCase.Cancel, timeout);
                    }

                }
            }
        }
    }

    /**
     * Response to a detected fraud. With no cash, any card module session is closed and the module
     * goes to the main menu. With cash, the pack is flagged as fraud and processed as Ok.
     */
    private void blockPayment() {
        log.info("Block payment on payment module");
        Keeper current = CashManager.getDefaultInstance().current();
        if (current == null || current.getSum().isEmpty()) {
            log.info("Keeper is empty. Disable cash devices");
            final Keeper keeper = CashManager.getDefaultInstance().disable();

            if (keeper == null || keeper.getSum().isEmpty()) {
                log.info("Keeper is empty. Process intent");
                try {
                    if (CardModuleStore.getInstance().getCurrentSession() != null) {
                        CardModuleStore.getInstance().closeSession(true);
                    }
                } catch (Throwable e) {
                }
                context.toMainMenu();
            } else {
                log.info("Payment can't be processed. Cancel payment");
                Session.getInstance().getPack().setFraud(true);
                process(keeper, UserCase.Ok, false);
            }
        } else {
            log.info("Keeper is not empty. Disable cash devices");
            final Keeper keeper = CashManager.getDefaultInstance().disable();
            Session.getInstance().getPack().setFraud(true);
            process(keeper, UserCase.Ok, false);
        }

    }

    /**
     * Turns a taken keeper into the pack's final SumResult and starts payout. Ok fills the out
     * sums, possibly distributed across payments, while any other case turns all income into
     * change and marks the pack cancelled.
     */
    protected void process(Keeper keeper, final UserCase userCase, boolean timeout) {
        log.info("Begin process payment, action=" + userCase + ", timeout=" + timeout);
        // The cash is added to the Z-report snapshot before the empty check, so a keeper returned
        // by disable() is always recorded.
        ServiceZReportStorage.getInstance().getCurrentSnapshot().addZCashSum(keeper);
        // An empty keeper means there is nothing to pay out: a problem is reported and no payout
        // starts.
        if (keeper.getSum().isEmpty()) {
            ProblemNotifier.notifyProblem("#001");
            log.error("Double click?");
            return;
        }
        Pack pkg = Session.getInstance().getPack();
        pkg.setTimeout(timeout);
        pkg.setKeeper(keeper);
        // Undrawn-funds and partial payments use the part-sum calculation. Every other case uses
        // the normal calculation.
        SumResult sumResult = (pkg.isUndrawnFundsSum() || pkg.isPartPaySum()) ? payDetector.calculatePayPartSum(keeper) : payDetector.calculate(keeper);
        // When the configured distribution mode is AMOUNT (the default is FACTUAL) and a max diff
        // sum is set, the distributed sum is out plus commission.
        if ("AMOUNT".equalsIgnoreCase(AppDefaults.getInstance().getStringValue("distribution_income_uniform", "FACTUAL"))
                && payDetector.getMaxDiffSum() != null && !payDetector.getMaxDiffSum().isEmpty()) {

            Sum distrib = sumResult.getOut().add(sumResult.getCommission());
            log.info("Set distribution sum " + distrib);
            sumResult.setDistributed(distrib);

        }
        PackUtility.subSmsCommission(sumResult);
        boolean needDistributeSums = false;
        Sum divSum = pkg.getService().getDivideSum();
        Sum os = pkg.getOperationSum();
        // A non-empty operation sum marks the pack as a fixed-sum payment.
        pkg.setFixedSum(os != null && !os.isEmpty());
        if (UserCase.Ok.equals(userCase)) {
            List<SumResult> calculateList = null;
            // With no operation sum and either a single payment with a divide sum or a group with
            // divided commission, sums must be redistributed. This does not apply when a provider
            // fee or a partial payment is present.
            if (FinUtils.isEmpty(os) && (FinUtils.isNotEmpty(divSum) && pkg.getPayments().size() == 1 || service.isGroupPaymentDividedCommission())) {
                if (pkg.getProviderFee() == null && !pkg.isPartPaySum()) {
                    needDistributeSums = true;
                    if(service.isGroupPaymentDividedCommission())
                        calculateList = payDetector.calculateList(keeper);
                }
            } else if (FinUtils.isNotEmpty(os) && FinUtils.isNotEmpty(divSum) && pkg.getPayments().size() == 1) {
                if (pkg.getProviderFee() == null && !pkg.isPartPaySum()) {
                    needDistributeSums = true;
                    sumResult = payDetector.calculate2(keeper);
                    if(service.isGroupPaymentDividedCommission())
                        calculateList = payDetector.calculateList2(keeper);
                }
            } else if (pkg.getPayments().size() > 1 && service.isGroupPaymentDividedCommission()) {
                if (pkg.getProviderFee() == null && !pkg.isPartPaySum()) {
                    sumResult = payDetector.calculate2(keeper);
                }
            }
            if (needDistributeSums) {
                // Divided-commission groups distribute the per-payment results and start payout at
                // once, skipping the single and multi handling below.
                if(service.isGroupPaymentDividedCommission()){
                    PackUtility.distributeSums(pkg, calculateList);
                    pkg.setSumResult(sumResult);
                    pkg.setCancel(false);
                    startPayout(environment);
                    return;
                }
                if (divSum != null && !divSum.isEmpty()) {
                    PackUtility.distributePack(divSum, sumResult.getOut());
                }
            }
            log.info("Pack size: " + pkg.getPayments().size());
            // A single payment receives the whole out sum. Multi-payment packs split the result
            // through PackUtility.distributeSum.
            if (pkg.getPayments().size() == 1) {
                log.info("Process single operation pack");
                Payment payment = pkg.getPayments().get(0);
                payment.setSumOut(sumResult.getOut());
                pkg.setSumResult(sumResult);
            } else {
                log.info("Process multi operation pack");
                pkg.setSumResult(sumResult);
                PackUtility.distributeSum(pkg, sumResult);
            }
            pkg.setCancel(false);
        } else {
            // On cancel, the whole income is returned as change and commission, out and provider
            // out are zeroed, so nothing is paid to the service.
            sumResult.setChange(sumResult.getIncome());
            sumResult.setCommission(new Sum());
            sumResult.setOut(new Sum());
            sumResult.setOutProv(new Sum());
            sumResult.setCommService(null);
            PackUtility.cancelPackage(pkg);
            pkg.setSumResult(sumResult);
            pkg.setCancel(true);
        }
        startPayout(environment);
    }
    
    /**
     * Rounds a required sum up to a multiple of the first cash unit's nominal, but only when no
     * coin validator is present and coins cannot make up the remainder. For example, 1250 with
     * nominal 100 leaves a remainder of 50, so the nominal minus new Sum(50) is added. A null
     * input gives null.
     */
    private Sum roundSumHdw(Sum requireSum){
        if(requireSum == null){
            return null;
        }
        if(CashDeviceManager.getInstance().getDefaultCoinValidator() == null){
            CashUnit[] cashUnits = CashFactory.getDefaultInstance().getCashUnits();
            if(cashUnits!=null && cashUnits.length>0){
                int ost = requireSum.getBasicSum() % cashUnits[0].getNominal().getBasicSum();
                if(ost > 0){
                    return requireSum.add(cashUnits[0].getNominal().sub(new Sum(ost)));
                }
            }
        }
        return requireSum;
    }

    /**
     * Handles actions from the sum screen. Every branch ends by resuming acceptance, opening a
     * popup or processing the keeper.
     */
    private class LocalScreenListener extends ScreenAdapter {

        @Override
        public void onAction(String action, Map<String, Object> data, Runnable cancelListener) {
            Module module = context.getModuleStore().getModule();
            // Actions are ignored while the module store holds a module whose type is not 3.
            if (module != null && module.getType() != 3) {
                return;
            }

            log.info("Action on sum screen: " + action);
            // The runnable is saved so that handlers finishing later, such as dialog callbacks and
            // the pin task, can invoke it.
            CashPaymentModule.this.cancelListener = cancelListener;
            if (ActionType.isCbc(action)) {
                // The keeper is taken out for the pin popup and re-enabled when the popup closes
                // or the activation ends.
                cbcKeeper = CashManager.getDefaultInstance().disable();
                log.info("Keeper: " + cbcKeeper);
                // When the service does not allow this action for the current cash, acceptance
                // resumes on the same keeper at once.
                if (!CashMobuleHelper.isAllowCBC(service, !cbcKeeper.getCashSum().isEmpty())) {
                    log.info("CBC disable for this service ");
                    enableCashManager(cbcKeeper);
                    ModuleHelper.invoke(cancelListener);
                    return;
                }
                pinScreen.init(environment.getLocale());
                // The popup closes after at most 40 seconds and at least 5 seconds before the
                // inactivity timeout. For example, 60 gives 40 and 30 gives 25.
                CustomPopupDialog pinPopup = new CustomPopupDialog(pinScreen, Math.min(40, getInactivityTimeout() - 5), null,
                        true);
                pinPopup.addListener(new LocalPinCodeListener());
                context.showDialog(pinPopup);
            } else if (ActionType.isExit(action)) {
                cancel(new ExitIntent(context, 2));

            } else if (ActionType.isPrev(action)) {
                // inputModule is set only when no template module is active.
                InputModule inputModule = null;
                if (environment.getTemplateModule() != null && environment.getTemplateModule().isActive()) {
                    environment.getTemplateModule();
                } else {
                    inputModule = environment.getInputModule();
                }
                cancel(new BackIntent(inputModule));
            } else if (ActionType.isNext(action)) {
                // Moving on takes the keeper and processes it as Ok without a timeout.
                Keeper keeper = CashManager.getDefaultInstance().disable();
                process(keeper, UserCase.Ok, false);
            } else if (ActionType.isPayPart(action)) {
                Keeper keeper = CashManager.getDefaultInstance().disable();
                log.info("ActionType.PayPart");
                // A partial payment is flagged on the pack before process, which then uses the
                // part-sum calculation.
                Session.getInstance().getPack().setPartPaySum(true);
                process(keeper, UserCase.Ok, false);
            } else if (ActionType.isCommission(action)) {

                if (commissionPanel == null) {
                    ModuleHelper.invoke(cancelListener);
                    return;
                }
                // The commission panel receives the current calculation, the pack and the keeper
                // sum, computed before the keeper is taken out.
                SumResult sumResult = payDetector.calculate(CashManager.getDefaultInstance().current());
                HashMap<String, Object> dataMap = new HashMap<String, Object>();
                dataMap.put("env", environment);
                dataMap.put("sr", sumResult);
                dataMap.put("pack", Session.getInstance().getPack());
                if (CashManager.getDefaultInstance().current() != null) {
                    dataMap.put("keeper-sum", CashManager.getDefaultInstance().current().getSum());
                }
                dataMap.put("screen-data", data);

                // A failure to load the personal numbers is only logged, and the panel is shown
                // without them.
                try {
                    dataMap.put("pernumbers", ReferenceManager.getInstance().getPersonalNumbers(environment.getMenuItem().getService()));
                } catch (ReferenceException ex) {
                    log.error(ex);
                }

                commissionPanel.init(new CompleteInit(null, environment.getMenuItem().getService(), environment.getMenuItem().getCommission(), sumResult, dataMap, environment.getLocale(), environment.getDateOfStartPayment(), "CASH", environment.getMenuItem(), environment.getAllowedNotes(), environment.getAllowedCoins()));
                // The keeper is parked while the commission popup is open. Closing it through the
                // pin-code listener with a null result puts the keeper back.
                cbcKeeper = CashManager.getDefaultInstance().disable();
                CustomPopupDialog dialog = new CustomPopupDialog(commissionPanel, Math.min(30, getInactivityTimeout() - 5));
                dialog.addListener(new LocalPinCodeListener());
                context.showDialog(dialog);
            } else if (ActionType.isEdit(action)) {

                toDiffScreen();
            } else if (ActionType.isSMSSuccess(action)) {
                Sum smsSum = null;
                // A checked box (value "1") sets the SMS cost. Anything else passes null to the
                // detector.
                if (data.get("sms-check") != null) {
                    InputElement ie = (InputElement) data.get("sms-check");
                    if ("1".equals(ie.getValue())) {
                        smsSum = SmsSuccessVerifier.getSmsCost(environment.getPoint());
                    }
                }
                // Cash is taken out and put back around the change, so acceptance resumes with the
                // detector's new SMS sum in effect.
                cbcKeeper = CashManager.getDefaultInstance().disable();
                log.info("Chanhe sms-success checkbox. sms cost=: " + smsSum);
                payDetector.setSmsSum(smsSum);
                enableCashManager(cbcKeeper);
                ModuleHelper.invoke(cancelListener);
            } else {
                // Unknown actions are reported once and leave acceptance as it is.
                ProblemNotifier.notifyProblemOnce("Unknown action on sumscreen: " + action);
            }
        }

        @Override
        public void onLocale(Locale locale) {
            environment.setLocale(locale);
        }

        @Override
        public void onRedirect(int serviceId) {
            _redirect(serviceId);
        }
    }

    /**
     * Opens the diff-sum screen. This is refused while a fixed operation sum or a provider fee is
     * set, because the payable sum cannot change then.
     */
    private void toDiffScreen() {
        Pack pack = Session.getInstance().getPack();
        if (pack.getOperationSum() != null && !pack.getOperationSum().isEmpty()) {
            log.info("Operation sum is set. Can't to edit max sum");
            ModuleHelper.invoke(cancelListener);
            return;
        }
        if (pack.getProviderFee() != null) {
            log.info("Provider fee is set, can't edit max sum");
            ModuleHelper.invoke(cancelListener);
            return;
        }
        // The keeper is parked for as long as the diff screen is open. LocalDiffSumListener reads
        // it and clears it.
        cbcKeeper = CashManager.getDefaultInstance().disable();
        ModuleHelper.invoke(cancelListener);
        try {
            // The screen starts from the inserted sum and the unrounded required sum.
            ModuleHelper.showDiffSumScreen(new LocalDiffSumListener(),
                    diffScreen,
                    environment,
                    context,
                    cbcKeeper.getSum(),
                    requireDiffSum,
                    this);
        } catch (Exception ex) {
            log.error(ex, ex);
            enableCashManager(cbcKeeper);
            cbcKeeper = null;
        }

    }

    /**
     * Receives the closing of the pin and commission popups. A non-null result is the entered pin,
     * which starts activation as a background task. A null result means the popup was closed, so
     * acceptance resumes and the popup is hidden.
     */
    private class LocalPinCodeListener implements CustomDialogListener {

        @Override
        public void onClose(Object type) {
            ModuleHelper.invoke(cancelListener);
            if (type != null) {
                String pincode = (String) type;
                log.info("Pincode entered");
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

    /**
     * Task that activates a card from a pin against the server. execute sends the request and
     * onResult adds the card or shows the error.
     */
    private class PincodeActivator implements Task {

        private final String pin;

        public PincodeActivator(String pin) {
            this.pin = pin;
        }

        @Override
        public String getMessage() {
            return B.get("Request.cbc.wait");
        }

        @Override
        public Object execute() {
            // A service limit for the payment tool, when set, takes precedence over the module's
            // acceptance limit.
            Sum localMaxSum = payToolServiceLimit != null ? payToolServiceLimit.getMaxSum() : max;
            if (localMaxSum == null || localMaxSum.isEmpty()) {
                log.info("Max sum is not specify. Return error");
                return new ActivationResult(ActivationResultType.ErrSum, 0, null);
            }
            // Once the keeper has reached the ceiling there is no room left. For example, ceiling
            // 5000 with 5000 inserted returns ErrSum without contacting the server.
            if (localMaxSum.compareTo(cbcKeeper.getSum()) <= 0) {
                log.info("Keeper reached max sum. Return error. Max=" + localMaxSum + ", keeper=" + cbcKeeper.getSum());
                return new ActivationResult(ActivationResultType.ErrSum, 0, null);
            }

            Sum rest = localMaxSum.sub(cbcKeeper.getSum());
            log.info("Maximum nominal: " + localMaxSum);
            log.info("Allowed rest: " + rest);
            try {
                // The request asks for at most the remaining room, for example 5000 − 3200 = 1800.
                // A connector failure is returned as the result, so onResult shows the network
                // error.
                return context.getServerConnector().acivateCashBackCard(pin, new Sum(), localMaxSum.sub(cbcKeeper.getSum()), SequenceManager.getValueQuietly("cbcard"));
            } catch (ConnectorException ex) {
                return ex;
            }
        }

        @Override
        public void onResult(Object object) {
            log.info("Result: " + object);

            String text;
            if (object instanceof ActivationResult) {
                ActivationResult activation = (ActivationResult) object;
                // On success the card's nominal is set to the returned rest and it is added to the
                // parked keeper. Acceptance resumes on that keeper, so the card counts as inserted
                // money.
                if (activation.getError() == ActivationResultType.Ok) {
                    CashBackCard cbc = CashFactory.getDefaultInstance().getCashBackCard();
                    cbc.setNominal(activation.getRest());
                    cbc.setRef(activation.getIdOperation());

                    cbcKeeper.addCashBackCard(cbc);
                    enableCashManager(cbcKeeper);
                    cbcKeeper = null;
                    return;
                }
                // Error texts are looked up by the result type's name. Any non-ActivationResult
                // result shows the network error text.
                text = B.get("Request.cbc.err." + activation.getError(), environment.getLocale());
            } else {
                text = B.get("Request.cbc.err." + ActivationResultType.ErrNetwork, environment.getLocale());
            }
            EventQueue.invokeLater(new DialogRunnable(text));

        }
    }

    /**
     * Shows an activation error. Closing the dialog resumes acceptance on the parked keeper and
     * releases it.
     */
    private class DialogRunnable implements Runnable {

        private final String text;

        public DialogRunnable(String text) {
            this.text = text;
        }

        @Override
        public void run() {
            DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Error,
                    text,
                    10,
                    DC.cases(1, environment.getLocale()),
                    UserCase.Ok);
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

    /**
     * Handles the diff-sum screen. Its actions read the keeper parked by toDiffScreen, and
     * onRequest previews what the entered amount leaves over.
     */
    private class LocalDiffSumListener extends ScreenAdapter {

        @Override
        public void onAction(String action, Map<String, Object> data, Runnable cancelListener) {
            CashPaymentModule.this.cancelListener = cancelListener;
            // The parked keeper is captured and released before the branches. Only the edit branch
            // parks it again, because the screen stays open.
            Keeper keeper = cbcKeeper;
            final Sum income = cbcKeeper.getSum();
            cbcKeeper = null;
            ModuleHelper.invoke(cancelListener);

            if (ActionType.isPrev(action)) {

                enableCashManager(keeper);
                context.showScreen(new ContentScreenAdapterKbr(sumScreen));
            } else if (ActionType.isExit(action)) {
                enableCashManager(keeper);
                cancel(new ExitIntent(context, 2));
            } else if (ActionType.isNext(action) || ActionType.isPayPart(action)) {
                Object obj = data.get("diff-sum");
                Sum diffSum = null;
                if (obj instanceof InputElement) {
                    InputElement ie = (InputElement) obj;
                    try {
                        diffSum = new Sum(Double.parseDouble(ie.getValue()));
                        // An entered amount equal to the whole inserted sum means no limit, so
                        // null is stored instead.
                        if (diffSum.equals(income)) {
                            diffSum = null;
                        }
                    } catch (Exception e) {
                        log.error(e, e);
                    }
                }
                log.info("User diff sum: " + diffSum);
                // A parse failure is only logged, which leaves diffSum null.
                payDetector.setMaxDiffSum(diffSum);

                enableCashManager(keeper);
                // For a partial payment, acceptance is re-enabled and the keeper is taken straight
                // back, so process receives the manager's current keeper.
                if (ActionType.isPayPart(action)) {
                    Keeper kp2 = CashManager.getDefaultInstance().disable();
                    process(kp2, UserCase.Ok, false);
                } else {
                    context.showScreen(new ContentScreenAdapterKbr(sumScreen));
                }
            } else if (ActionType.isEdit(action)) {

                // Editing previews the result for the typed amount. A throwaway keeper holding
                // only a card of that value is calculated without the diff limit.
                cbcKeeper = keeper;
                Object obj = data.get("diff-sum");
                if (obj instanceof InputElement) {
                    InputElement ie = (InputElement) obj;
                    try {
                        Sum diffSum = new Sum(Double.parseDouble(ie.getValue()));
                        Keeper diffKeeper = new Keeper();
                        diffKeeper.addCashBackCard(new CashBackCard(0, diffSum));
                        SumResult sumResult = payDetector.calculateNoDiff(diffKeeper);
                        diffScreen.updateData(Collections.singletonMap("sum-result", (Object) sumResult));
                    } catch (Exception e) {
                        log.error(e, e);
                    }

                }
            }
        }

        /**
         * Preview for the typed amount: its commission-inclusive cost is subtracted from the
         * parked keeper's sum. For example, 1000 inserted and a cost of 950 gives rest 50 and
         * can-pay true. A negative rest is shown as 0.
         */
        public void onRequest(String sumValue) {
            HashMap<String, Object> data = new HashMap<String, Object>();

            // An empty value or "0" shows the whole inserted sum as the rest and disables paying.
            if (sumValue != null && !sumValue.isEmpty() && !"0".equals(sumValue)) {
                Pack pack = Session.getInstance().getPack();
                Sum sumParse = new Sum(Double.parseDouble(sumValue));

                Sum sumCom = CommissionCalculator.calculate(sumParse,
                        1.0,
                        pack.getCommission(),
                        pack.getService().getMinComm(),
                        pack.getService().getCommission(),
                        environment.getDateOfStartPayment(),
                "CASH",
                        environment.getMenuItem().isIgnoreMinMaxCommission(),
                        pack.getProviderFee());
                Sum resultSum = new Sum(cbcKeeper.getSum().sub(sumCom));
                data.put("#distrib-rest", resultSum.getBasicSum() >= 0 ? resultSum : new Sum(0));
                data.put("#distrib-can-pay", resultSum.getSum() >= 0);
            } else {
                data.put("#distrib-rest", cbcKeeper.getSum());
                data.put("#distrib-can-pay", false);
            }
            diffScreen.updateData(data);

        }
    }

    /**
     * Fraud events from the cash manager are handled on the Swing event thread.
     */
    private class LocalFraudListener implements FraudListener {

        @Override
        public void fraudDetected(Integer fraudTimeout) {
            log.error("Fraud Detected. Block payment");
            SwingUtilities.invokeLater(new Runnable() {

                @Override
                public void run() {
                    // With the property set to true, the pack is only flagged and the payment
                    // continues. Otherwise the payment is blocked at once.
                    if (AppDefaults.getInstance().getBooleanProperty("fraud.block-on-payment", false)) {
                        Session.getInstance().getPack().setFraud(true);
                    } else {
                        blockPayment();
                    }

                }
            });
        }
    }

    /**
     * A redirect is allowed only when no cash is held. If disable() returns cash after all,
     * acceptance resumes on it and the redirect is refused.
     */
    @Override
    public boolean canRedirect() {
        Keeper current = CashManager.getDefaultInstance().current();
        log.info("canRedirect: Request for permission to redirect from PaymentModule");
        if (current != null && !current.getSum().isEmpty()) {
            log.info("canRedirect: Current keeper is not empty. Skip redirect");
        } else {
            log.info("canRedirect: Keeper is empty. Disable cash devices");
            Keeper keeper = CashManager.getDefaultInstance().disable();
            if (keeper == null || keeper.getSum().isEmpty()) {
                log.info("canRedirect: Keeper is empty. Process redirect");
                return true;
            } else {
                log.info("canRedirect: Current keeper is not empty");
                enableCashManager(keeper);
            }
        }
        return false;
    }

    /**
     * Returns the larger of the two minimums, or whichever one is not null. Two nulls give null.
     */
    private Sum getMinSum(Sum packSum, Sum serviceSum) {
        if (packSum == null) {
            return serviceSum;
        }
        if (serviceSum == null) {
            return packSum;
        }
        return packSum.compareTo(serviceSum) > 0 ? packSum : serviceSum;
    }

    /**
     * Returns the smaller of the two maximums, or whichever one is not null. Two nulls give null.
     */
    private Sum getMaxSum(Sum packSum, Sum serviceSum) {
        if (packSum == null) {
            return serviceSum;
        }
        if (serviceSum == null) {
            return packSum;
        }
        return packSum.compareTo(serviceSum) < 0 ? packSum : serviceSum;
    }
}

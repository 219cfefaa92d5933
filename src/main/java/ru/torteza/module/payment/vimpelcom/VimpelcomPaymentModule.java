/*
 * Runs the cash-in step of a payment for the session pack. _startPayment works out the minimum,
 * maximum and required sums from the pack, service and commission, shows the sum screen and
 * enables the cash manager with a combined keeper observer and the fraud limits. Screen actions
 * reach LocalScreenListener, which opens the pin code or commission popups, routes exit and back
 * through cancel into _cancel, and on next may show a promotion screen first. process turns the
 * final keeper into a SumResult on the pack and calls startPayout. cbcKeeper holds the keeper
 * taken off the devices while a popup is open, and the devices are enabled again with it when the
 * popup closes.
 */
package ru.torteza.module.payment.vimpelcom;

import i18n.B;

import java.awt.EventQueue;
import java.text.MessageFormat;
import java.util.ArrayList;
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
import ru.torteza.gui.screen.popup.dialog.DisplayedUserCase;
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
import ru.torteza.input.model.field.InitException;
import ru.torteza.input.model.screen.ButtonInit;
import ru.torteza.input.model.screen.description.UniScreenDescription;
import ru.torteza.intent.BackIntent;
import ru.torteza.intent.ExitIntent;
import ru.torteza.intent.Intent;
import ru.torteza.media.MediaPlayer;
import ru.torteza.module.Module;
import ru.torteza.module.ModuleHelper;
import ru.torteza.module.PackUtility;
import ru.torteza.module.card.CardModuleStore;
import ru.torteza.module.input.Environment;
import ru.torteza.module.input.InitModuleHelper;
import ru.torteza.module.input.InputModule;
import ru.torteza.module.input.advanced.AdvancedInputModule;
import ru.torteza.module.payment.BaseKeeperListener;
import ru.torteza.module.payment.BasePaymentModule;
import ru.torteza.module.payment.CashMobuleHelper;
import ru.torteza.module.payment.KeeperObserverProxy;
import ru.torteza.module.payment.PayDetector;
import ru.torteza.reference.ReferenceException;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.adv.Promo;
import ru.torteza.reference.fraud.FraudControlRule;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.point.Point;
import ru.torteza.reference.service.Service;
import ru.torteza.sequence.SequenceManager;
import ru.torteza.service.comission.Commission;
import ru.torteza.service.comission.SumResult;
import ru.torteza.srv.api.cbc.ActivationResult;
import ru.torteza.srv.api.cbc.ActivationResultType;
import ru.torteza.srv.connector.ConnectorException;
import ru.torteza.system.util.FinUtils;

/**
 * Extends BasePaymentModule, which supplies context, environment, _redirect and startPayout. Every
 * handler below reads the service, payDetector, max and fcr fields, and all of them are set in
 * _startPayment, so that method must run before any screen or keeper event arrives.
 */
public class VimpelcomPaymentModule extends BasePaymentModule {

    private final Logger log = LoggerId.PAY;

    /**
     * A single instance is given both to the sum screen and to BaseKeeperListener, so screen
     * actions and keeper-driven actions land in the same LocalScreenListener.
     */
    private final ScreenListener listener;
    /**
     * Passed on every enableCashManager call, so fraud detection stays active each time the
     * devices are enabled again after a dialog or popup.
     */
    private final FraudListener fraudListener;

    // компоненты
    private final BasePinCodeScreen pinScreen = (BasePinCodeScreen)ComponentFactory.getInstance()
            .createDialogPanel("cbc");
    /**
     * onAction checks this for null and then only releases the screen, so the commission action
     * does nothing when the factory gives no panel.
     */
    private final CompletePanel commissionPanel =
            (CompletePanel) ComponentFactory.getInstance().createDialogPanel("commission");
    /**
     * One screen object is reused for each promotion display; ViewUpdater pushes the live keeper
     * sum into it while cash is still being accepted.
     */
    private final CommonDynamicScreen vimpelcomScreen = (CommonDynamicScreen) CommonScreenStore.getScreen("vimpelcom");

    // Состояние модуля
    private Runnable cancelListener;
    /**
     * Built in _startPayment before the first enableCashManager call, and reused by every later
     * call, so each re-enable reports to the same BaseKeeperListener and the same
     * VimpelcomKeeperListener.
     */
    private KeeperObserver keeperListener;

    /**
     * Built in _startPayment from the sums worked out there; canPay, calculate and the undrawn or
     * part-pay checks on it decide every cancel and process branch.
     */
    private PayDetector payDetector;

    /**
     * Non-null only while the devices are disabled for the pin code or commission popup, or while
     * a card activation is pending. Code that closes those popups enables the devices again with
     * it and then sets it to null. _cancel and cancelRequest first enable with it, so cash held
     * during a popup is seen again.
     */
    private Keeper cbcKeeper;
    private Service service;
    /**
     * Upper limit of accepted cash given to the cash manager. PincodeActivator also uses it to
     * work out how much a card may still add.
     */
    private Sum max;

    /**
     * The service minimum sum when the service requires the first bill to equal it, otherwise
     * null; it is passed to the cash manager on each enable.
     */
    private Sum firstMinNominal;
    /**
     * Fraud control rule for the service. Zero fields in it are read as "not set" by
     * enableCashManager.
     */
    private FraudControlRule fcr;

    /**
     * Created anew in every _startPayment even when it is not started. The cancel paths and the
     * next action read its data and response code, so it must be assigned before those run.
     */
    private VimpelcomUsssThread usssThread;

    public VimpelcomPaymentModule(ApplicationContext context) {
        super(context);
        listener = new LocalScreenListener();
        fraudListener = new LocalFraudListener();
    }

    @Override
    public int getInactivityTimeout() {
        // The service's auto-process value is used only when it lies between 20 and 120 and the
        // cash already in the current keeper is enough to pay. For example, 60 with enough cash
        // gives 60; 15, 150 or too little cash falls back to the base timeout.
        if (service != null && payDetector != null) {
            if (service.getAutoProcessDueToInactivity() != null && service.getAutoProcessDueToInactivity() >= 20 && 
                    service.getAutoProcessDueToInactivity() <= 120 &&
                    payDetector.canPay(payDetector.calculate(CashManager.getDefaultInstance().current()))) {
                return service.getAutoProcessDueToInactivity();
            }
        }
        return super.getInactivityTimeout();
    }

    @Override
    public void _startPayment(Environment environment, CommonSumScreen sumScreen, KeeperObserver externalObserver) {
        // The pack as it is at the start is recorded as the correct pack before any sums are
        // changed.
        Session.getInstance().setCorrectPack(Session.getInstance().getPack());
        this.environment = environment;
        context.setModule(this);
        // Cleared so that a keeper left from an earlier payment is never re-enabled by the cancel
        // or popup paths.
        cbcKeeper = null;
        log.info("Open payment module");
        Pack pack = Session.getInstance().getPack();
        PackUtility.printPack("Payment pack", pack);
        MenuItem mi = environment.getMenuItem();

        // A service or commission set on the pack takes precedence over the one on the menu item;
        // the same rule applies to the commission below.
        service = pack.getService() == null ? mi.getService() : pack.getService();
        // The fraud rule is looked up by service id and also stored on the pack, so later
        // processing sees the same rule that limits the devices.
        fcr = ModuleHelper.getFraudControlRule(service.getId());
        pack.setFraudControlRule(fcr);
        firstMinNominal = service.isFirstBillEqualsMinSum() ? service.getMinSum() : null;
        Commission c = pack.getCommission() == null ? mi.getCommission() : pack.getCommission();

        // The stricter limits are kept: the larger of the pack and service minimums and the
        // smaller of the two maximums, with the non-null one used when the other is null.
        Sum min = getMinSum(pack.getMinSum(), service.getMinSum());
        Sum maxPay = getMaxSum(pack.getMaxSum(), service.getMaxSum());
        // The input cap falls back to the service's maximum payment sum when no maximum input sum
        // is set.
        max = service.getMaxInputSum();
        if (max == null || max.isEmpty()) max = service.getMaxSum(); // Если не задано максимальное значение, то берем максимальную сумму платежа
        
        // A maximum deposit sum on the pack replaces the cap above. It is passed through
        // CommissionCalculator with the pack and service commissions, so the cap covers commission
        // as well.
        if (pack.getMaxDepositSum() != null && !pack.getMaxDepositSum().isEmpty()) {
            max = CommissionCalculator.calculate(pack.getMaxDepositSum(), c, service.getCommission(), environment.getDateOfStartPayment(), "CASH", mi.isIgnoreMinMaxCommission(), pack.getProviderFee(), false);
        }
        
        Sum opr = pack.getOperationSum();
        // A negative operation sum is reported and the module returns to the main menu before any
        // screen is shown or any device is enabled.
        if (opr != null && opr.getBasicSum() < 0) {
            ProblemNotifier.notifyProblem(environment.getMenuItem().getService().getId() + "->TransactionSumError: " +opr);
            context.toMainMenu();
            return;
        }
        

        // An empty Sum stands in for a missing minimum, so the compareTo and isEmpty calls below
        // never see null.
        if (min == null) {
            min = new Sum();
        }

        log.info("min sum=" + min + ", max=" + max + ", max payment sum=" + maxPay + ", max input sum=" + service.getMaxInputSum() + ", operation sum=" + opr);
        // A fixed operation sum below the minimum lowers the minimum to it; with min 100 and
        // operation sum 50, min becomes 50, so the fixed amount can still be paid.
        if (opr != null && opr.compareTo(min) < 0) {
            log.info("Fix min sum to=" + opr);
            min = opr;
        }

        // First estimate of the cash the customer must insert for the operation sum, including
        // commission and provider fee.
        Sum requireSum = PayDetector.calculateRequiredSum(pack, opr, c, service, environment.getDateOfStartPayment(), mi.isIgnoreMinMaxCommission(), min, pack.getProviderFee());
        List<Sum> packSums = PackUtility.getPackSums(pack);
        // For group payments with divided commission and a divide sum, the per-payment divided
        // sums replace the pack sums and the required sum is recomputed over that list; a null
        // list is replaced by an empty one.
        if (service.isGroupPaymentDividedCommission() && service.getDivideSum() != null && !service.getDivideSum().isEmpty() && opr != null && !opr.isEmpty()) {
            packSums = PackUtility.getPackDivSums(pack);
            requireSum = CommissionCalculator.calculate(packSums != null ? packSums : new ArrayList<Sum>(), c, service.getCommission(), service.getMinComm(), environment.getDateOfStartPayment(), "CASH", mi.isIgnoreMinMaxCommission(), pack.getProviderFee());
        }
        // The unrounded value is kept because the Cash.payment.requaired.rounding property further
        // down may choose it over the rounded one.
        Sum requireSumNoRounding = requireSum;
        requireSum = roundSumHdw(requireSum);
        // When no required sum was found and the minimum equals the maximum (a fixed amount), the
        // required sum is computed from that minimum with a factor of 1.0 and then rounded.
        if (requireSum == null && min.equals(maxPay)) {
            requireSum = CommissionCalculator.calculate(min, 1.0, c, service.getMinComm(), service.getCommission(), environment.getDateOfStartPayment(), "CASH", mi.isIgnoreMinMaxCommission(), pack.getProviderFee());
            requireSumNoRounding = requireSum;
            requireSum = roundSumHdw(requireSum);
        }

        // Otherwise a non-empty minimum is used the same way; with an empty minimum the required
        // sum stays null.
        if (requireSum == null && !min.isEmpty()) {
            requireSum = CommissionCalculator.calculate(min, 1.0, c, service.getMinComm(), service.getCommission(), environment.getDateOfStartPayment(), "CASH", mi.isIgnoreMinMaxCommission(), pack.getProviderFee());
            requireSumNoRounding = requireSum;
            requireSum = roundSumHdw(requireSum);
        }

        if (requireSum != null) log.info("Required sum: " + requireSum);
        // A required sum above the cap can never be reached, so an error dialog is shown and the
        // method returns before the sum screen is shown or any device is enabled.
        if (requireSum != null && !requireSum.isEmpty() && requireSum.compareTo(max)>0) {
            final InputModule im = environment.getInputModule();
            // With an AdvancedInputModule, one extra error dialog is shown whose close returns to
            // the main menu.
            if (im instanceof AdvancedInputModule) {
                String str = MessageFormat.format(B.get("Module.payment.sum.exceeded.error", environment.getLocale()), max);
                DialogScreen dialogScreen = ComponentFactory.getInstance().createDialog(DialogType.Error,
                        str, 10,
                        DC.cases(8, environment.getLocale()), UserCase.Ok);
                dialogScreen.addListener(new DialogListener() {
                    public void dialogClosed(UserCase userCase) {
                        context.toMainMenu();
                    }
                });
                context.showDialog(dialogScreen);
            }

            String msg = MessageFormat.format(B.get("Module.payment.sum.exceeded", environment.getLocale()), max);
            DialogScreen ds = ComponentFactory.getInstance().createDialog(DialogType.Error,
                    msg, 10,
                    DC.cases(8, environment.getLocale()), UserCase.Ok);
            // Closing this dialog cancels through a BackIntent to the input module, which goes
            // through cancel into _cancel with an empty keeper.
            ds.addListener(new DialogListener() {
                public void dialogClosed(UserCase userCase) {
                    cancel(new BackIntent(im));
                }
            });

            context.showDialog(ds);
            return;
        }
        // The listener is set before the screen is shown, so the first action already reaches
        // LocalScreenListener.
        sumScreen.setListener(listener);
        context.showScreen(new ContentScreenAdapterKbr(sumScreen));
        boolean enabled = false;
        boolean selected = false;
        Point point = environment.getPoint();
        List<Payment> payments = Session.getInstance().getPack().getPayments();
        // The SMS flags are checked only when the pack has payments; the data of the first payment
        // decides whether the option is enabled.
        if (payments != null && !payments.isEmpty()) {
            enabled = SmsSuccessVerifier.isEnabled(service, point, payments.get(0).getData());
            selected = SmsSuccessVerifier.isSelected(service, c, point);
        }

        // Built after the sum screen is shown but before the devices are enabled, so keeper events
        // always find a detector.
        payDetector = new PayDetector(service, c, min, maxPay, opr, environment.getDateOfStartPayment(), packSums, mi.isIgnoreMinMaxCommission(), pack.getProviderFee());
        // The SMS cost is added to the detector only when the option is both enabled and selected
        // for this point.
        if (enabled && selected) {
            log.info("Sms success enabled and selected.");
            Sum smsSum = SmsSuccessVerifier.getSmsCost(point);
            log.info("Sms cost = " + smsSum);
            payDetector.setSmsSum(smsSum);
        }

        
        // The minimum shown to the keeper listener is the pack's minimum, otherwise the required
        // sum, otherwise a fresh calculation from min that is rounded the same way.
        Sum minSum = pack.getMinSum();
        if (minSum == null && requireSum!=null) minSum = requireSum;
        if (minSum == null) {
            minSum = PayDetector.calculateRequiredSum(pack, min, c, service, environment.getDateOfStartPayment(), mi.isIgnoreMinMaxCommission(), min, pack.getProviderFee());
            minSum = roundSumHdw(minSum);
        }
        // The property defaults to true, which gives the rounded required sum.
        Sum reqSum = AppDefaults.getInstance().getBooleanProperty("Cash.payment.requaired.rounding", true) ? requireSum: requireSumNoRounding;//Если true, то используется округленная сумма
        
        // BaseKeeperListener gets the required, minimum and maximum sums, the auto-finish flag and
        // whether the pack allows returns. It is combined through KeeperObserverProxy with
        // VimpelcomKeeperListener, whose update refreshes the promotion screen.
        BaseKeeperListener baseKeeperListener = new BaseKeeperListener(context, environment.getLocale(), sumScreen,
                reqSum, minSum, maxPay,
                service, payDetector, service.isAutoFinishPayment(), listener, pack.isAllowReturn());
        keeperListener = new KeeperObserverProxy(baseKeeperListener, new VimpelcomKeeperListener());

        log.info("Try enable cash manager");
        // Starts from the session's current keeper, so cash already taken in an earlier step
        // carries over into this payment.
        enableCashManager(Session.getInstance().getCurrentKeeper());
        MediaPlayer.getInstance().play("pay_data.mp3");

        // The request thread is started only when promos exist, the payment system has a USSS
        // service id and at least one promo has prize type 3 or 4. The break stops it from being
        // started twice. A ReferenceException is only logged.
        try {
            usssThread = new VimpelcomUsssThread(context);
            if (environment.getPromos() != null &&
                    ReferenceManager.getInstance().getPaymentSystem().getUsssServiceId() != null) {
                for (Promo promo : environment.getPromos())
                    if (promo.getPrizeType() == 3 || promo.getPrizeType() == 4) {
                        usssThread.start();
                        break;
                    }
            } else {
                log.info("USSS Promos for such personal offers or Service for working with personal offers not configured. Skip request");
            }
        } catch (ReferenceException ex) {
            log.error(ex,ex);
        }

    }

    @Override
    public void cancel(Intent intent) {
        // A null intent has no target, so the module goes straight to the main menu.
        if (intent!=null) {
            _cancel(intent);
        } else {
            context.toMainMenu();
        }
    }

    /**
     * Each fraud rule value of 0 is passed as null; for example, a reject count of 0 gives null
     * and 3 gives 3. The allowed devices depend on the service and on whether the parent keeper
     * already holds cash back cards. Without a rule, all four fraud arguments are null.
     */
    private void enableCashManager(Keeper parent) {
        Integer rejectKol = null;
        Integer minNominalNote = null;
        Integer timeout = null;
        Boolean optionalSuccess = null;
        if (fcr != null) {
            rejectKol = fcr.getRejectKol() == 0 ? null : fcr.getRejectKol();
            minNominalNote = fcr.getMinNominalNote() == 0 ? null : fcr.getMinNominalNote();
            timeout = fcr.getTimeout() == 0 ? null : fcr.getTimeout();
            optionalSuccess = fcr.isOptionalSuccess();
        }
        if (parent != null) {
            log.info("Enable cash manager with keeper: " + parent
                    + ", fraudRejectKol: " + rejectKol + ", fraudMinNominalNote" + minNominalNote
                    + ", fraudTimeout: " + timeout + ", fraudOptionalSuccess: " + optionalSuccess);
        }
        CashManager.getDefaultInstance().enable(parent, max, environment.getAllowedNotes(), environment.getAllowedCoins(),
                keeperListener, CashMobuleHelper.getAllowDevices(service, parent != null && !parent.getCashBackCards().isEmpty()),
                rejectKol, minNominalNote, timeout, optionalSuccess, fraudListener,false, firstMinNominal);
    }

    @Override
    public synchronized boolean cancelRequest() {
        log.info("Try to cancel payment module");
        Keeper keep = cbcKeeper;
        if (keep != null) {
            enableCashManager(keep);
        }

        Keeper keeper = CashManager.getDefaultInstance().disable();
        if (keeper!=null && !keeper.getSum().isEmpty()) {
            log.info("Can't invoke CancelRequest");
            enableCashManager(keeper);
            return false;
        }

        return true;
    }

    /**
     * Decides what happens to inserted cash when the user leaves or a timeout fires. There are
     * three cases: cash is in the current keeper, cash turns up only when the devices are
     * disabled, or there is no cash at all. Each case either processes the payment, asks a
     * question on the event thread, or processes the intent.
     */
    private synchronized void _cancel(final Intent intent) {
        log.info("Cancel was requested on payment module");
        final boolean timeout = intent.getType() == Intent.TIMEOUT;
        log.info("timeout: "+timeout);
        log.info("AutoProcessDueToInactivity: " + (service == null ? "null" : service.getAutoProcessDueToInactivity()));
        log.info("isProcessLessMinimumPayments = " + environment.getPaymentSystem().isProcessLessMinimumPayments());
        final Pack pack = Session.getInstance().getPack();
        final Keeper keep = cbcKeeper;
        // включаем приёмники с привязанной картой
        if (keep != null) {
            enableCashManager(keep);
        }
        Keeper current = CashManager.getDefaultInstance().current();
        if (current!=null && !current.getSum().isEmpty()) {
            log.info("Keeper is not empty. Disable cash devices");
            // Leaving with cash in hand records the NO result for the promotion request on the
            // pack.
            VimpelcomElementHelper.processForPack(usssThread.getData(), VimpelcomElementHelper.ResultCode.NO);
                      
            if (payDetector.canPay(payDetector.calculate(current))) {
                final Keeper keeper = CashManager.getDefaultInstance().disable();
                // On a timeout where auto-process is configured, a payable sum is processed with
                // no question.
                if (timeout && service!=null && service.getAutoProcessDueToInactivity()!=null) {
                    log.info("Exit by timeout, but the amount is sufficient for the payment. Process payment without question.");
                    process(keeper, UserCase.Ok, timeout);
                } else if (intent.getType() == Intent.BACK) {
                    pack.setKeeper(keeper);
                    intent.process();
                } else {
                    log.info("The amount is sufficient for the payment, ask question");
                    final String messageId = timeout ? "Dialog.payment.timeout" : "Dialog.payment.cancel";
                    // The dialog is built and shown on the AWT event thread.
                    Runnable showDialog = new Runnable() {
                        public void run() {
                            DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Question,
                                    B.get(messageId, environment.getLocale()),
                                    20,
                                    DC.cases(4, environment.getLocale()), UserCase.Ok);
                            dialog.addListener(new DialogListener() {
                                public void dialogClosed(UserCase userCase) {
                                  log.info("User make choice "+userCase);
                                  // The second argument is true only when the dialog itself timed
                                  // out and the cancel was a timeout too.
                                  boolean isUndrawnFunds = payDetector.isUndrawnFunds(keeper, userCase == UserCase.Timeout && timeout);
                                  log.info("isUndrawnFunds = " + isUndrawnFunds);
                                  boolean group = pack.getPayments().size() > 1;
                                  // A single payment that timed out or was cancelled, with
                                  // less-than-minimum processing allowed and undrawn funds, is
                                  // marked and processed as Ok. A timeout that allows a partial
                                  // payment is processed as a part payment. Any other answer goes
                                  // to process unchanged, where only Ok pays.
                                  if (!group && ((userCase == UserCase.Timeout || userCase == UserCase.Cancel)
                                    && environment.getPaymentSystem().isProcessLessMinimumPayments() && isUndrawnFunds) ) {
                                      log.info("UndrawnFundsSum");
                                      pack.setUndrawnFundsSum(true);
                                      process(keeper, UserCase.Ok, timeout);
                                  } else if (
                                           timeout && environment.getPaymentSystem().isProcessLessMinimumPayments() && !isUndrawnFunds && payDetector.canPayPart(keeper, true)) {
                                      log.info("PayPart");
                                      pack.setPartPaySum(true);
                                      process(keeper, UserCase.Ok, timeout);
                                  } else process(keeper, userCase, timeout);
                                }
                            });
                            dialog.show(context.getShell());
                        }
                    };
                    EventQueue.invokeLater(showDialog);
                }
            } else {
                // The cash is below what can be paid, so the user is asked whether to go on
                // inserting cash or to cancel.
                log.info("The amount is NOT sufficient for the payment, ask question");
                final Keeper keeper = CashManager.getDefaultInstance().disable();
                if (intent.getType() == Intent.BACK) {
                        pack.setKeeper(keeper);
                        intent.process();
                } else {
                    Runnable showDialog = new Runnable() {
                        public void run() {
                            DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Question,
                                    B.get("Dialog.payment.cancel.continue", environment.getLocale()),
                                    20,
                                    DC.cases(5, environment.getLocale()), UserCase.Timeout);
                            dialog.addListener(new DialogListener() {
                                public void dialogClosed(UserCase userCase) {
                                    log.info("User make choice "+userCase);
                                    boolean isUndrawnFunds = payDetector.isUndrawnFunds(keeper, userCase == UserCase.Timeout && timeout);
                                    boolean group = pack.getPayments().size() > 1;
                                    if (!group && ((userCase == UserCase.Timeout || userCase == UserCase.Cancel)
                                      && environment.getPaymentSystem().isProcessLessMinimumPayments() && isUndrawnFunds)) {
                                        log.info("UndrawnFundsSum");
                                        pack.setUndrawnFundsSum(true);
                                        // A service with a divide sum clears the undrawn flag
                                        // again before processing, so this case is paid as an
                                        // ordinary payment.
                                        Sum divSum = pack.getService().getDivideSum();
                                        if (divSum!=null && !divSum.isEmpty()) {
                                            pack.setUndrawnFundsSum(false);
                                        }
                                        process(keeper, UserCase.Ok, timeout);
                                    } else if (
                                      timeout && environment.getPaymentSystem().isProcessLessMinimumPayments() && !isUndrawnFunds && payDetector.canPayPart(keeper, true)) {
                                      log.info("PayPart");
                                      pack.setPartPaySum(true);
                                      process(keeper, UserCase.Ok, timeout);
                                    } else if (userCase == UserCase.Cancel || userCase == UserCase.Timeout) {
                                        log.info("Disable cash devices");
                                        process(keeper, userCase, timeout);
                                    } else {
                                        enableCashManager(keeper);
                                        ModuleHelper.invoke(cancelListener);
                                    }
                                }
                            });
                            dialog.show(context.getShell());
                        }
                    };
                    
                    EventQueue.invokeLater(showDialog);
                }
            }

        } else { // check keeper
            // The current keeper is empty, but disable can still return cash that arrived
            // meanwhile, so its result is checked again.
            log.info("Keeper is empty. Disable cash devices");
            Keeper keeper = CashManager.getDefaultInstance().disable();
            if (keeper!=null && !keeper.getSum().isEmpty()) {
                
                // Cash found here also records the NO result for the promotion request.
                VimpelcomElementHelper.processForPack(usssThread.getData(), VimpelcomElementHelper.ResultCode.NO);
                
                log.info("New keeper state: " + keeper);
                // Going back is refused while cash is held; the devices are enabled again and the
                // screen is released.
                if (intent.getType() == Intent.BACK) {
                    log.info("Can't do back action. Enable devices again");
                    enableCashManager(keeper);
                    ModuleHelper.invoke(cancelListener);
                } else if (payDetector.canPay(payDetector.calculate(keeper))) {
                    if (timeout && service!=null && service.getAutoProcessDueToInactivity()!=null) {
                        log.info("Exit by timeout, but payment can be processed. Process payment without question.");
                        process(keeper, UserCase.Ok, timeout);
                    } else {
                        log.info("Payment can be processed, ask question");
                        final String messageId = timeout ? "Dialog.payment.timeout" : "Dialog.payment.cancel";
                        Runnable showDialog = new Runnable() {
                            public void run() {
                                DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Question,
                                        B.get(messageId, environment.getLocale()),
                                        20,
                                        DC.cases(5, environment.getLocale()), UserCase.Ok);
                                dialog.addListener(new DialogListener() {
                                    public void dialogClosed(UserCase userCase) {
                                        log.info("User make choice "+userCase);

                                        boolean isUndrawnFunds = payDetector.isUndrawnFunds(keeper, userCase == UserCase.Timeout && timeout);
                                        boolean group = pack.getPayments().size() > 1;
                                        if (!group && ((userCase == UserCase.Timeout || userCase == UserCase.Cancel)
                                          && environment.getPaymentSystem().isProcessLessMinimumPayments() && isUndrawnFunds))  {
                                            log.info("UndrawnFundsSum");
                                            pack.setUndrawnFundsSum(true);
                                            process(keeper, UserCase.Ok, timeout);
                                        } else if ((userCase == UserCase.Timeout  || timeout)
                                                && environment.getPaymentSystem().isProcessLessMinimumPayments() && !isUndrawnFunds && payDetector.canPayPart(keeper, true)) {
                                            log.info("PayPart");
                                            pack.setPartPaySum(true);
                                            process(keeper, UserCase.Ok, timeout);
                                        } else if (userCase == UserCase.Cancel || userCase == UserCase.Timeout)  {
                                            log.info("Process cancel");
                                            process(keeper, userCase, timeout);
                                        } else {
                                            log.info("Enable devices again");
                                            enableCashManager(keeper);
                                            ModuleHelper.invoke(cancelListener);
                                        }
                                    }
                                });
                                dialog.show(context.getShell());
                            }
                        };
                        EventQueue.invokeLater(showDialog);
                    }
                } else {
                    log.info("Payment can't be processed. Cancel payment");
                    // A sum that cannot be paid is still processed as Ok when undrawn-funds
                    // processing applies; otherwise it is returned as a cancel.
                    if (environment.getPaymentSystem().isProcessLessMinimumPayments() && payDetector.isUndrawnFunds(keeper, timeout)) {
                        log.info("UndrawnFundsSum");
                        pack.setUndrawnFundsSum(true);
                        process(keeper, UserCase.Ok, timeout);
                    } else {
                        process(keeper, UserCase.Cancel, timeout);
                    }
                }
            } else { // no keeper no action 
                log.info("Keeper is empty. Process intent");
                // No cash: the keeper from disable is stored on the pack. With an active card
                // module session, its cash listeners are cleared and the intent is passed to it.
                // Otherwise, or if that throws anything, the intent is processed directly.
                pack.setKeeper(keeper);
                try {
                    CardModuleStore cmStore = CardModuleStore.getInstance();
                    if (cmStore.getCurrentSession()!=null) {
                        cmStore.clearCashRequireListener();
                        cmStore.clearBankCashRequireListener();
                        cmStore.invokeOutCancelListener(intent);
                    } else 
                        intent.process();
                } catch (Throwable e) {
                    intent.process();
                }
            }
        }
    }

    /**
     *  блокировка задания
     */
    private void blockPayment() {
        // Runs on fraud detection. With no cash even after disable, any card session is closed and
        // the module goes to the main menu. Otherwise the pack is flagged as fraud and processed
        // as Ok, so the flag, not a cancel, decides the outcome.
        log.info("Block payment on payment module");
        Keeper current = CashManager.getDefaultInstance().current();
        if (current.getSum().isEmpty()) {
            log.info("Keeper is empty. Disable cash devices");
            final Keeper keeper = CashManager.getDefaultInstance().disable();
            if (keeper.getSum().isEmpty()) {
                log.info("Keeper is empty. Process intent");
                try {
                    if (CardModuleStore.getInstance().getCurrentSession()!=null){
                        CardModuleStore.getInstance().closeSession(true);
                    }
                } catch (Throwable e) {}
                context.toMainMenu();
            } else {
                log.info("Payment can't be processed. Cancel payment");
                Session.getInstance().getPack().setFraud(true);
                process(keeper, UserCase.Ok, false);
            }
        } else {
            log.info("Keeper is not empty. Disable cash devices");
            Keeper keeper = CashManager.getDefaultInstance().disable();
            Session.getInstance().getPack().setFraud(true);
            process(keeper, UserCase.Ok, false);
        }

    }


    protected void process(Keeper keeper, UserCase userCase, boolean timeout) {
        // The keeper sum is added to the Z-report snapshot before the empty check. An empty keeper
        // is reported as #001 and the method returns without changing the pack, so a repeated call
        // does not pay twice.
        log.info("Begin process payment, action=" + userCase + ", timeout=" + timeout);
        ServiceZReportStorage.getInstance().getCurrentSnapshot().addZCashSum(keeper);
        if (keeper.getSum().isEmpty()) {
            ProblemNotifier.notifyProblem("#001");
            log.error("Double click?");
            return;
        }
        Pack pkg = Session.getInstance().getPack();
        pkg.setTimeout(timeout);
        pkg.setKeeper(keeper);

        // Undrawn-funds and part-pay packs use the part-pay calculation; all other packs use the
        // normal one.
        SumResult sumResult = !pkg.isUndrawnFundsSum() && !pkg.isPartPaySum()
                ? payDetector.calculate(keeper) : payDetector.calculatePayPartSum(keeper);

        // In AMOUNT mode, when the detector has a max difference sum, the distributed amount is
        // set to out plus commission; for example, out 1000 and commission 30 give 1030.
        if ("AMOUNT".equalsIgnoreCase(AppDefaults.getInstance().getStringValue("distribution_income_uniform", "FACTUAL"))
                && payDetector.getMaxDiffSum() != null && !payDetector.getMaxDiffSum().isEmpty()) {
            Sum distrib = sumResult.getOut().add(sumResult.getCommission());
            log.info("Set distribution sum " + distrib);
            sumResult.setDistributed(distrib);
        }

        PackUtility.subSmsCommission(sumResult);

        Sum divSum = pkg.getService().getDivideSum();
        Sum os = pkg.getOperationSum();

        // The pack counts as fixed-sum when it has a non-empty operation sum.
        pkg.setFixedSum(os != null && !os.isEmpty());

        if (UserCase.Ok.equals(userCase)) {
            // раскидываем сумму, если простая операция + есть сумма делёжки или групповые платежи с услова наличия комиссии с операции
            // но не с комиссионной услугой, но не платёж с недобора до минимального платежа
            boolean needDistributeSums = false;
            List<SumResult> calculateList = null;
            // First distribution case: no operation sum; either a divide sum with a single payment
            // or divided group commission; no provider fee; not a part payment.
            if (FinUtils.isEmpty(os) && ((FinUtils.isNotEmpty(divSum) && pkg.getPayments().size() == 1) ||
                    service.isGroupPaymentDividedCommission()) && pkg.getProviderFee()==null &&
                    !pkg.isPartPaySum()) {
                needDistributeSums = true;
                if (service.isGroupPaymentDividedCommission()) {
                    calculateList = payDetector.calculateList(keeper);
                }
            // раскидываем сумму, если простая операция с суммой + есть сумма делёжки, но не если есть привязка к услуге процессинга, но не платёж с недобора до минимального платежа
            } else  if (FinUtils.isNotEmpty(os) && FinUtils.isNotEmpty(divSum) && pkg.getPayments().size() == 1 &&
                        pkg.getProviderFee()==null && !pkg.isPartPaySum()){
                needDistributeSums = true;
                sumResult = payDetector.calculate2(keeper); // пересчитали сумму с учетом комиссии
                if (service.isGroupPaymentDividedCommission()) {
                    // считаем для делёжки для комиссионных услуг с услова наличия комиссии с операции
                    calculateList = payDetector.calculateList2(keeper);
                }
            } else if (pkg.getPayments().size() > 1 && service.isGroupPaymentDividedCommission() && pkg.getProviderFee()==null
                    && !pkg.isPartPaySum()) {
                sumResult = payDetector.calculate2(keeper); // пересчитали сумму с учетом комиссии
            }
            if (needDistributeSums) {
                // With divided group commission, each payment gets its own calculated sum and
                // payout starts at once, so the single/multi split below is skipped.
                if (service.isGroupPaymentDividedCommission()) {
                    PackUtility.distributeSums(pkg, calculateList);
                    pkg.setSumResult(sumResult);
                    pkg.setCancel(false);
                    startPayout(environment);
                    return;
                } else {
                    // Otherwise the out sum is split by the divide sum before the pack is filled.
                    if (divSum!=null && !divSum.isEmpty()) {
                        PackUtility.distributePack(divSum, sumResult.getOut());
                    }
                }
            }
            log.info("Pack size: " + pkg.getPayments().size());
            // A single payment takes the whole out sum; several payments share it through
            // distributeSum.
            if (pkg.getPayments().size() == 1) {
                log.info("Process single operation pack");
                Payment p = pkg.getPayments().get(0);
                p.setSumOut(sumResult.getOut());

                pkg.setSumResult(sumResult);
            } else {
                log.info("Process multi operation pack");
                pkg.setSumResult(sumResult);
                PackUtility.distributeSum(pkg, sumResult);
            }
            pkg.setCancel(false);
        } else {
            // On cancel the whole income becomes change and every paid part is zeroed; for
            // example, income 500 gives change 500 and out 0. The pack is then marked as
            // cancelled.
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
     * Rounds up to a whole multiple of the first cash unit's nominal, and only when there is no
     * coin validator. For example, 1230 with nominal 100 leaves 30, so 70 is added to give 1300.
     * An exact multiple, a null sum or no cash units is left unchanged.
     */
    private Sum roundSumHdw(Sum requireSum){
      if (requireSum!=null){
        if (CashDeviceManager.getInstance().getDefaultCoinValidator()==null){
          CashUnit[]  cashUnits=CashFactory.getDefaultInstance().getCashUnits();
          if (cashUnits!=null && cashUnits.length>0){
            int ost=requireSum.getBasicSum()%cashUnits[0].getNominal().getBasicSum();
            if (ost>0){
                requireSum=requireSum.add(cashUnits[0].getNominal().sub(new Sum(ost)));
            }
        }
        }
      }
      return requireSum;
    }    

    /** Ожидание нажатия кнопок и прочих действий на экране суммы */
    private class LocalScreenListener extends ScreenAdapter {

        public void onAction(String action, Map<String, Object> data, final Runnable cancelListener) {
            // Actions are ignored while a different module of a type other than 3 is current. The
            // cancelListener is stored so later dialogs can release the screen.
            Module module = context.getModuleStore().getModule();
            if (module!=null && module.getType()!= 3) return;
            log.info("Action on sum screen: " + action);
            VimpelcomPaymentModule.this.cancelListener = cancelListener;
            // For the card action the devices are disabled first, and the keeper is kept to be
            // enabled again when the popup closes.
            if (ActionType.isCbc(action)) {
                // запоминаем что было включено
                cbcKeeper = CashManager.getDefaultInstance().disable();
                log.info("Keeper: " + cbcKeeper);
                // If the service does not allow the card, the devices are enabled again with the
                // same keeper and nothing else happens.
                if (!CashMobuleHelper.isAllowCBC(service, !cbcKeeper.getCashSum().isEmpty())) {
                    log.info("CBC disable for this service ");
                    enableCashManager(cbcKeeper);
                    ModuleHelper.invoke(cancelListener);
                    return;
                }
                // запускаем ввод пинкода
                pinScreen.init(environment.getLocale());

                // The popup closes before the inactivity timeout: the smaller of 40 and the
                // inactivity timeout minus 5, so 30 gives 25 and 60 gives 40.
                CustomPopupDialog cpd = new CustomPopupDialog(pinScreen, Math.min(40, getInactivityTimeout() - 5),  null, true);
                cpd.addListener(new LocalPinCodeListener());
                context.showDialog(cpd);
            } else if (ActionType.isExit(action)) {
                cancel(new ExitIntent(context, 2));
            } else if (ActionType.isPrev(action)) {
                InputModule inputModule = null;
                if (environment.getTemplateModule() != null && environment.getTemplateModule().isActive())
                    environment.getTemplateModule();
                else
                    inputModule = environment.getInputModule();
                cancel(new BackIntent(inputModule));
            } else if (ActionType.isNext(action)) {
                // Looks for a promo whose prize type equals the id of the code the request thread
                // got back.
                boolean containsPromo = false;
                if (environment.getPromos() != null)
                    for (Promo promo : environment.getPromos())
                        if (promo.getPrizeType() == usssThread.getUsssCode().getId()) {
                            containsPromo = true;
                            break;
                        }
                log.info("USSS Contained in the company: " + containsPromo);
                // A WITH_AMOUNT promo whose effort is already covered by the cash skips the
                // screen. For example, an effort of "300" and a keeper sum of 350 record YES and
                // pay at once; the effort text must parse as a double.
                if (usssThread.getResponseCode() == VimpelcomUsssThread.ResponseCode.OK && containsPromo) {
                    InputElement effort = (InputElement) usssThread.getData().get("effort");
                    if (usssThread.getUsssCode() == VimpelcomUsssThread.UsssCode.WITH_AMOUNT &&
                            effort != null && CashManager.getDefaultInstance().current().getSum().getSum() >= Double.parseDouble(effort.getValue())) {
                        
                        log.info("USSS Keeper amount >= effort. Set user agree without promotion screen");
                        VimpelcomElementHelper.processForPack(usssThread.getData(), VimpelcomElementHelper.ResultCode.YES);
                        process(CashManager.getDefaultInstance().disable(), UserCase.Ok, false);
                    } else {
                        log.info("USSS Show screen with promotion");
                        // The sum screen is released, and the promotion screen is built with Exit
                        // and Next buttons and a copy of the thread data plus the keeper sum and
                        // the first payment's id1.
                        ModuleHelper.invoke(cancelListener);
                        try {
                            UniScreenDescription isd = new UniScreenDescription();
                            Map<String, ButtonInit> buttons = new HashMap<String, ButtonInit>();
                            buttons.put("Exit", new ButtonInit(null));
                            buttons.put("Next", new ButtonInit(null));
                            isd.setButtons(buttons);
                            HashMap<String,Object> initData = new HashMap<String, Object>(usssThread.getData());
                            initData.put("keeper-sum", CashManager.getDefaultInstance().current().getSum().getSum());
                            initData.put("id1",
                                    Session.getInstance().getPack().getPayments().get(0).getData().get("id1"));

                            vimpelcomScreen.setListener(new VimpelcomScreenListener());
                            vimpelcomScreen.init(isd, InitModuleHelper.buildScreenInit(environment,initData));
                            context.showScreen(new ContentScreenAdapterKbr(vimpelcomScreen));
                        } catch (InitException ex) {
                            log.error(ex, ex);
                        }
                    }
                } else {
                    // Without an OK response and a matching promo, the payment goes ahead with no
                    // promotion step.
                    log.info("USSS Request not executed or response code not OK");
                    process(CashManager.getDefaultInstance().disable(), UserCase.Ok, false);
                }
            } else if (ActionType.isCommission(action)) {
                if (commissionPanel == null) {
                    ModuleHelper.invoke(cancelListener);
                    return;
                }
                // The panel is shown the current calculation, the pack, the keeper sum, the screen
                // data and the personal numbers; failing to load the personal numbers only logs.
                SumResult sr = payDetector.calculate(CashManager.getDefaultInstance().current());
                HashMap<String, Object> dt = new HashMap<String, Object>();
                dt.put("env", environment);
                dt.put("sr", sr);
                dt.put("pack", Session.getInstance().getPack());
                if (CashManager.getDefaultInstance().current() != null)
                    dt.put("keeper-sum", CashManager.getDefaultInstance().current().getSum());
                dt.put("screen-data", data);
                try {
                    dt.put("pernumbers",
                            ReferenceManager.getInstance().getPersonalNumbers(environment.getMenuItem().getService()));
                } catch (ReferenceException ex) {
                    log.error(ex);
                }

                commissionPanel.init(new CompleteInit(null, environment.getMenuItem().getService(),
                        environment.getMenuItem().getCommission(), sr, dt, environment.getLocale(),
                        environment.getDateOfStartPayment(), "CASH", environment.getMenuItem(),
                        environment.getAllowedNotes(), environment.getAllowedCoins()));
                // The devices are disabled after the panel is set up, and the keeper is kept for
                // LocalPinCodeListener to enable again when the popup closes with null.
                cbcKeeper = CashManager.getDefaultInstance().disable(); // запоминаем что было включено

                // The popup timeout is the smaller of 30 and the inactivity timeout minus 5.
                CustomPopupDialog dialog = new CustomPopupDialog(commissionPanel,
                        Math.min(30, getInactivityTimeout() - 5));
                dialog.addListener(new LocalPinCodeListener());

                context.showDialog(dialog);
            } else {
                // Reported once, so a repeated unknown action does not flood the reports.
                ProblemNotifier.notifyProblemOnce("Unknown action on sumscreen: " + action);
            }
        }

        /**
         * Locale changes are stored in the environment, so the dialogs shown later use the new
         * language.
         */
        public void onLocale(Locale locale) {
            environment.setLocale(locale);
        }

        public void onRedirect(int serviceId) {
            _redirect(serviceId);
        }
    }

    private class LocalPinCodeListener implements CustomDialogListener {
        /**
         * A non-null close value is taken as the pin string and activated on the task executor;
         * cbcKeeper stays set until PincodeActivator's result arrives. A null value means the
         * popup was closed: the devices are enabled again with cbcKeeper, it is cleared and the
         * popup is hidden.
         */
        public void onClose(Object type) {
            ModuleHelper.invoke(cancelListener);

            if (type != null) {
                String pincode = (String) type;
                log.info("Input pincode received");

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
     * execute runs through the context's task executor, and onResult handles what it returns,
     * whether an ActivationResult or a caught exception.
     */
    private class PincodeActivator implements Task {
        private final String pin;

        PincodeActivator(String pin) {
            this.pin = pin;
        }

        public String getMessage() {
            return B.get("Request.cbc.wait");
        }

        public Object execute() {
            // The cap is read once into a local. Without a cap, or with cash already at or above
            // it, ErrSum is returned with no server call.
            Sum localMaxSum = max;
            if (localMaxSum != null && !localMaxSum.isEmpty()) {
                if (localMaxSum.compareTo(cbcKeeper.getSum()) <= 0) {
                    log.info("Keeper reached max sum. Return error. Max=" +
                            (localMaxSum) + ", keeper=" + cbcKeeper.getSum());
                    return new ActivationResult(ActivationResultType.ErrSum, 0, null);
                }

                // The card may add only what is left under the cap; for example, cap 15000 and
                // keeper 5000 allow 10000.
                Sum rest = localMaxSum.sub(cbcKeeper.getSum());
                log.info("Maximum nominal: "+localMaxSum);
                log.info("Allowed rest: "+rest);

                try {
                    return context.getServerConnector().acivateCashBackCard(pin, new Sum(), localMaxSum.sub(cbcKeeper.getSum()),
                            SequenceManager.getValueQuietly("cbcard"));
                } catch (ConnectorException ex) {
                    // The exception is returned instead of thrown, so onResult shows it as a
                    // network error.
                    return ex;
                }
            } else {
                log.info("Max sum is not specify. Return error");
                return new ActivationResult(ActivationResultType.ErrSum, 0, null);

            }
        }

        public void onResult(Object object) {
            log.info("Result: " + object);
            String text;
            if (object instanceof ActivationResult) {
                ActivationResult ar = (ActivationResult) object;
                // On success a new CashBackCard with the remaining nominal and operation reference
                // is added to cbcKeeper, and the devices are enabled with it, so the card counts
                // toward the payment.
                if (ar.getError() == ActivationResultType.Ok) {
                    CashBackCard cbc = CashFactory.getDefaultInstance().getCashBackCard();
                    cbc.setNominal(ar.getRest());
                    cbc.setRef(ar.getIdOperation());
                    cbcKeeper.addCashBackCard(cbc);

                    enableCashManager(cbcKeeper); // включаем приёмники с привязанной картой
                    cbcKeeper = null;
                    return;
                } else {
                    // Each error type picks its own message key by adding the error type to
                    // Request.cbc.err.; any result that is not an ActivationResult uses the
                    // ErrNetwork key.
                    text = B.get("Request.cbc.err." + ar.getError(), environment.getLocale());
                }
            } else {
                text = B.get("Request.cbc.err." + ActivationResultType.ErrNetwork, environment.getLocale());
            }
            EventQueue.invokeLater(new DialogRunnable(text));
        }
    }

    /**
     * Shows an activation error; closing it enables the devices again with the held keeper and
     * clears it, so insertion can go on after a failed card.
     */
    private class DialogRunnable implements Runnable {
        private final String text;

        DialogRunnable(String text) {
            this.text = text;
        }

        public void run() {
            DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Error, text,
                    10,
                    DC.cases(1, environment.getLocale()), UserCase.Ok);
            dialog.addListener(new DialogListener() {
                public void dialogClosed(UserCase userCase) {
                    // включаем приёмники с привязанной картой
                    enableCashManager(cbcKeeper);
                    cbcKeeper = null;
                }
            });
            context.showDialog(dialog);
        }

    }

    private class LocalFraudListener implements FraudListener{
        /**
         * Moved to the Swing thread. When fraud.block-on-payment is true, the pack is only flagged
         * and the payment goes on; otherwise blockPayment ends it.
         */
        public void fraudDetected(Integer fraudTimeout) {
            log.error("Fraud Detected. Block payment");
            // блокировка задания
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    if (AppDefaults.getInstance().getBooleanProperty("fraud.block-on-payment", false)) {
                        Session.getInstance().getPack().setFraud(true);
                    } else blockPayment();
                }
            });
        }
    }

    @Override
    public boolean canRedirect() {
        // Redirect is allowed only when no cash is held. Cash in the current keeper refuses it at
        // once, and cash found only by disable is re-enabled before refusing.
        Keeper current = CashManager.getDefaultInstance().current();
        log.info("canRedirect: Request for permission to redirect from PaymentModule");
        if (current!=null && !current.getSum().isEmpty()) {
            log.info("canRedirect: Current keeper is not empty. Skip redirect");
            return false;
        }

        log.info("canRedirect: Keeper is empty. Disable cash devices");
        final Keeper keeper = CashManager.getDefaultInstance().disable();
        if (keeper!=null && !keeper.getSum().isEmpty()) {
            log.info("canRedirect: Current keeper is not empty");
            enableCashManager(keeper);
            return false;
        }

        log.info("canRedirect: Keeper is empty. Process redirect");
        return true;
    }

    /**
     * Keeps the larger minimum, or the non-null one; pack 100 and service 50 give 100.
     */
    private Sum getMinSum(Sum packSum, Sum serviceSum) {
        Sum min;
        if (packSum == null) {
            min = serviceSum;
        } else if (serviceSum == null) {
            min = packSum;
        } else min = packSum.compareTo(serviceSum) > 0 ? packSum : serviceSum;
        return min;
    }

    /**
     * Keeps the smaller maximum, or the non-null one; pack 100 and service 50 give 50.
     */
    private Sum getMaxSum(Sum packSum, Sum serviceSum) {
        Sum max;
        if (packSum == null) {
            max = serviceSum;
        } else if (serviceSum == null) {
            max = packSum;
        } else max = packSum.compareTo(serviceSum) < 0 ? packSum : serviceSum;
        return max;
    }

    /**
     * Keeper updates are passed to the event thread, so the promotion screen is updated off the
     * cash device thread.
     */
    private class VimpelcomKeeperListener implements KeeperObserver {

        public void update(Keeper keeper, Sum sum) {
            EventQueue.invokeLater(new ViewUpdater(keeper));
        }

        public void notifyNoMoreNeed() {

        }

        /**
         * Keeps the keeper rather than the reported sum, so the screen shows the keeper total at
         * the moment run executes.
         */
        private class ViewUpdater implements Runnable {

            private final Keeper keeper;
            private final HashMap<String, Object> data;

            ViewUpdater(Keeper keeper) {
                this.keeper = keeper;
                data = new HashMap<String, Object>();
            }

            public void run() {
                data.put("keeper-sum", keeper.getSum().getSum());

                vimpelcomScreen.updateData(data);
            }
        }
    }

    private class VimpelcomScreenListener extends ScreenAdapter {

        public void onAction(String action, Map<String, Object> data, Runnable cancelListener) {
            // The screen is released at once, and the stored cancelListener is replaced by the one
            // from the promotion screen.
            VimpelcomPaymentModule.this.cancelListener = cancelListener;
            ModuleHelper.invoke(cancelListener);

            log.info("-------");
            log.info("USSS Action on promotion screen: " + action);
            if (ActionType.isNext(action)) {
                InputElement effort = (InputElement) usssThread.getData().get("effort");
                // A WITH_AMOUNT promo with cash below the effort asks the user first, since the
                // effort has not been reached yet.
                if (usssThread.getUsssCode() == VimpelcomUsssThread.UsssCode.WITH_AMOUNT && effort != null &&
                        CashManager.getDefaultInstance().current().getSum().getSum() < Double.parseDouble(effort.getValue())) {
                    log.info("USSS Keeper amount < effort. Ask question");
                    DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Question,
                            B.get("Module.payment.vimpelcom.message", environment.getLocale()),
                            20,
                            new DisplayedUserCase[]{new DisplayedUserCase(UserCase.Ok, B.get("Module.payment.vimpelcom.ok")),
                                    new DisplayedUserCase(UserCase.Cancel, B.get("Module.payment.vimpelcom.cancel"))}, UserCase.Ok);
                    dialog.addListener(new DialogListener() {
                        public void dialogClosed(UserCase userCase) {
                            log.info("USSS User make choice: " + userCase);
                            // Ok records WILL and pays. Cancel does nothing, so the promotion
                            // screen stays and cash can still be inserted.
                            if (userCase == UserCase.Ok) { //  user think
                                log.info("USSS User will think");
                                VimpelcomElementHelper.processForPack(usssThread.getData(), VimpelcomElementHelper.ResultCode.WILL);
                                process(CashManager.getDefaultInstance().disable(), UserCase.Ok, false);
                            } else { // user continues to invest
                                log.info("USSS User continues to invest");
                            }
                        }
                    });
                    context.showDialog(dialog);
                } else { // user agree
                    log.info("USSS User agree");
                    VimpelcomElementHelper.processForPack(usssThread.getData(), VimpelcomElementHelper.ResultCode.YES);
                    process(CashManager.getDefaultInstance().disable(), UserCase.Ok, false);
                }
            } else { // user does not agree
                // Any action other than Next records NO; the payment is still processed as Ok, so
                // only the recorded promotion result changes.
                log.info("USSS User does not agree");
                VimpelcomElementHelper.processForPack(usssThread.getData(), VimpelcomElementHelper.ResultCode.NO);
                process(CashManager.getDefaultInstance().disable(), UserCase.Ok, false);
            }
        }
    }

}

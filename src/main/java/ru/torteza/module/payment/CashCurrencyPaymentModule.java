/*
 * Runs a cash payment for a service that may be priced in another currency. It converts the pack's
 * provider-currency operation sum into the system currency, works out the required sum with
 * commission, shows the sum screen and enables the note and coin devices, which feed a
 * CurrencyKeeperListener through a KeeperObserverProxy. Screen actions reach LocalScreenListener,
 * which can finish, cancel or go back, or open the cash-back card PIN dialog or the commission
 * dialog. Cancel and timeout go through _cancel, which disables the devices, inspects the keeper
 * and either processes the intent, asks the user, or hands the keeper to process. process fills
 * the session pack with the keeper and a SumResult, may split the sum into several payments, and
 * starts payout. _startPayment must run first because it sets service, payDetector, max,
 * environment and keeperListener, which the other methods read.
 */
package ru.torteza.module.payment;

import i18n.B;

import java.awt.EventQueue;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.app.CommissionCalculator;
import ru.torteza.app.ProblemNotifier;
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
import ru.torteza.gui.screen.popup.dialog.custom.CompleteInit;
import ru.torteza.gui.screen.popup.dialog.custom.CompletePanel;
import ru.torteza.gui.screen.popup.dialog.custom.CustomDialogListener;
import ru.torteza.gui.screen.popup.dialog.custom.CustomPopupDialog;
import ru.torteza.gui2.screen.ActionType;
import ru.torteza.gui2.screen.CommonSumScreen;
import ru.torteza.gui2.screen.ScreenAdapter;
import ru.torteza.gui2.screen.ScreenListener;
import ru.torteza.intent.BackIntent;
import ru.torteza.intent.ExitIntent;
import ru.torteza.intent.Intent;
import ru.torteza.module.ModuleHelper;
import ru.torteza.module.PackUtility;
import ru.torteza.module.card.CardModuleStore;
import ru.torteza.module.input.Environment;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.service.Service;
import ru.torteza.reference.service.ServiceLimit;
import ru.torteza.sequence.SequenceManager;
import ru.torteza.service.comission.Commission;
import ru.torteza.service.comission.CommissionNominal;
import ru.torteza.service.comission.SumResult;
import ru.torteza.srv.api.cbc.ActivationResult;
import ru.torteza.srv.api.cbc.ActivationResultType;
import ru.torteza.srv.connector.ConnectorException;

public class CashCurrencyPaymentModule extends BasePaymentModule {
    /**
     * Created once for the module from the factory key "cbc". It is re-initialised with the
     * current locale each time the PIN dialog opens.
     */
    private BasePinCodeScreen pinScreen = ((BasePinCodeScreen) ComponentFactory.getInstance().createDialogPanel("cbc"));
    // PIN screen
    private ScreenListener listener = new LocalScreenListener(); // listener
    private Logger log;
    /**
     * Callback from the most recent onAction call. It is invoked through ModuleHelper whenever an
     * action or dialog ends without finishing the payment.
     */
    private Runnable cancelListener; // cancel listener
    private KeeperObserver keeperListener; // keeper request listener
    private CurrencyKeeperListener currencyKeeperListener;
    private PayDetector payDetector;
    /**
     * Set only while the cash devices are disabled for a PIN or commission dialog, and cleared
     * when that dialog ends. _startPayment resets it to null, and cancelRequest re-enables the
     * devices with it when it is set.
     */
    private Keeper cbcKeeper; // копилка для переключения на CBC
    /**
     * Also used as the acceptance limit passed to CashManager in enableCashManager, and as the
     * ceiling for cash-back card activation.
     */
    private Sum max; // Display to the operator the maximum amount that can be input
    /**
     * Starts as the pack's operation sum and is then replaced by its value converted to the system
     * currency.
     */
    private Sum operSystem; // Sum in the system currency
    private Sum operProvider; // Sum in the providers currency
    private Sum maxPay; // Максимальная сумма платежа
    private Service service;
    private ServiceLimit payToolServiceLimit;
    /**
     * Multiplier from the provider currency to the system currency. It is null when CurrencyUtil
     * has no rate, which is allowed only for a service without a currency code.
     */
    private Double rate;
    /**
     * Panel shown when the commission action arrives; its dialog closes through
     * LocalPinCodeListener.
     */
    private CompletePanel commissionPanel = (CompletePanel) ComponentFactory.getInstance().createDialogPanel(
            "commission");

    public CashCurrencyPaymentModule(ApplicationContext context) {
        super(context);
        // Every instance logs to the shared "pay" logger.
        log = Logger.getLogger("pay");
    }

    /**
     * Returns the service's auto-process delay only when it lies between 20 and 120 inclusive and
     * the current keeper already holds enough to pay. For example, a value of 60 with enough cash
     * gives 60, while 150, or 60 with too little cash, falls back to the superclass timeout.
     */
    @Override
    public int getInactivityTimeout() {

        if (service != null && payDetector != null && service.getAutoProcessDueToInactivity() != null) {
            if (service.getAutoProcessDueToInactivity() >= 20 && service.getAutoProcessDueToInactivity() <= 120) {
                if (payDetector.canPay(payDetector.calculate(CashManager.getDefaultInstance().current()))) {
                    return service.getAutoProcessDueToInactivity();
                }
            }
        }

        return super.getInactivityTimeout();
    }

    /**
     * Resolves service, commission and the sum limits, converts the operation sum, then builds
     * payDetector and the keeper listeners before the devices are enabled.
     */
    @Override
    public void _startPayment(Environment environment, CommonSumScreen sumScreen, KeeperObserver externalObserver) {

        Session.getInstance().setCorrectPack(Session.getInstance().getPack());

        this.environment = environment;
        Pack pack = Session.getInstance().getPack();
        cbcKeeper = null; // Disable cbc transaction
        log.info("Open payment module");
        PackUtility.printPack("Payment pack", pack);
        MenuItem mi = environment.getMenuItem();

        // Service and commission stored in the pack take precedence over the menu item's.
        service = pack.getService() == null ? mi.getService() : pack.getService();
        Commission c = pack.getCommission() == null ? mi.getCommission() : pack.getCommission();

        Sum min = service.getMinSum();
        maxPay = pack.getMaxSum() != null ? pack.getMaxSum() : service.getMaxSum();
        // When the service has no max input sum, or an empty one, the service max sum becomes the
        // input limit.
        max = service.getMaxInputSum();
        if (max == null || max.isEmpty())
            max = service.getMaxSum();

        // Both start as the same pack value. operProvider keeps the amount the provider receives,
        // and operSystem is converted below.
        operProvider = operSystem = pack.getOperationSum();
        log.info("Service currency: " + service.getCurrencyCode());
        // Пока такая конвертация
        rate = CurrencyUtil.getRate(service.getCurrencyCode(), service.getId());
        log.info("Currency rate: " + rate);
        // A service currency code with no rate aborts the payment; cancel with a null intent goes
        // straight to the main menu. A service without a currency code continues, and its sums are
        // used as they are.
        if (service.getCurrencyCode() != null && !service.getCurrencyCode().isEmpty() && rate == null) {
            ProblemNotifier.notifyProblem("Can't get currency rate: " + service.getCurrencyCode());
            cancel((Intent) null);
            return;
        }

        // A negative operation sum is reported and leaves to the main menu without running the
        // cancel logic.
        if (operProvider != null && operProvider.getBasicSum() < 0) {
            ProblemNotifier.notifyProblem(environment.getMenuItem().getService().getId() + "->TransactionSumError: "
                    + operProvider);
            context.toMainMenu();
            return;
        }

        // An empty Sum stands in for a missing minimum so the comparisons and equals call below
        // have an object to work with.
        if (min == null)
            min = new Sum();

        log.info("min sum=" + min + ", max=" + max + ", max payment sum=" + maxPay + ",max input sum="
                + service.getMaxInputSum() + ", operation sum=" + operSystem);

        if (operProvider != null && rate != null) {
            log.info("");

            // A nominal whose provider amount matches the operation sum exactly, compared by basic
            // sum, gives the system sum directly. Otherwise the sum is multiplied by the rate.
            // With rate 1.5 and no matching nominal, a provider sum of 1000 gives operSystem =
            // 1000 × 1.5.
            if (c.getNominals() != null) {
                boolean notFound = true;
                for (CommissionNominal cn : c.getNominals()) {
                    if (cn.getProviderAmount() != null && cn.getProviderAmount().getBasicSum() == operProvider.getBasicSum()) {
                        operSystem = new Sum(cn.getNominal());
                        notFound = false;
                        break;
                    }

                }

                if (notFound) operSystem = operProvider.mul(rate.doubleValue());
            } else
                operSystem = operProvider.mul(rate.doubleValue());
        }

        // Lowers the minimum to a fixed operation sum that is below it. For example, min 100 and
        // operSystem 50 make min 50, so payDetector accepts the fixed amount.
        if (min != null && operSystem != null && (operSystem.compareTo(min) < 0)) {
            log.info("Fix min sum to=" + operSystem);
            min = operSystem;
        }

        // required sum
        Sum requireSum = null;
        // The required sum is taken from the first source that applies: the operation sum, then
        // min when min equals max, then any non-empty min. It stays null when none applies.
        if (operSystem != null && !operSystem.isEmpty())
            requireSum = CommissionCalculator.calculate(operSystem, c, service.getCommission(),
                    environment.getDateOfStartPayment(), "CASH", mi.isIgnoreMinMaxCommission(),
                    Session.getInstance().getPack().getProviderFee());

        if (requireSum == null && min.equals(max))
            requireSum = CommissionCalculator.calculate(min, c, service.getCommission(),
                    environment.getDateOfStartPayment(), "CASH", mi.isIgnoreMinMaxCommission(),
                    Session.getInstance().getPack().getProviderFee());

        if (requireSum == null && min != null && !min.isEmpty()) {
            requireSum = CommissionCalculator.calculate(min, c, service.getCommission(),
                    environment.getDateOfStartPayment(), "CASH", mi.isIgnoreMinMaxCommission(),
                    Session.getInstance().getPack().getProviderFee());
        }

        if (requireSum != null)
            log.info("Required sum: " + requireSum);

        // The listener is attached before the screen is shown, so actions from the new screen
        // reach this module.
        sumScreen.setListener(listener);
        context.showScreen(new ContentScreenAdapterKbr(sumScreen));

        // Receives the possibly lowered min and the converted operSystem. It is given a null
        // payment type, while CommissionCalculator above receives "CASH".
        payDetector = new PayDetector(service, // provider
                c, // commission
                min, // min sum
                max, // max sum
                operSystem, // operation sum
                environment.getDateOfStartPayment(), // date of operation
                // paymentType
                null, mi.isIgnoreMinMaxCommission(), pack.getProviderFee());

        currencyKeeperListener = new CurrencyKeeperListener(sumScreen, // common
                // sum
                // screen
                operSystem, // operation sum
                requireSum, service, payDetector, // provider
                service.isAutoFinishPayment(), // Обработка отмены при наложении
                // суммы прерывает платеж. Иначе
                // только отбирает сдачу
                listener);

        // keeper notifier
        keeperListener = new KeeperObserverProxy(currencyKeeperListener, externalObserver);
        // Enable notes and coins
        enableCashManager(Session.getInstance().getCurrentKeeper());

    }

    /**
     * A null intent, used when the rate is missing, skips every keeper check and returns to the
     * main menu.
     */
    @Override
    public void cancel(Intent intent) {
        if (intent != null)
            _cancel(intent);
        else context.toMainMenu();
    }

    /**
     * Allows a redirect only when both the current keeper and the keeper returned by disable are
     * empty, and in that case the devices stay disabled. If disabling shows money, the devices are
     * re-enabled with that keeper. A non-empty current keeper leaves the devices untouched.
     */
    @Override
    public boolean canRedirect() {
        // определим, пустая ли текущая копилка
        Keeper current = CashManager.getDefaultInstance().current();
        log.info("canRedirect: Request for permission to redirect from PaymentModule");
        if (current == null || current.getSum().isEmpty()) {
            log.info("canRedirect: Keeper is empty. Disable cash devices");
            Keeper keeper = CashManager.getDefaultInstance().disable();
            if (keeper == null || keeper.getSum().isEmpty()) {
                log.info("canRedirect: Keeper is empty. Process redirect");
                return true;
            } else {
                log.info("canRedirect: Current keeper is not empty");
                enableCashManager(keeper);
            }
        } else log.info("canRedirect: Current keeper is not empty. Skip redirect");
        return false;
    }

    /**
     * A null parent counts as holding no cash-back cards when the allowed devices are chosen.
     * environment and keeperListener must already be set by _startPayment.
     */
    private void enableCashManager(Keeper parent) {
        if (parent != null)
            log.info("Enable cash manager with keeper: " + parent);
        CashManager.getDefaultInstance().enable(parent, max, environment.getAllowedNotes(), environment.getAllowedCoins(),
                keeperListener,
                CashMobuleHelper.getAllowDevices(service, parent == null ? false : !parent.getCashBackCards().isEmpty()), false);
    }

    /**
     * Returns true only when the keeper returned by disable is empty, and then the devices stay
     * disabled. Otherwise they are re-enabled with that keeper and the request is refused.
     */
    @Override
    public synchronized boolean cancelRequest() {
        log.info("Try to cancel payment module");

        // While a PIN or commission dialog holds the devices disabled, they are re-enabled with
        // cbcKeeper first, so the following disable returns the keeper that holds the inserted
        // money.
        Keeper keep = cbcKeeper;
        if(keep != null){
        	enableCashManager(keep);
        }
        Keeper keeper = CashManager.getDefaultInstance().disable();
        if (keeper.getSum().isEmpty())
            return true;
        log.info("Can't invoke CancelRequest");
        enableCashManager(keeper);
        return false;
    }

    /**
     * Synchronized with cancelRequest, so keeper disable and re-enable steps from the two paths do
     * not interleave.
     */
    private synchronized void _cancel(Intent intent) {
        log.info("Cancel was requested on payment module");

        Keeper current = CashManager.getDefaultInstance().current();

        // A timeout picks the timeout dialog text and allows automatic processing when the service
        // has an auto-process value.
        final boolean timeout = intent.getType() == Intent.TIMEOUT;

        // An empty current keeper is checked again on the keeper that disable returns; the pack is
        // finalised only when that keeper is empty too.
        if (current.getSum().isEmpty()) {

            log.info("Keeper is empty. Disable cash devices");
            Keeper keeper = CashManager.getDefaultInstance().disable();
            if (keeper.getSum().isEmpty()) {
                log.info("Keeper is empty. Process intent");
                // The empty keeper is stored in the pack before the intent runs.
                Session.getInstance().getPack().setKeeper(keeper);
                try {
                    // With an active card session, the card module's cash listeners are cleared
                    // and the cancel is handed to its listener. Any Throwable from that path falls
                    // back to processing the intent directly.
                    if (CardModuleStore.getInstance().getCurrentSession() != null) {
                        CardModuleStore.getInstance().clearCashRequireListener();
                        CardModuleStore.getInstance().clearBankCashRequireListener();
                        CardModuleStore.getInstance().invokeOutCancelListener(intent);
                    } else
                        intent.process();
                } catch (Throwable e) {
                    intent.process();
                }
            } else {
                // Ask question if user want to cancel or process
                log.info("New keeper state: " + keeper);
                // Going back is refused once money is in the keeper: the devices are re-enabled
                // and the screen is released.
                if (intent.getType() == Intent.BACK) {
                    log.info("Can't do back action. Enable devices again");
                    enableCashManager(keeper);
                    ModuleHelper.invoke(cancelListener);
                } else if (payDetector.canPay(payDetector.calculate(keeper))) {
                    // Here any configured auto-process value counts, not only one in the 20 to 120
                    // range that getInactivityTimeout checks.
                    if (timeout && service != null && service.getAutoProcessDueToInactivity() != null) {
                        log.info("Exit by timeout, but payment can be processed. Process payment without question.");
                        process(keeper, UserCase.Ok, timeout);
                    } else {

                        log.info("Payment can be processed, ask question");
                        final String messageId = timeout ? "Dialog.payment.timeout" : "Dialog.payment.cancel";

                        EventQueue.invokeLater(new Runnable() {
                            public void run() {
                                DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Question,
                                        B.get(messageId, environment.getLocale()), 20,
                                        DC.cases(5, environment.getLocale()), UserCase.Ok);
                                dialog.addListener(new DialogListener() {
                                    public void dialogClosed(UserCase userCase) {
                                        log.info("User make choise " + userCase);
                                        // Only Cancel refunds through process. Any other choice
                                        // re-enables the devices and lets inserting continue.
                                        if (userCase == UserCase.Cancel) {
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
                        });
                    }
                } else {
                    // Too little money to pay, so the payment is cancelled without asking and the
                    // whole income goes back as change.
                    log.info("Payment can't be processed. Cancel payment");
                    process(keeper, UserCase.Cancel, timeout);
                }
            }
        } else {
            log.info("Keeper is not empty. Disable cash devices");

            // canPay is checked on the snapshot taken before the devices are disabled.
            if (payDetector.canPay(payDetector.calculate(current))) {
                Keeper keeper = CashManager.getDefaultInstance().disable();

                if (timeout && service != null && service.getAutoProcessDueToInactivity() != null) {
                    log.info("Exit by timeout, but payment can be processed. Process payment without question.");
                    process(keeper, UserCase.Ok, timeout);
                } else {
                    log.info("The amount is sufficient for the payment, ask question");

                    final String messageId = timeout ? "Dialog.payment.timeout" : "Dialog.payment.cancel";
                    EventQueue.invokeLater(new Runnable() {
                        public void run() {
                            DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Question,
                                    B.get(messageId, environment.getLocale()), 20,
                                    DC.cases(4, environment.getLocale()), UserCase.Ok);
                            dialog.addListener(new DialogListener() {
                                public void dialogClosed(UserCase userCase) {
                                    log.info("User make choise " + userCase);
                                    // Every choice goes to process, so Ok pays and Cancel refunds.
                                    process(keeper, userCase, timeout);
                                }
                            });
                            dialog.show(context.getShell());
                        }
                    });
                }
            } else {
                log.info("The amount is NOT sufficient for the payment, ask question");

                // Disabled before the dialog opens, so nothing more is accepted while the user
                // decides.
                final Keeper keeper = CashManager.getDefaultInstance().disable();
                EventQueue.invokeLater(new Runnable() {
                    public void run() {

                        DialogScreen dialog = ComponentFactory.getInstance().createDialog(
                                DialogType.Question,
                                B.get("Dialog.payment.cancel.continue", environment.getLocale()),
                                20,
                                DC.cases(5, environment.getLocale()),
                                UserCase.Cancel);
                        dialog.addListener(new DialogListener() {
                            public void dialogClosed(UserCase userCase) {
                                log.info("User make choise " + userCase);
                                // Cancel refunds the money. Any other choice re-enables the
                                // devices with the same keeper and continues.
                                if (userCase == UserCase.Cancel) {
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
                });
            }
        }
    }

    /**
     * Writes the keeper and the outcome into the session pack, then starts payout. Ok pays the
     * calculated sum, and any other case refunds the income as change.
     */
    private void process(Keeper keeper, UserCase userCase, boolean timeout) {
        log.info("Begin process payment, action=" + userCase + ", timeout=" + timeout);
        ServiceZReportStorage.getInstance().getCurrentSnapshot().addZCashSum(keeper);
        // An empty keeper has nothing to pay or refund; it is reported once and payout is not
        // started.
        if (keeper.getSum().isEmpty()) {
            // Double click
            ProblemNotifier.notifyProblemOnce("#001");
            log.error("Double click?");
            return;
        }
        Pack pkg = Session.getInstance().getPack();
        pkg.setTimeout(timeout);
        pkg.setKeeper(keeper);
        SumResult sumResult = payDetector.calculate(keeper);
        // Set operation sum
        if (userCase == UserCase.Ok) {
            // The provider amount is the fixed operation sum when there is one; otherwise it is
            // the paid-out system sum divided by the rate, or the system sum itself when there
            // is no rate.
            if (operProvider != null)
                sumResult.setOutProv(operProvider);
            else {
                // For example, an out sum of 1500 at rate 1.5 gives a provider sum of 1000 ÷ …
                // that is, 1500 ÷ 1.5 = 1000.
                sumResult.setOutProv(rate == null ? sumResult.getOut() : sumResult.getOut().div(rate));
            }
        }

        // Splitting happens only on Ok, for a single-payment pack and a service with a non-empty
        // divide sum. The number of extra payments is ceil(total / divide) − 1. For example, a
        // total of 2500 split by 1000 gives 2 with rest 500, so 3, giving 2 extra payments and
        // three in all, each with operation sum 1000.
        if (service.getDivideSum() != null
                && !service.getDivideSum().isEmpty() && userCase == UserCase.Ok
                && pkg.getPayments().size() == 1) {
            Sum totalInput = new Sum(sumResult.getOut());
            Sum divSum = service.getDivideSum();
            log.info("Общая сумма платежа " + totalInput + ", необходимо разделить на суммы: " + divSum);
            int count = totalInput.getBasicSum() / divSum.getBasicSum();
            if (!totalInput.divRest(divSum).isEmpty())
                count += 1;
            count -= 1;
            // The first payment is reused with the divide sum, and every copy gets the same data
            // object.
            Payment payment = Session.getInstance().getPack().getPayments().get(0);
            payment.setOperationSum(divSum);
            for (int i = 0; i < count; i++) {
                Payment payment1 = new Payment();
                payment1.setData(payment.getData());
                payment1.setOperationSum(divSum);
                Session.getInstance().getPack().getPayments().add(payment1);
            }
            Session.getInstance().getPack().setSumDistributionType("consistent");
        }

        // A pack that was split above no longer has one payment, so it takes the distribution
        // branch.
        if (pkg.getPayments().size() == 1) {
            log.info("Process single operation pack");

            Payment p = pkg.getPayments().get(0);

            if (userCase == UserCase.Ok) {
                p.setSumOut(sumResult.getOut());
                pkg.setSumResult(sumResult);
                pkg.setCancel(false);
            } else {
                // On refund the whole income becomes change, and commission and out sum are
                // zeroed.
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
                // distributeSum receives the same SumResult that is stored in the pack.
                PackUtility.distributeSum(pkg, sumResult); // Распределим сумму
                // по
                // операциям
                pkg.setCancel(false);
            } else {
                // Cancel pack
                sumResult.setChange(sumResult.getIncome());
                sumResult.setCommission(new Sum());
                sumResult.setOut(new Sum());
                // The pack's operations are cancelled before the refund result is stored.
                PackUtility.cancelPackage(pkg);
                pkg.setSumResult(sumResult);
                pkg.setCancel(true);
            }
        }
        // Запустим процесс выдачи и печати.
        startPayout(environment);
    }

    /**
     * Routes sum-screen actions to payment, cancel, back, PIN entry or the commission view. Any
     * exception is logged rather than passed back to the screen.
     */
    private class LocalScreenListener extends ScreenAdapter {

        public LocalScreenListener() {
        }

        @Override
        public void onAction(String action, Map<String, Object> data, Runnable cancelListener) {
            try {

                log.info("Action on sum screen: " + action);
                // Stored so that later dialog closings and refusals can release the same screen.
                CashCurrencyPaymentModule.this.cancelListener = cancelListener;

                // The devices are disabled and their keeper is held in cbcKeeper while the PIN
                // dialog is open. Whether the cash-back card flow is allowed depends on whether
                // that keeper already holds cash.
                if (ActionType.isCbc(action)) {
                    CashCurrencyPaymentModule.this.cbcKeeper = CashManager.getDefaultInstance().disable();
                    log.info("Keeper: " + cbcKeeper);

                    if (!CashMobuleHelper.isAllowCBC(service, !cbcKeeper.getCashSum().isEmpty())) {
                        log.info("CBC disable for this service ");
                        enableCashManager(cbcKeeper);
                        ModuleHelper.invoke(cancelListener);
                        return;
                    }

                    pinScreen.init(environment.getLocale());
                    // The dialog closes within min(40, inactivity timeout − 5). For example, an
                    // inactivity timeout of 60 gives 40, and 30 gives 25.
                    CustomPopupDialog cpd = new CustomPopupDialog(pinScreen, Math.min(40, getInactivityTimeout() - 5), null, true);

                    cpd.addListener(new LocalPinCodeListener());
                    context.showDialog(cpd);
                } else if (ActionType.isExit(action)) {

                    // An exit runs the full cancel logic, so money already inserted leads to a
                    // question or a refund rather than leaving at once.
                    cancel(new ExitIntent(context, 2));

                }

                else if (ActionType.isPrev(action)) {
                    // A back request becomes a BackIntent to the input module, and _cancel refuses
                    // it when the keeper holds money.
                    cancel(new BackIntent(environment.getInputModule()));

                } else if (ActionType.isNext(action)) {
                    // перейдем к сообщению
                    process(CashManager.getDefaultInstance().disable(), UserCase.Ok, false);

                } else if (ActionType.isCommission(action)) {
                    // Builds a data map with the environment, the current SumResult, the pack, the
                    // keeper sum, the screen data and personal numbers for the panel. Without a
                    // panel, the screen is simply released.
                    if (commissionPanel != null) {
                        SumResult sr = payDetector.calculate(CashManager.getDefaultInstance().current());

                        HashMap<String, Object> dt = new HashMap<String, Object>();
                        dt.put("env", environment);
                        dt.put("sr", sr);
                        dt.put("pack", Session.getInstance().getPack());
                        if (CashManager.getDefaultInstance().current() != null)
                            dt.put("keeper-sum", CashManager.getDefaultInstance().current().getSum());
                        dt.put("screen-data", data);
                        dt.put("pernumbers", ReferenceManager.getInstance().getPersonalNumbers(environment.getMenuItem().getService()));
                        commissionPanel.init(new CompleteInit(null, environment.getMenuItem().getService(), environment
                                .getMenuItem().getCommission(), sr, dt, environment.getLocale(), environment
                                .getDateOfStartPayment(), "CASH", environment.getMenuItem(), environment.getAllowedNotes(),
                                environment.getAllowedCoins()));

                        // The devices are disabled into cbcKeeper, so closing this dialog through
                        // LocalPinCodeListener re-enables them with the same keeper.
                        CashCurrencyPaymentModule.this.cbcKeeper = CashManager.getDefaultInstance().disable();
                        CustomPopupDialog dialog = new CustomPopupDialog(commissionPanel,
                                Math.min(30, getInactivityTimeout() - 5));
                        dialog.addListener(new LocalPinCodeListener());
                        context.showDialog(dialog);
                    } else {
                        ModuleHelper.invoke(cancelListener);
                    }

                } else {
                    ProblemNotifier.notifyProblemOnce("Unknown action on sumscreen: " + action);
                }
            } catch (Exception ex) {
                log.error(ex, ex);
            }
        }
    }

    /**
     * A non-null close value is taken as the PIN string and starts activation, with the devices
     * still disabled. A null value means the dialog was dismissed, so the devices are re-enabled
     * with cbcKeeper and the popup is closed.
     */
    private class LocalPinCodeListener implements CustomDialogListener {

        public void onClose(Object type) {
            ModuleHelper.invoke(cancelListener);

            if (type != null) {
                String pincode = (String) type;
                log.info("Input pincode received");
                /* add task */
                ModuleHelper.invoke(cancelListener);
                // Runs on the task executor, and its onResult later restores the devices.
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
     * Activate Cash backcard
     *
     */
    private class PincodeActivator implements Task {

        private String pin;

        public PincodeActivator(String pin) {
            this.pin = pin;
        }

        /**
         * The activation limit is the remaining room up to the maximum. For example, a maximum of
         * 15000 with 5000 in the keeper requests up to 10000. A keeper at or above the maximum, or
         * a missing maximum, returns ErrSum without a server call.
         */
        @Override
        public Object execute() {
            // Нужно активировать пин-код
            // Подготовка на всякий случай заправить на максимум сумма в
            // копилке. Остаток разделить
            Sum localMaxSum = payToolServiceLimit != null ? payToolServiceLimit.getMaxSum() : max;
            if (localMaxSum != null && !localMaxSum.isEmpty()) {
                // Нечего заправлять
                if (localMaxSum.compareTo(cbcKeeper.getSum()) <= 0) {
                    log.info("Keeper reached max sum. Return error. Max=" + localMaxSum + ", keeper=" + cbcKeeper.getSum());
                    return new ActivationResult(ActivationResultType.ErrSum, 0, null);
                }
                Sum rest = localMaxSum.sub(cbcKeeper.getSum());
                log.info("Maximum nominal: " + localMaxSum);
                log.info("Allowed rest: " + rest);

                try {
                    // A ConnectorException is returned as the result instead of being thrown, so
                    // onResult shows it as a network error.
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
         * On success a cash-back card with the returned rest as nominal and the operation id as
         * reference is added to cbcKeeper, and the devices are re-enabled with it. Any other
         * result builds a localized error text from the error type, with ErrNetwork used for
         * non-ActivationResult objects, and shows it on the event thread.
         */
        @Override
        public void onResult(Object object) {
            log.info("Result: " + object);

            String text = null;
            if (object instanceof ActivationResult) {
                ActivationResult ar = (ActivationResult) object;
                if (ar.getError() == ActivationResultType.Ok) {
                    // Дополнительно добавим карточку.
                    CashBackCard cbc = CashFactory.getDefaultInstance().getCashBackCard();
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

        /**
         * Text shown while the activation task is running.
         */
        @Override
        public String getMessage() {
            return B.get("Request.cbc.wait");
        }

    }

    /**
     * Shows an activation error. Closing it with any choice re-enables the devices with cbcKeeper
     * and clears it.
     */
    private class DialogRunnable implements Runnable {

        private String text;

        public DialogRunnable(String text) {
            this.text = text;
        }

        public void run() {
            DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Error, text,
                    10, DC.cases(1, environment.getLocale()), UserCase.Ok);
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

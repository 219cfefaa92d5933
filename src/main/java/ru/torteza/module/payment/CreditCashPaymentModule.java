/*
 * Runs a payment step that takes cash and cash-back cards. On start it resolves the service and
 * commission from the session pack or the menu item, computes the minimum, maximum and required
 * sums, and shows the sum screen. It then builds a PayDetector and a BaseKeeperListener from those
 * sums and enables the cash manager. Sum-screen actions arrive in LocalScreenListener: Next
 * disables intake and either resumes it or processes the keeper, Exit and Prev cancel, and Edit
 * recomputes the sums. The card action freezes the keeper in cbcKeeper, asks for a PIN and
 * activates the card on the task executor; each exit from that flow re-enables intake with the
 * frozen keeper and clears cbcKeeper.
 */
package ru.torteza.module.payment;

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
import ru.torteza.intent.ExitIntent;
import ru.torteza.intent.Intent;
import ru.torteza.module.ModuleHelper;
import ru.torteza.module.PackUtility;
import ru.torteza.module.input.Environment;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.service.Service;
import ru.torteza.reference.service.ServiceLimit;
import ru.torteza.sequence.SequenceManager;
import ru.torteza.service.comission.Commission;
import ru.torteza.service.comission.SumResult;
import ru.torteza.srv.api.cbc.ActivationResult;
import ru.torteza.srv.api.cbc.ActivationResultType;
import ru.torteza.srv.connector.ConnectorException;

public class CreditCashPaymentModule extends BasePaymentModule {
    /**
     * Created once per module and reused for every PIN prompt; init is called with the current
     * locale before each showing.
     */
    private BasePinCodeScreen pinScreen = (BasePinCodeScreen)ComponentFactory.getInstance().createDialogPanel("cbc");
    /**
     * The same instance is given to the sum screen and to BaseKeeperListener, so actions from both
     * reach LocalScreenListener.onAction.
     */
    private ScreenListener listener = new LocalScreenListener();

    private Logger log = Logger.getLogger("pay");

    // Обратный вызов экрана для завершения обработки действия
    private Runnable cancelListener;
    // Наблюдатель за кипером, обновляет экран сумм
    private BaseKeeperListener keeperListener;
    // Вычисляет сумму комиссии по пакету, минимальную, максимальную суммы и возможность продолжить или отменить платеж
    private PayDetector payDetector;
    // Кипер для активации КБК
    private Keeper cbcKeeper;

    // Элементы диапазона допустимых сумм платежа
    // Максимальная сумма ввода
    private Sum max;
    /**
     * Maximum payment sum, taken from the pack or else the service; it goes to PayDetector, while
     * max limits what the cash manager accepts.
     */
    private Sum maxPay;
    // Услуга под которую проводим операцию
    private Service service;
    // Лимит платежного инструмента для услуги
    private ServiceLimit payToolServiceLimit;

    // Экран ввода суммы
    CommonSumScreen sumScreen;
    // Используемый тарифный план
    private Commission commission;
    /**
     * Lower bound of the payment; updateSums never leaves it null.
     */
    private Sum min;
    /**
     * Operation sum fixed by the pack; when present, requireSum is derived from it.
     */
    private Sum opr;
    /**
     * Sum including commission that the screen asks the user to insert, or null when none can be
     * derived.
     */
    private Sum requireSum;

    public CreditCashPaymentModule(ApplicationContext context) {
        super(context);
    }

    @Override
    public int getInactivityTimeout() {
        // The service's auto-process timeout is used only when it lies between 20 and 120 and the
        // money already held is payable. For example, 60 with a payable sum returns 60, while 150,
        // or 60 with too little money, falls back to the parent timeout.
        if (service != null && payDetector != null && service.getAutoProcessDueToInactivity() != null) {
            int timeout = service.getAutoProcessDueToInactivity();
            if (timeout >= 20 && timeout <= 120) {
                // Calculates on the cash manager's current keeper, so the answer changes as money
                // is inserted.
                SumResult sr = payDetector.calculate(CashManager.getDefaultInstance().current());
                if (payDetector.canPay(sr)) {
                    return service.getAutoProcessDueToInactivity();
                }
            }
        }
        return super.getInactivityTimeout();
    }

    /**
     * The order matters. updateSums needs environment, service and commission set first.
     * PayDetector and the keeper listener take the sums it produces. The cash manager is enabled
     * last because it needs max and keeperListener.
     */
    @Override
    public void _startPayment(Environment environment,
                              CommonSumScreen sumScreen,
                              KeeperObserver keeperListener) {
        Session.getInstance().setCorrectPack(Session.getInstance().getPack());
        this.environment = environment;
        this.sumScreen = sumScreen;
        context.setModule(this);
        // Drops any card keeper left over from an earlier run of the module.
        cbcKeeper = null;
        log.info("Open payment module");
        final Pack pack = Session.getInstance().getPack();
        PackUtility.printPack("Payment pack", pack);
        MenuItem mi = environment.getMenuItem();
        // A service or commission set on the pack takes precedence over the menu item's.
        service = pack.getService() == null ? mi.getService() : pack.getService();
        commission = pack.getCommission() == null ? mi.getCommission() : pack.getCommission();

        updateSums("CASH");

        sumScreen.setListener(listener);
        context.showScreen(new ContentScreenAdapterKbr(sumScreen));

        payDetector = new PayDetector(service,
                commission,
                min,
                maxPay,
                opr,
                environment.getDateOfStartPayment(),
                null, mi.isIgnoreMinMaxCommission(), pack.getProviderFee());

        this.keeperListener = new BaseKeeperListener(context,
                environment.getLocale(), sumScreen,
                requireSum, pack.getMinSum(), pack.getMaxSum(),
                service, payDetector,
                service.isAutoFinishPayment(), listener, pack.isAllowReturn());

        enableCashManager(Session.getInstance().getCurrentKeeper());
    }

    /**
     * Пересчитывает минимальную, максимальную и требуемую суммы
     * @param influence источник средств для расчета комиссии
     */
    private void updateSums(String influence) {
        // When a payment-tool limit is present, its bounds replace the service's.
        min = this.payToolServiceLimit != null ? payToolServiceLimit.getMinSum() : service.getMinSum();
        Pack pack = Session.getInstance().getPack();
        maxPay = pack.getMaxSum() != null ? pack.getMaxSum() : service.getMaxSum();
        // The input limit is the service's max input sum; when that is absent or empty, it falls
        // back to the tool limit or the service maximum.
        max = service.getMaxInputSum();
        if (max == null || max.isEmpty()) {
            max = this.payToolServiceLimit != null ? payToolServiceLimit.getMaxSum() : service.getMaxSum();
        }
        opr = pack.getOperationSum();
        // Минимальная сумма не должна быть null
        if (min == null) {
            // An empty Sum replaces null so that the comparisons and min.equals(max) below cannot
            // fail.
            min = new Sum();
        }
        log.info("min sum=" + min + ", max=" + max
                + ", max payment sum=" + maxPay + ",max input sum="
                + service.getMaxInputSum() + ", operation sum=" + opr);
        // Иногда operSum < minSum
        if (min != null && opr != null && opr.compareTo(min) < 0) {
            log.info("Fix min sum to=" + opr);
            min = opr;
        }
        // Расчет суммы для "короткого" платежа
        requireSum = null;
        if (opr != null && !opr.isEmpty()) {
            requireSum = CommissionCalculator.calculate(opr,
                    commission,
                    service.getCommission(),
                    environment.getDateOfStartPayment(), influence,
                    environment.getMenuItem().isIgnoreMinMaxCommission(), pack.getProviderFee());
        }
        // Но вам ничего не помешает задать операцию и минимальная/максимальная
        // сумма которая отличается
        if (requireSum == null && min.equals(max)) {
            // When min equals max the payment has one fixed amount, and the required sum is that
            // amount plus commission.
            requireSum = CommissionCalculator.calculate(min,
                    commission,
                    service.getCommission(),
                    environment.getDateOfStartPayment(), influence,
                    environment.getMenuItem().isIgnoreMinMaxCommission(), pack.getProviderFee());
            // Rounded up to the smallest cash unit when no coin validator is present, so the
            // screen never asks for a sum that notes alone cannot make.
            requireSum = roundRequireSum(requireSum);
        }
        if (requireSum == null && min != null && !min.isEmpty()) {
            requireSum = CommissionCalculator.calculate(min,
                    commission,
                    service.getCommission(),
                    environment.getDateOfStartPayment(), influence,
                    environment.getMenuItem().isIgnoreMinMaxCommission(), pack.getProviderFee());
            requireSum = roundRequireSum(requireSum);
        }
        if (requireSum != null) {
            log.info("Required sum: " + requireSum);
        }
    }

    /**
     * Процедура запрашивает отменить текущий режим
     * @param intent - параметр отмены
     */
    @Override
    public void cancel(Intent intent) {
        _cancel(intent);
    }

    /**
     * Процедура включает менеджер
     * @param parent - кипер, с которым продолжается прием средств
     */
    private void enableCashManager(Keeper parent) {
        // max is the intake limit. The allowed devices depend on whether the keeper being
        // continued already holds cash-back cards, and a null keeper counts as holding none.
        if (parent != null) {
            log.info("Enable cash manager with keeper: " + parent);
        }
        CashManager.getDefaultInstance().enable(parent,
                max,
                environment.getAllowedNotes(), environment.getAllowedCoins(),
                keeperListener,
                CashMobuleHelper.getAllowDevices(service, parent == null ? false : !parent.getCashBackCards().isEmpty()), false);
    }

    /**
     * Процедура отменяет платёж
     * @param intent - параметр отмены от пользователя
     */
    private void _cancel(Intent intent) {
        log.info("Cancel was requested on payment module");
        // The timeout flag comes only from the intent type; process stores it on the pack.
        boolean timeout = (intent.getType() == Intent.TIMEOUT);
        log.info("Disable cash devices");
        // Disabling returns the keeper with everything inserted so far. It is saved to the session
        // before any branch runs.
        Keeper keeper = CashManager.getDefaultInstance().disable();
        log.info("Keeper is " + (!keeper.getSum().isEmpty() ? "not " : "") + "empty: " + keeper);
        Session.getInstance().setCurrentKeeper(keeper);

        // When money is held and the intent type is 2 or 0, the money is processed as a
        // cancellation and goes to payout. Exit and Prev both pass 2. Otherwise the intent is
        // processed directly.
        if (!keeper.getSum().isEmpty() && (2 == intent.getType() || 0 == intent.getType())) {
            process(keeper, UserCase.Cancel, timeout);
        } else {
            log.info("Process intent: " + intent.getType() + " (" + intent + ")");
            intent.process();
        }
    }

    /**
     * Процедура процессирует весь платёж
     * @param keeper - хранитель
     * @param action - выбор пользователя (подтверждение или отмена)
     * @param timeout - значение таймаута
     */
    private void process(Keeper keeper, UserCase action, boolean timeout) {
        log.info("Begin process payment, action=" + action + ", timeout=" + timeout);

        // An empty keeper has nothing to pay or return, so a problem is reported and no payout
        // starts.
        if (keeper.getSum().isEmpty()) {
            ProblemNotifier.notifyProblem("#001");
            log.error("Double click?");
            return;
        }
        Pack pack = Session.getInstance().getPack();
        // The timeout flag and keeper are stored on the pack before the calculation, so the payout
        // sees the same keeper.
        pack.setTimeout(timeout);
        pack.setKeeper(keeper);

        SumResult sumResult = payDetector.calculate(keeper);

        // Услуга с разбивкой кратно номиналу, раскидываем в пакете.
        if (Session.getInstance().getPack().getService().getDivideSum() != null
                && !Session.getInstance().getPack().getService().getDivideSum().isEmpty()
                && action == UserCase.Ok
                && pack.getPayments().size() == 1) {
            Sum totalInput = new Sum(sumResult.getOut());
            Sum divSum = Session.getInstance().getPack().getService().getDivideSum();
            log.info("Общая сумма платежа " + totalInput + ", необходимо разделить на суммы: " + divSum);
            // Number of payments: the whole quotient, plus one if divRest is not empty, minus the
            // existing one. For example, out 2500 and divide sum 1000 give 2, then 3, then 2 new
            // payments, so three payments of 1000 each, distributed consistently by the
            // multi-payment branch below.
            int count = totalInput.getBasicSum() / divSum.getBasicSum();
            if (!totalInput.divRest(divSum).isEmpty()) {
                count++;
            }
            count--; // Если одна транзакция то все работает нормально.
            Payment payment = pack.getPayments().get(0);
            payment.setOperationSum(divSum);
            for (int i = 0; i < count; i++) {
                Payment payment1 = new Payment();
                // New payments take the first payment's data through setData and get the divide
                // sum as their operation sum.
                payment1.setData(payment.getData());
                payment1.setOperationSum(divSum);
                pack.getPayments().add(payment1);
            }
            pack.setSumDistributionType("consistent");
        }

        if (pack.getPayments().size() == 1) {
            log.info("Process single operation pack");
            Payment p = pack.getPayments().get(0);
            if (action == UserCase.Ok) {
                p.setSumOut(sumResult.getOut());
                pack.setSumResult(sumResult);
                pack.setCancel(false);
            } else {
                // On a cancellation the whole income becomes change, and the commission and
                // outgoing sums are zeroed so nothing is paid to the provider.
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
            if (action == UserCase.Ok) {
                pack.setSumResult(sumResult);
                // With several payments the confirmed result is spread across them by PackUtility
                // rather than set on one payment.
                PackUtility.distributeSum(pack, sumResult);
                pack.setCancel(false);
            } else {
                sumResult.setChange(sumResult.getIncome());
                sumResult.setCommission(new Sum());
                sumResult.setOut(new Sum());
                // cancelPackage marks the whole multi-payment pack as cancelled, alongside the
                // zeroed result.
                PackUtility.cancelPackage(pack);
                pack.setSumResult(sumResult);
                pack.setCancel(true);
            }
        }
        // Payout starts for both confirmation and cancellation; the pack's cancel flag tells which
        // one applies.
        startPayout(environment);
    }

    private class LocalScreenListener extends ScreenAdapter {
        @Override
        public void onAction(String action, Map<String, Object> data, Runnable listener) {
            log.info("Action on sum screen: " + action);
            log.info("Data: " + data);
            // The screen's completion callback is kept so that the PIN dialog listener can release
            // the screen later.
            cancelListener = listener;
            if (ActionType.isCbc(action)) {
                // Intake is disabled before activation so the keeper sum stays fixed while the
                // card's allowed rest is computed.
                cbcKeeper = CashManager.getDefaultInstance().disable();
                log.info("Keeper: " + cbcKeeper);
                // Card use is allowed or refused by service, depending also on whether cash has
                // already been inserted. When refused, intake resumes with the same keeper.
                if (!CashMobuleHelper.isAllowCBC(service,
                        !cbcKeeper.getCashSum().isEmpty())) {
                    log.info("CBC disable for this service ");
                    enableCashManager(cbcKeeper);
                    ModuleHelper.invoke(listener);
                } else {
                    pinScreen.init(environment.getLocale());
                    CustomPopupDialog cpd = new CustomPopupDialog(
                            pinScreen, Math.min(30, getInactivityTimeout() - 5), null, true);
                    cpd.addListener(new LocalPinCodeListener());
                    context.showDialog(cpd);
                }
            } else if (ActionType.isEdit(action)) {
                // The sums are recomputed, pushed into the detector and keeper listener, and the
                // screen is refreshed with a zero input sum.
                updateSums("CASH");
                payDetector.setOperationSum(opr);
                keeperListener.setRequireSum(requireSum);
                keeperListener.update(Session.getInstance().getCurrentKeeper(), emptySum);
                ModuleHelper.invoke(listener);
            } else if (ActionType.isExit(action)) {
                // Exit and Prev behave the same: both cancel with intent type 2, which processes
                // any held money as a refund.
                cancel(new ExitIntent(context, 2));
            } else if (ActionType.isPrev(action)) {
                cancel(new ExitIntent(context, 2));
            } else if (ActionType.isNext(action)) {
                log.info("Disable devices again");
                // Disabling freezes the keeper. An empty keeper resumes intake; otherwise the
                // payment is processed as confirmed.
                Keeper keeper = CashManager.getDefaultInstance().disable();
                if (keeper.getSum().isEmpty()) {
                    log.info("Enable devices again");
                    enableCashManager(keeper);
                    ModuleHelper.invoke(listener);
                } else {
                    process(keeper, UserCase.Ok, false);
                }
            } else {
                ProblemNotifier.notifyProblemOnce("Unknown action on sumscreen: " + action);
            }
        }

        public void onLocale(Locale locale) {
            environment.setLocale(locale);
        }
    }

    /**
     * A non-null close value is the entered PIN as a String; null means the dialog was closed
     * without one.
     */
    private class LocalPinCodeListener implements CustomDialogListener {
        @Override
        public void onClose(Object type) {
            ModuleHelper.invoke(cancelListener);
            if (type != null) {
                String pincode = (String) type;
                log.info("Input pincode received");
                ModuleHelper.invoke(cancelListener);
                // Activation is handed to the context task executor. cbcKeeper stays frozen until
                // the result arrives.
                context.getTaskExecutor().execute(new PincodeActivator(pincode));
            } else {
                log.info("Close pincode screen");
                ModuleHelper.invoke(cancelListener);
                // Closing without a PIN resumes intake with the frozen keeper, clears it and hides
                // the popup.
                enableCashManager(cbcKeeper);
                cbcKeeper = null;
                context.getShell().showPopup(null);
            }
        }
    }

    /**
     * A server task: execute computes how much room is left under the limit and requests
     * activation, and onResult applies the answer to cbcKeeper.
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
            // The limit is the tool limit or else max. For example, a limit of 15000 with 5000
            // held requests up to 10000, while 15000 held returns ErrSum without calling the
            // server.
            Sum localMaxSum = payToolServiceLimit != null ? payToolServiceLimit.getMaxSum() : max;
            if (localMaxSum == null || localMaxSum.isEmpty()) {
                log.info("Max sum is not specify. Return error");
                return new ActivationResult(ActivationResultType.ErrSum, 0, null);
            } else if (localMaxSum.compareTo(cbcKeeper.getSum()) <= 0) {
                log.info("Keeper reached max sum. Return error. Max=" + localMaxSum + ", keeper=" + cbcKeeper.getSum());
                return new ActivationResult(ActivationResultType.ErrSum, 0, null);
            } else {
                Sum rest = localMaxSum.sub(cbcKeeper.getSum());
                log.info("Maximum nominal: " + localMaxSum);
                log.info("Allowed rest: " + rest);
                try {
                    return context.getServerConnector().acivateCashBackCard(pin,
                            new Sum(),
                            localMaxSum.sub(cbcKeeper.getSum()),
                            SequenceManager.getValueQuietly("cbcard"));
                } catch (ConnectorException ex) {
                    // A connector failure is returned as the result, so onResult treats any object
                    // that is not an ActivationResult as a network error.
                    return ex;
                }
            }
        }

        @Override
        public void onResult(Object object) {
            log.info("Result: " + object);
            String text = null;
            if (object instanceof ActivationResult) {
                ActivationResult ar = (ActivationResult)object;
                if (ar.getError() == ActivationResultType.Ok) {
                    CashBackCard cbc = CashFactory.getDefaultInstance().getCashBackCard();
                    // On success the card carries the rest granted by the server and its operation
                    // id. It joins the frozen keeper, and intake resumes with that keeper.
                    cbc.setNominal(ar.getRest());
                    cbc.setRef(ar.getIdOperation());
                    cbcKeeper.addCashBackCard(cbc);
                    enableCashManager(cbcKeeper);
                    cbcKeeper = null;
                    return;
                } else {
                    // An error text is looked up by error type in the user's locale and shown
                    // through DialogRunnable on the AWT event thread.
                    text = B.get("Request.cbc.err." + ar.getError(),
                        CreditCashPaymentModule.this.environment.getLocale());
                }
            } else {
                text = B.get("Request.cbc.err." + ActivationResultType.ErrNetwork,
                        CreditCashPaymentModule.this.environment.getLocale());
            }
            EventQueue.invokeLater(new DialogRunnable(text));
        }
    }

    /**
     * Without a coin validator the sum is rounded up to a multiple of the first cash unit's
     * nominal. For example, 1230 with a nominal of 100 leaves 30, so 70 is added and the result is
     * 1300. It is unchanged when a coin validator exists, when there are no units, or when the
     * input is null.
     */
    private Sum roundRequireSum(Sum requireSum){
        if (requireSum == null){
            return requireSum;
        }
        if (CashDeviceManager.getInstance().getDefaultCoinValidator() == null){
            CashUnit[] cashUnits = CashFactory.getDefaultInstance().getCashUnits();
            if (cashUnits != null && cashUnits.length > 0){
                int ost = requireSum.getBasicSum() % cashUnits[0].getNominal().getBasicSum();
                if (ost > 0)  {
                    return requireSum.add(cashUnits[0].getNominal().sub(new Sum(ost)));
                }
                return requireSum;
            }
        }
        return requireSum;
    }

    /**
     * Zero input passed to the keeper listener when Edit forces a refresh without a new insertion.
     */
    private static final Sum emptySum = new Sum(0);

    private class DialogRunnable implements Runnable {
        private String text;

        public DialogRunnable(String text) {
            this.text = text;
        }

        @Override
        public void run() {
            DialogScreen d = ComponentFactory.getInstance()
                    .createDialog(DialogType.Error, text, 10,
                    DC.cases(1,
                            environment.getLocale(), new Object[0]),
                    UserCase.Ok);
            d.addListener(new DialogListener() {
                @Override
                public void dialogClosed(UserCase type) {
                    // Closing the error dialog resumes intake with the keeper frozen for the card
                    // attempt and clears it.
                    enableCashManager(cbcKeeper);
                    cbcKeeper = null;
                }
            });
            context.showDialog(d);
        }
    }
}

/*
 * Payment module that may hold money from an external payment source before paying out.
 * _startPayment works out how much the pack still needs beyond what the current keeper already
 * has. If nothing more is needed, it goes straight to process. Otherwise it runs a HoldTask for
 * the missing amount, using the pma and token taken from the first payment's data. process records
 * any hold on the keeper and pack, sets the result sums and starts the payout. Failures show an
 * error dialog whose closing runs a BackIntent to the input module.
 */
package ru.torteza.module.payment.lending;

import i18n.B;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.app.CommissionCalculator;
import ru.torteza.app.LoggerId;
import ru.torteza.app.configuration.SystemProp;
import ru.torteza.app.context.ApplicationContext;
import ru.torteza.app.hold.HoldResult;
import ru.torteza.app.hold.HoldSession;
import ru.torteza.app.session.Pack;
import ru.torteza.app.session.Payment;
import ru.torteza.app.session.Session;
import ru.torteza.cash.Keeper;
import ru.torteza.cash.Sum;
import ru.torteza.cash.manager.observer.KeeperObserver;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.gui2.screen.CommonSumScreen;
import ru.torteza.input.model.InputElement;
import ru.torteza.intent.BackIntent;
import ru.torteza.intent.Intent;
import ru.torteza.module.PackUtility;
import ru.torteza.module.input.Environment;
import ru.torteza.module.payment.BasePaymentModule;
import ru.torteza.module.payment.PayDetector;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.service.Service;
import ru.torteza.service.comission.Commission;
import ru.torteza.service.comission.PaymentSource;
import ru.torteza.service.comission.SumResult;
import ru.torteza.srv.connector.ws.stub.HoldResponse;

public class LendingPaymentModule extends BasePaymentModule {

    /**
     * Payment data keys with this prefix carry hold parameters: "#ps-auth-pma" and
     * "#ps-auth-token" are read separately, and the rest are sent to the server without the
     * prefix.
     */
    private static final String LEND_ATTR_PREFIX = "#ps-auth-";
    private static final String KEY_PMA = "pma";
    private static final String KEY_TOKEN = "token";

    private static final PaymentSource DEFAULT_PAYMENT_SOURCE;
    static {
        // Every hold in this module uses this one payment source, and process records its id as
        // the pack's payment tool.
        DEFAULT_PAYMENT_SOURCE = new PaymentSource();
        DEFAULT_PAYMENT_SOURCE.setId((short) 11);
        String currency = SystemProp.getCurrency();
        // Falls back to RUB when no currency is configured.
        if (currency == null) currency = "RUB";
        DEFAULT_PAYMENT_SOURCE.setCurrency(currency);
    }

    private static final Logger log = LoggerId.PAY;

    /**
     * Made in _startPayment before any path can reach process, which relies on it to calculate the
     * result sums.
     */
    private PayDetector payDetector;

    public LendingPaymentModule(ApplicationContext context) {
        super(context);
    }

    @Override
    protected void _startPayment(Environment environment, CommonSumScreen sumScreen, KeeperObserver externalObserver) {
        // Stored before the sum helpers run, because getSumRequired and createPayDetector read the
        // menu item and start date from it.
        this.environment = environment;
        context.setModule(this);

        Pack pack = Session.getInstance().getPack();
        PackUtility.printPack("Payment pack", pack);

        MenuItem mi = environment.getMenuItem();
        Sum sumRequired = getSumRequired();
        boolean holdNotNeeded = false;
        Keeper keeper = Session.getInstance().getCurrentKeeper();
        // Example: 500 required and 200 in the keeper means a hold of 300; with 600 in the keeper
        // no hold is made. When the required sum is null or there is no keeper, this check is
        // skipped and the sum is left as it is.
        if (sumRequired != null && keeper != null) {
            if (sumRequired.compareTo(keeper.getSum()) <= 0) // holdSum <= keeperSum
                holdNotNeeded = true;
            else sumRequired = sumRequired.sub(keeper.getSum()); // holdSum = sumRequired - keeperSum
        }

        payDetector = createPayDetector();
        log.info("Keeper sum: " + (keeper == null ? "-" :keeper.getSum()));
        log.info("Sum opr: " + pack.getOperationSum());
        log.info("Sum required: " + sumRequired);
        String pma = getAttrValue(LEND_ATTR_PREFIX + KEY_PMA);
        log.info("PMA: " + pma);
        // Missing pma only matters when a hold is actually needed; covered payments proceed
        // without it.
        if (holdNotNeeded) {
            log.info("Hold request is not needed");
            process(null);
        } else if (pma == null || pma.isEmpty()) {
            log.error("PMA is not found");
            showError(B.get("Module.payment.lending.attr.not-found", environment.getLocale()),
                    new BackIntent(environment.getInputModule()));
        } else  {
            log.info("Do hold request");
            // The pack's own service takes precedence over the menu item's service, as in the sum
            // helpers below.
            Service service = pack.getService() == null ? mi.getService() : pack.getService();
            short idService = (short)service.getId();
            String token = getAttrValue(LEND_ATTR_PREFIX + KEY_TOKEN);
            context.getTaskExecutor().execute(new HoldTask(DEFAULT_PAYMENT_SOURCE, sumRequired,
                    idService, pma, token, getAttributes(), environment.getLocale(), context,
                    new HoldResultListener() {
                        @Override
                        public void onResult(HoldResponse holdResponse) {
                            process(holdResponse);
                        }

                        @Override
                        public void onError(HoldResult holdResult) {
                            log.info("Hold end with error. Result: " + holdResult);
                            // Only an insufficient balance gets its own message; connector
                            // failures (null) and all other statuses share the common one.
                            if (holdResult != null && holdResult == HoldResult.INSUFFICIENT_BALANCE) {
                                showError(B.get("Module.payment.lending.hold.error.insufficient-balance", environment.getLocale()),
                                        new BackIntent(environment.getInputModule()));
                            } else {
                                showError(B.get("Module.payment.lending.hold.error.common", environment.getLocale()),
                                        new BackIntent(environment.getInputModule()));
                            }
                        }
                    }));
        }
    }

    @Override
    public void cancel(Intent intent) {
        // A null intent sends the user to the main menu instead.
        if (intent != null)
            intent.process();
        else context.toMainMenu();
    }

    /**
     * Synchronized on the module, so concurrent calls run one after another. Reached both directly
     * and from the hold listener.
     */
    private synchronized void process(HoldResponse holdResponse) {
        log.info("Begin process payment");
        Pack pack = Session.getInstance().getPack();
        Keeper keeper = Session.getInstance().getCurrentKeeper();
        // Creates and registers a keeper when the session has none, so the pack always gets one.
        if (keeper == null) {
            keeper = new Keeper();
            Session.getInstance().setCurrentKeeper(keeper);
        }
        pack.setKeeper(keeper);

        // Only on a successful hold. The held amount is added to the keeper as an int sum. The
        // single hold session pairs the session id set by HoldTask with the server's status, and
        // the session is flushed right away so the hold is saved before the sums are calculated.
        if (holdResponse != null) {
            keeper.addPayback(new Sum(holdResponse.getHoldedSum().intValue()), false);
            List<HoldSession> holdSessions = new ArrayList<>();
            holdSessions.add(new HoldSession(holdResponse.getSession(), holdResponse.getResult()));
            pack.setHoldSessions(holdSessions);
            pack.setPaymentTool(DEFAULT_PAYMENT_SOURCE.getId());
            Session.getInstance().flush();
        }

        // The keeper now includes any held amount, so the result covers both existing funds and
        // the hold.
        SumResult sumResult = payDetector.calculate(keeper);
        log.info("Result sums: " + sumResult);
        pack.setSumResult(sumResult);
        pack.setCancel(false);

        // One payment takes the whole output sum; several payments have it split by PackUtility.
        if (pack.getPayments().size() == 1) {
            log.info("Process single operation pack");
            Payment p = pack.getPayments().get(0);
            p.setSumOut(sumResult.getOut());
        } else {
            log.info("Pack size: " + pack.getPayments().size());
            PackUtility.distributeSum(pack, sumResult);
        }
        Session.getInstance().flush();
        // Flushes again so the sums and keeper state are saved before the payout starts.
        startPayout(environment);
    }

    private void showError(String msg, final Intent intent) {
        log.info("Show error dialog");
        DialogScreen ds = ComponentFactory.getInstance().createDialog(DialogType.Error, msg, 10,
                DC.cases(8, environment.getLocale()), UserCase.Ok);
        ds.addListener(new DialogListener() {
            @Override
            public void dialogClosed(UserCase userCase) {
                // Runs whatever way the dialog closes, so the BackIntent always fires.
                cancel(intent);
            }
        });
        context.showDialog(ds);
    }

    /**
     * Looks only at the first payment's data. An InputElement gives its original value and a
     * String is returned as it is. A missing key or any other type gives null.
     */
    private String getAttrValue(String key) {
        String res = null;
        Pack pack = Session.getInstance().getPack();
        if (pack.getPayments() != null && pack.getPayments().get(0) != null) {
            Map<String, Object> data = pack.getPayments().get(0).getData();
            if (data != null) {
                Object obj = data.get(key);
                if (obj instanceof InputElement) {
                    res = ((InputElement)obj).getOriginalValue();
                } else if (obj instanceof String) {
                    res = (String)obj;
                }
            }
        }
        return res;
    }

    /**
     * Copies every prefixed InputElement and strips the prefix from both the map key and the
     * copy's own key, so the stored originals stay unchanged. For example, "#ps-auth-card" becomes
     * "card". String.replace removes every occurrence of the prefix, not only the leading one.
     */
    private Map<String, InputElement> getAttributes() {
        Map<String, InputElement> res = new HashMap<>();
        Pack pack = Session.getInstance().getPack();
        if (pack.getPayments() != null && pack.getPayments().get(0) != null) {
            Map<String, Object> data = pack.getPayments().get(0).getData();
            if (data != null) {
                for (Map.Entry<String, Object> e : data.entrySet()) {
                    if (e.getKey().startsWith(LEND_ATTR_PREFIX) && e.getValue() instanceof InputElement) {
                        InputElement ie = new InputElement((InputElement)e.getValue());
                        ie.setKey(ie.getKey().replace(LEND_ATTR_PREFIX, ""));
                        res.put(e.getKey().replace(LEND_ATTR_PREFIX, ""), ie);
                    }
                }
            }
        }
        // exclude specific keys
        res.remove(KEY_PMA);
        res.remove(KEY_TOKEN);

        return res;
    }

    /**
     * Returns null when the pack has no operation sum, so _startPayment skips the keeper
     * comparison. Otherwise it returns the total to collect from the operation sum, commission and
     * minimum.
     */
    private Sum getSumRequired() {
        Pack pack = Session.getInstance().getPack();
        Sum opr = pack.getOperationSum();
        if (opr == null || opr.isEmpty()) {
            return null;
        } else {
            MenuItem mi = environment.getMenuItem();
            Service service = pack.getService() == null ? mi.getService() : pack.getService();
            Commission c = pack.getCommission() == null ? mi.getCommission() : pack.getCommission();
            // Pack-level minimum, commission and service override those of the service or menu
            // item.
            Sum min = pack.getMinSum() != null ? pack.getMinSum() : service.getMinSum();
            Sum required = PayDetector.calculateRequiredSum(pack, opr, c, service,
                    environment.getDateOfStartPayment(), mi.isIgnoreMinMaxCommission(), min, pack.getProviderFee());
            // check chain
            if (service.isGroupPaymentDividedCommission() && service.getDivideSum() != null
                    && !service.getDivideSum().isEmpty() && !opr.isEmpty()) {
                // For services with divided group commission and a non-empty divide sum, the total
                // is recalculated over the pack's divided sums as a cash payment. This replaces
                // the earlier value.
                required = CommissionCalculator.calculate(PackUtility.getPackDivSums(pack),
                        c, service.getCommission(), service.getMinComm(),
                        environment.getDateOfStartPayment(), "CASH",
                        mi.isIgnoreMinMaxCommission(), pack.getProviderFee());
            }
            return required;
        }
    }

    /**
     * Uses the same pack-over-service precedence as getSumRequired, and also takes the maximum
     * payment.
     */
    private PayDetector createPayDetector() {
        Pack pack = Session.getInstance().getPack();
        Sum opr = pack.getOperationSum();
        MenuItem mi = environment.getMenuItem();
        Service service = pack.getService() == null ? mi.getService() : pack.getService();
        Commission c = pack.getCommission() == null ? mi.getCommission() : pack.getCommission();
        Sum min = pack.getMinSum() != null ? pack.getMinSum() : service.getMinSum();
        Sum maxPay = pack.getMaxSum() != null ? pack.getMaxSum() : service.getMaxSum();
        List<Sum> packSums = PackUtility.getPackSums(pack);
        // check chain
        if (service.isGroupPaymentDividedCommission() && service.getDivideSum() != null
                && !service.getDivideSum().isEmpty() && opr != null && !opr.isEmpty()) {
            // Uses the divided sums under the same condition as getSumRequired. Here it also
            // checks that the operation sum is not null, because this method is called even when
            // no operation sum exists.
            packSums = PackUtility.getPackDivSums(pack);
        }

        return new PayDetector(service, c, min, maxPay, opr, environment.getDateOfStartPayment(),
                packSums, mi.isIgnoreMinMaxCommission(), pack.getProviderFee());
    }
}

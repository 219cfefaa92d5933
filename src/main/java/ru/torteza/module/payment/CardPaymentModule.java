/*
 * Runs a bank-card payment for the session's current pack. It opens a card-module session or
 * reuses one, and gets the amount from the pack or from a numeric entry screen. It can then show a
 * sum-confirmation screen with income, outcome and commission, then a card confirmation, and
 * finally reads the card and starts a purchase. The amounts move through the shared fields
 * sumIncome (charged to the card, commission included) and sumOutcome (the operation sum), which
 * the purchase listener uses to build the pack's SumResult and payment data. Navigation is
 * deferred: handlers store an Intent in LocalGuiListener, and it runs when the card session
 * closes, falling back to an exit. _startPayment must run first, because it sets environment,
 * sumScreen, guiListener and cm for every later step.
 */
package ru.torteza.module.payment;

import i18n.B;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.log4j.Logger;

import ru.torteza.app.CommissionCalculator;
import ru.torteza.app.ProblemNotifier;
import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.app.context.ApplicationContext;
import ru.torteza.app.session.Pack;
import ru.torteza.app.session.Payment;
import ru.torteza.app.session.ServiceZReportStorage;
import ru.torteza.app.session.Session;
import ru.torteza.app.state.StateFacade;
import ru.torteza.application.ContentScreenAdapterKbr;
import ru.torteza.application.ExtKeyboardAdapter;
import ru.torteza.cards.v2.connector.model.CardData;
import ru.torteza.cards.v2.connector.model.FinanceOperation;
import ru.torteza.cards.v2.connector.model.OperationPurchaseResult;
import ru.torteza.cards.v2.connector.model.OperationResult;
import ru.torteza.cards.v2.model.CardModuleError;
import ru.torteza.cards.v2.module.CardInfo;
import ru.torteza.cards.v2.module.CardModule;
import ru.torteza.cards.v2.module.CardModuleCardDataListener;
import ru.torteza.cards.v2.module.CardModuleResultListener;
import ru.torteza.cash.Keeper;
import ru.torteza.cash.Sum;
import ru.torteza.cash.manager.observer.KeeperObserver;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.gui.screen.popup.wait.WaitScreen;
import ru.torteza.gui.useraction.UserAction;
import ru.torteza.gui2.screen.ActionType;
import ru.torteza.gui2.screen.CommonScreen;
import ru.torteza.gui2.screen.CommonScreenStore;
import ru.torteza.gui2.screen.CommonSumScreen;
import ru.torteza.gui2.screen.ScreenAdapter;
import ru.torteza.hdw.dev.keyboard.ExtKeyboard;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.StoreHelper;
import ru.torteza.input.model.field.FieldSequence;
import ru.torteza.input.model.field.IdentityField;
import ru.torteza.input.model.field.InitException;
import ru.torteza.input.model.field.numeric.NumericField;
import ru.torteza.input.model.field.numeric.Range;
import ru.torteza.input.model.field.text.Keyboard;
import ru.torteza.input.model.field.text.KeyboardType;
import ru.torteza.input.model.field.text.NumericRangeValidator;
import ru.torteza.input.model.screen.description.ScreenDescription;
import ru.torteza.input.model.screen.description.SumScreenDescription;
import ru.torteza.intent.BackIntent;
import ru.torteza.intent.ExitIntent;
import ru.torteza.intent.Intent;
import ru.torteza.io.utils.BU;
import ru.torteza.module.ModuleHelper;
import ru.torteza.module.PackUtility;
import ru.torteza.module.card.CardConfirmHelper;
import ru.torteza.module.card.CardModuleStore;
import ru.torteza.module.card.ExitRevertDialogListener;
import ru.torteza.module.card.UniversalGuiListener;
import ru.torteza.module.input.Environment;
import ru.torteza.module.input.InitModuleHelper;
import ru.torteza.operation.CashlessData;
import ru.torteza.reference.service.Service;
import ru.torteza.reference.service.ServiceLimit;
import ru.torteza.service.comission.Commission;
import ru.torteza.service.comission.CommissionStep;
import ru.torteza.service.comission.SumResult;
import ru.torteza.srv.api.event.Event;
import ru.torteza.srv.api.event.EventType;

/**
 * Модуль оплаты банковской картой
 */
public class CardPaymentModule extends BasePaymentModule {

    /**
     * Id of the numeric field on the sum entry screen, and the key of its value in the data map.
     */
    private static final String SUM_KEY = "sum";
    private static final Logger log = Logger.getLogger("pay");
    /**
     * A single wait screen, shown while the card session opens and while the bank operation runs.
     * Each path clears it with showWait(null) before it shows a dialog.
     */
    private final WaitScreen waitScreen = ComponentFactory.getInstance().createWaitScreen("");
    /**
     * Card-module session for this payment. It is null when opening failed or a reversal is
     * pending, and either case aborts the payment in _startPayment.
     */
    private  CardModule cm;
    /**
     * Amount charged to the card: the operation sum plus commission, computed by
     * CommissionCalculator.
     */
    private Sum sumIncome;
    /**
     * Operation sum sent on to the provider. sumIncome minus sumOutcome is the commission passed
     * to FinanceOperation and SumResult.
     */
    private Sum sumOutcome;
    /**
     * Values of the sum entry screen. They are kept so that returning to that screen shows the
     * last entered or recommended amount.
     */
    private Map<String, Object> data;
    private LocalGuiListener guiListener;
    /**
     * True while a purchase is running in the card module. It is volatile because the purchase
     * listener callbacks clear it, while cancelSession reads it to decide whether to call
     * cancelOperation.
     */
    private volatile boolean invokeOperation;
    private CommonSumScreen sumScreen;
    /**
     * Set when an existing card session is reused. showConfirmScreen then skips the card
     * confirmation and starts the bank operation directly.
     */
    private boolean skipConfirm;
    /**
     * Financial operation built by purchace. It is kept so that a retry after a wrong PIN sends
     * the same operation again.
     */
    private FinanceOperation fo;

    public CardPaymentModule(ApplicationContext context) {
        super(context);
    }

    @Override
    protected void _startPayment(Environment environment, CommonSumScreen sumScreen, KeeperObserver externalObserver) {
        final Pack pack = Session.getInstance().getPack();
        Session.getInstance().setCorrectPack(pack);
        this.environment = environment;
        this.sumScreen = sumScreen;
        // A new listener is made for each payment. It carries the intent that runs when this
        // payment's card session closes.
        guiListener = new LocalGuiListener(context, environment, log);
        skipConfirm = false;
        // Показываем экран ожидания.
        waitScreen.setText(B.get("Dialog.wait", environment.getLocale()));
        context.showWait(waitScreen);
        try {
            // Reuses the store's current session when there is one, sending its user events to
            // this module's listener. Otherwise it opens a new session with that listener.
            CardModuleStore cmStore = CardModuleStore.getInstance();
            cmStore.setReference(environment.getPoint());
            cm = cmStore.getCurrentSession();
            if (cm != null) {
                cmStore.setUserEventInterfaceListener(guiListener);
                skipConfirm = true;
            } else {
                cm = cmStore.openSession(guiListener);
            }

            // A pending reversal blocks the payment. cm is nulled, the problem is reported, and
            // the session is closed without keeping a reversal, so the stored exit intent runs
            // when it closes.
            if (cmStore.isNeedReverse()) {
                cm = null;
                ProblemNotifier.notifyProblem(pack.getService().getId() + "->Need revers");
                guiListener.setIntent(new ExitIntent(context));
                cancelSession(false);
                return;
            }
        } catch (Exception e) {
            log.error(e, e);
            cm = null;
        } finally {
            // Runs on every path, including the early return, so the wait screen never stays up.
            context.showWait(null);
        }


        Sum opr = pack.getOperationSum();
        log.info("Sum purchase: " + opr);
        // Aborts on a missing session or a negative operation sum. If the store has no open
        // session either, exit is processed at once, because there is nothing to close; otherwise
        // cancel closes the session and the stored exit intent runs on close.
        if (cm == null || (opr != null && opr.getBasicSum() < 0)) {
            ProblemNotifier.notifyProblem(pack.getService().getId() + "->TransactionSumError: " + opr);
            guiListener.setIntent(new ExitIntent(context));
            if (cm == null && CardModuleStore.getInstance().getCurrentSession() == null)
                new ExitIntent(context).process();
            else
                cancel((Intent) null);
            return;
        }

        // packSums is non-null only for packs with several sums. oprSums, the whole-pack total, is
        // computed only when commission is not divided per group payment.
        List<Sum> packSums = PackUtility.getPackSums(pack); // Все суммы пакета (может их несколько)
        Sum oprSums = null;
        if (packSums != null && !pack.getService().isGroupPaymentDividedCommission()) {
            oprSums = PackUtility.getOperationSum(pack); // Вся сумма пакета
        }

        // The entry screen opens only when there is neither a pack operation sum nor a whole-pack
        // total. Example: opr is null and packSums is non-null, but commission is divided; then
        // oprSums stays null and the numeric screen is shown.
        if ((opr == null || opr.isEmpty()) && (packSums == null || oprSums == null)) {
            log.info("Purchase sum is not set, open numeric screen");
            data = new HashMap<String, Object>();
            // Получаем рекомендованную сумму
            Sum recommendedSum = Session.getInstance().getPack().getRecommendedSum(); // рекомендованная сумма
            log.info("Recommended sum: " + recommendedSum);
            if (recommendedSum != null) {
                // Pre-fills the field with getBasicSum()/100 using integer division, so a basic
                // sum of 12345 shows as "123".
                data.put(SUM_KEY, new InputElement(SUM_KEY, SUM_KEY, Integer.toString(recommendedSum.getBasicSum() / 100)));
            }
            // Открываем числовой экран
            showSumScreen();
        } else {
            // Uses the per-operation sum when there are no pack sums or commission is divided per
            // group. Otherwise it uses the whole-pack total.
            if (packSums == null || pack.getService().isGroupPaymentDividedCommission()) {
                log.info("Set operation sum: " + opr);
                showSumConfirmScreen(opr);
            } else {
                log.info("Set operation sum: " + oprSums);
                showSumConfirmScreen(oprSums);
            }
        }
    }

    /**
     * Outside the input module, this closes the card session and keeps the reversal; the intent
     * argument is not used, and the intent already stored in guiListener runs on close. From the
     * input module, it processes the given intent, or an exit if that is null.
     */
    @Override
    public void cancel(Intent intent) {
        if (!CardModuleStore.getInstance().isOpenFromInputModule())
            cancelSession(true);
        else {
            Intent exitIntent = intent;
            if (intent == null)
                exitIntent = new ExitIntent(context);
            exitIntent.process();
        }
    }

    /**
     * Cancels a running purchase first, then closes the session, passing reversSave to
     * closeSessionSafe. Nothing happens when the store has no current session. Any exception here
     * is caught, so callers never see it.
     */
    private void cancelSession(boolean reversSave) {
        try {
            CardModuleStore cmStore = CardModuleStore.getInstance();
            if (cmStore.getCurrentSession() != null) {
                try {
                    if (invokeOperation)
                        cm.cancelOperation();
                } catch (IllegalStateException e) {
                }
                cmStore.closeSessionSafe(reversSave);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Builds the numeric entry screen from createSumScreenDescription and the values in data. It
     * routes the external keyboard to that screen and lets LocalSumScreenListener handle its
     * actions. An InitException cancels the payment.
     */
    private void showSumScreen() {
        try {
            // Получаем общий экран с цифровой клавиатурой
            CommonScreen cs = CommonScreenStore.getScreen("digital");
            ExtKeyboard.getInstance().getFocus(new ExtKeyboardAdapter(cs.getKeyboardListener()));
            // Создаем слушатель событий экрана.
            cs.setListener(new LocalSumScreenListener());
            // Создаем данные экрана.
            Pack pack = Session.getInstance().getPack();

            // Инициализация обертки экрана текущей дескрипторной моделью и данными.
            cs.init(createSumScreenDescription(environment.getLocale(), pack.getService()), InitModuleHelper.buildScreenInit(environment, data));
            // Показ экрана
            context.showScreen(new ContentScreenAdapterKbr((cs)));
        } catch (InitException ex) {
            cancel((Intent) null);
            log.info(ex, ex);
        }
    }

    private void showSumConfirmScreen(Sum opr) {
        // This screen is shown only when Module.payment.card.show-sum-confirm is true; otherwise
        // the flow goes straight to showConfirmScreen.
        if (AppDefaults.getInstance().getBooleanProperty("Module.payment.card.show-sum-confirm", false)) {
            try {
                final Pack pack = Session.getInstance().getPack();
                SumScreenDescription sd = createSumConfirmScreenDescription(environment.getLocale());
                // Получаем общий экран с цифровой клавиатурой
                CommonScreen cs = CommonScreenStore.getSumScreen(sd, environment.getMenuItem(), "cards-sum-confirm", true);
                ExtKeyboard.getInstance().getFocus(new ExtKeyboardAdapter(cs.getKeyboardListener()));
                // Создаем данные экрана
                HashMap<String, Object> d = new HashMap<String, Object>(pack.getPayments().get(0).getData());

                List<Sum> packSums = PackUtility.getPackSums(pack); // Все суммы пакета (может их несколько)

                // The card is not read yet, so the displayed amount is computed with the
                // "BANKCARD" source. purchace recomputes it later with the source that matches the
                // card actually read.
                if (pack.getService().isGroupPaymentDividedCommission() && packSums != null) {
                    sumIncome = CommissionCalculator.calculate(packSums, pack.getCommission(), pack.getService().getCommission(), pack.getService().getMinComm(), environment.getDateOfStartPayment(), "BANKCARD", environment.getMenuItem().isIgnoreMinMaxCommission(), pack.getProviderFee());
                } else {
                    sumIncome = CommissionCalculator.calculate(opr, 1.0, pack.getCommission(), pack.getService().getMinComm(), pack.getService().getCommission(), environment.getDateOfStartPayment(), "BANKCARD", environment.getMenuItem().isIgnoreMinMaxCommission(), pack.getProviderFee()); // Сумма при оплате картой = общая сумма пакета
                }
                log.info("Sum income: " + sumIncome);
                // comm is income minus operation sum. Example: opr 100.00 and sumIncome 102.00
                // gives comm 2.00.
                Sum comm = sumIncome.sub(opr);

                Sum sumIncome1 = sumIncome;
                // When the BANKCARD and BANKCARD_OTHER steps differ in the pack or service
                // commission, the final commission depends on the card read later. The screen then
                // shows no commission, and an income equal to the operation sum. Example: BANKCARD
                // 1% against BANKCARD_OTHER 2% makes equalsCommStep false.
                if (!equalsCommStep(pack.getCommission()) || !equalsCommStep(pack.getService().getCommission())) {
                    log.info(">>> steps is not equals");
                    comm = null;
                    sumIncome1 = new Sum(opr);
                }
                log.info(">>> sumIncome1=" + sumIncome1);
                log.info(">>> opr=" + opr);
                log.info(">>> comm=" + comm);

                d.put("#income", sumIncome1);
                d.put("#outcome", opr);
                d.put("#comm", comm);
                cs.setListener(new LocalSumConfirmScreenListener(opr));
                // Инициализация обертки экрана текущей дескрипторной моделью и данными.
                cs.init(sd, InitModuleHelper.buildScreenInit(environment, d));
                // Показ экрана
                context.showScreen(new ContentScreenAdapterKbr(cs));
            } catch (InitException ex) {
                cancel((Intent) null);
                log.info(ex, ex);
            }
        } else
            showConfirmScreen(opr);
    }

    /**
     * Reads a property from the current pack's service. purchace uses it for "mcc", "merchant-id"
     * and "vendor".
     */
    private String getProperty(String key) {
        return Session.getInstance().getPack().getService().getProperties().get(key);
    }

    /**
     * Reads the card asynchronously, then checks the service's payment sources. An IIN card needs
     * "BANKCARD", any other card needs "BANKCARD_OTHER", and a null source list allows both. A
     * read error or a card kind that is not allowed goes to toError.
     */
    private void beginBankOperation(final Sum sum) {

        cm.getCardData(new CardModuleCardDataListener() {
            public void onError(CardModuleError cme, String message) {
                toError();
            }

            public void onCardData(CardData cd) {
                final Service service = Session.getInstance().getPack().getService();
                List<String> paymentSources = service.getPaymentSources();
                log.info("Payment sources: " + service.getPaymentSources());
                log.info("Is IIN card: " + cd.isIinCard());
                // Example: a non-IIN card with sources ["BANKCARD"] fails both tests, so toError
                // runs.
                if ((!cd.isIinCard() && (paymentSources == null || paymentSources.contains("BANKCARD_OTHER")))
                        || ((cd.isIinCard() && (paymentSources == null || paymentSources.contains("BANKCARD"))))) {
                    purchace(sum, cd);
                } else {
                    toError();
                }
            }
        });
    }

    /**
     * Recomputes sumIncome with the payment source that matches the card kind, sets sumOutcome,
     * builds the FinanceOperation and starts the purchase. The result arrives later in
     * LocalPurchaseListener.
     */
    private void purchace(Sum opr, CardData cd) {
        final Pack pack = Session.getInstance().getPack();
        pack.setFixedSum(true);
        List<Sum> packSums = PackUtility.getPackSums(pack); // Все суммы пакета (может их несколько)
        if (pack.getService().isGroupPaymentDividedCommission() && packSums != null) {
            sumIncome = CommissionCalculator.calculate(packSums, pack.getCommission(), pack.getService().getCommission(), pack.getService().getMinComm(), environment.getDateOfStartPayment(), cd.isIinCard() ? "BANKCARD" : "BANKCARD_OTHER", environment.getMenuItem().isIgnoreMinMaxCommission(), pack.getProviderFee());
        } else {
            // When no sum was passed in, the pack's whole operation sum is used.
            if (opr == null)
                opr = PackUtility.getOperationSum(pack); // опер. сумма пакета
            sumIncome = CommissionCalculator.calculate(opr, 1.0, pack.getCommission(), pack.getService().getMinComm(), pack.getService().getCommission(), environment.getDateOfStartPayment(), cd.isIinCard() ? "BANKCARD" : "BANKCARD_OTHER", environment.getMenuItem().isIgnoreMinMaxCommission(), pack.getProviderFee()); // Сумма при оплате картой = общая сумма пакета
        }
        log.info("Start card operation, sum outcome=" + opr);
        sumOutcome = opr;
        log.info("Sum income: " + sumIncome);
        // Создаем финансовую операцию
        fo = new FinanceOperation(StoreHelper.convertDep(PackUtility.getData(Session.getInstance().getPack())),
                sumIncome.getBasicSum(), sumIncome.sub(sumOutcome).getBasicSum(), null, getProperty("mcc"), getProperty("merchant-id") == null ? getProperty("vendor") : getProperty("merchant-id"));
        // Set before the purchase starts, so a cancel during the purchase calls cancelOperation.
        invokeOperation = true;
        // When card.payment.fake is true, no purchase is sent; the card is read again instead. A
        // user cancel shows the cancel dialog, and any other error or a successful card read ends
        // in toError.
        if (AppDefaults.getInstance().getBooleanProperty("card.payment.fake", false)) {
            cm.getCardData(new CardModuleCardDataListener() {

                public void onError(CardModuleError cme, String message) {
                    if (cme == CardModuleError.ERROR_USER_CANCEL) {
                        log.info("Operation canceled by user, show dialog");
                        context.showWait(null);
                        DialogScreen dialog = ComponentFactory.getInstance().createDialog(
                                DialogType.Error,
                                B.get("Provider.card.error1", environment.getLocale()),
                                20,
                                DC.cases(8),
                                UserCase.Ok);
                        dialog.addListener(new ExitRevertDialogListener(context));
                        context.showDialog(dialog);
                    } else
                        toError();
                }

                public void onCardData(CardData cd) {
                    toError();
                }

            });
        } else {
            cm.purchase(fo, new LocalPurchaseListener());
        }
        log.info("Done");
    }

    /**
     * Shows the card-failure dialog. When the service's payment schema flags have bit 0x1 set and
     * the state warning mask has bit 0x20 clear, a question dialog with ToCashDialogListener is
     * shown. Otherwise an error dialog with ExitRevertDialogListener is shown.
     */
    private void toError() {
        context.showWait(null);
        Service service = Session.getInstance().getPack().getService();

        DialogScreen dialog;
        final boolean cashinError = (StateFacade.getState().getWarningMask() & 0x20) > 0;
        if ((service.getPaymentSchemaFlags() & 0x1) > 0 && !cashinError) {
            dialog = ComponentFactory.getInstance().
                    createDialog(DialogType.Question,
                            B.get("Provider.card.error2.tocash", environment.getLocale()),
                            20,
                            DC.cases(24),
                            UserCase.Cancel);
            dialog.addListener(new ToCashDialogListener(context));
        } else {
            dialog = ComponentFactory.getInstance().
                    createDialog(DialogType.Error,
                            B.get("Provider.card.error2", environment.getLocale()),
                            20,
                            DC.cases(8),
                            UserCase.Ok);
            dialog.addListener(new ExitRevertDialogListener(context));
        }

        context.showDialog(dialog);
    }

    private void showConfirmScreen(Sum opr) {
        final Pack pack = Session.getInstance().getPack();

        // Only a pack with a keeper can skip the card charge. Without one, the flow always goes on
        // to the card confirmation or the bank operation.
        if (pack.getKeeper() != null) {

            log.info("Current keeper: " + pack.getKeeper() + " sum-oper: " + opr + ".");

            List<Sum> packSums = PackUtility.getPackSums(pack); // Все суммы пакета (может их несколько)

            // The comparison uses the "BANKCARD" source rate, because the card has not been read.
            if (pack.getService().isGroupPaymentDividedCommission() && packSums != null) {
                sumIncome = CommissionCalculator.calculate(packSums, pack.getCommission(), pack.getService().getCommission(), pack.getService().getMinComm(), environment.getDateOfStartPayment(), "BANKCARD", environment.getMenuItem().isIgnoreMinMaxCommission(), pack.getProviderFee());
            } else {
                sumIncome = CommissionCalculator.calculate(opr, 1.0, pack.getCommission(), pack.getService().getMinComm(), pack.getService().getCommission(), environment.getDateOfStartPayment(), "BANKCARD", environment.getMenuItem().isIgnoreMinMaxCommission(), pack.getProviderFee());
            }

            log.info("Sum income: " + sumIncome);

            // Cash already in the keeper covers the full card-charged amount, so no card
            // transaction is needed. The pack goes straight to processing once the card session is
            // closed with a reversal kept. sumOutcome is set to the operation sum on this path.
            if (pack.getKeeper().getSum().compareTo(sumIncome) >= 0) {
                sumOutcome = opr;
                log.info("Sum income: " + sumIncome + ".No need card trans.");
                Keeper keeper = pack.getKeeper();
                Payment p = pack.getPayments().get(0);
                p.setSumOut(sumOutcome);
                // The change left over is the keeper sum minus sumIncome. Example: keeper 600, opr
                // 500 and sumIncome 510 give a commission of 10 and change of 90.
                pack.setSumResult(new SumResult(keeper.getCashSum(), keeper.getCashlessSum(), sumOutcome, sumOutcome, sumIncome.sub(sumOutcome), keeper.getSum().sub(sumIncome), pack.getProviderFee(), null));
                pack.setKeeper(keeper);
                // Processing is stored as the pending intent, so it runs from _onClosed only after
                // closeSessionSafe(true) below closes the session.
                Intent i = new Intent() {
                    @Override
                    public void process() {
                        environment.getProcessingModule().process(environment);
                    }

                    @Override
                    public int getType() {
                        return 1;
                    }
                };
                guiListener.setIntent(i);
                CardModuleStore.getInstance().closeSessionSafe(true);
                return;
            }
        }

        // A reused session skips the card confirmation screen.
        if (skipConfirm) {
            context.showWait(waitScreen);
            beginBankOperation(opr);

        } else {
            CardConfirmHelper.showConfirm(environment, context, new LocalConfirmScreenListener(opr), log);
        }
    }

    /**
     * Stores card details for a failed purchase: the cashless flag, PAN, hex SHA-1 of the PAN
     * hash, currency and terminal. The terminal falls back to the point id when the card module
     * reports an empty terminal.
     */
    protected void fillCardInfo(Map<String, Object> data, CardInfo ci, Locale locale) {
        InputElement cashless = new InputElement("is-cashless",
                B.get("Module.card.cashless", locale, "Безналичная оплата "),
                "true");

        InputElement pan = new InputElement("account-client", B.get("Module.card.pan", locale, "PAN"), ci.getPan());
        InputElement hash = new InputElement("hash-pan", B.get("Module.card.hash", locale, "hash-pan"), BU.toHexString(ci.getPanHash().getSha1()));
        InputElement curr = new InputElement("curr", "", "810");
        String terminalId = ci.getTerminal().isEmpty() ? String.valueOf(environment.getPoint().getId()) : ci.getTerminal();
        InputElement terminal = new InputElement("terminal", B.get("Module.card.cardinfo.terminal", locale), terminalId);

        data.put("is-cashless", cashless);
        data.put("account-client", pan);
        data.put("hash-pan", hash);
        data.put("terminal", terminal);
        data.put("curr", curr);
    }

    /**
     * Stores purchase result details in one payment's data. The auth code and RRN are added only
     * when non-null. Every additional-data entry is then added under its own key, after the fixed
     * fields, so a key such as "terminal" replaces the value set before.
     */
    protected void fillCardInfo(Map<String, Object> data, OperationResult t, CardInfo ci, Locale locale) {
        log.info("OperationPurchaseResult: " + t);
        if (t.getAuthIdentResponse() != null)
            data.put("auth", new InputElement("auth", B.get("Module.card.cardinfo.auth", locale), t.getAuthIdentResponse()));
        if (t.getRrn() != null)
            data.put("rrn", new InputElement("rrn", B.get("Module.card.cardinfo.rrn", locale), t.getRrn()));
        t.getCurrency();
        InputElement curr = new InputElement("curr", "", "810");
        InputElement merchant = new InputElement("merchant",
                B.get("Module.card.cardinfo.merchant", locale),
                t.getMerchant());
        InputElement stan = new InputElement("stan", B.get("Module.card.cardinfo.stan", locale), t.getStan());
        InputElement terminal = new InputElement("terminal", B.get("Module.card.cardinfo.terminal", locale), t.getTerminal());
        InputElement cashless = new InputElement("is-cashless",
                B.get("Module.card.cashless", locale, "Безналичная оплата "),
                "true");
        InputElement pan = new InputElement("account-client",
                B.get("Module.card.pan", locale, "PAN"),
                ci.getPan());
        InputElement hash = new InputElement("hash-pan",
                B.get("Module.card.hash", locale, "hash-pan"),
                BU.toHexString(ci.getPanHash().getSha1()));

        data.put("curr", curr);
        data.put("merchant", merchant);
        data.put("stan", stan);
        data.put("terminal", terminal);
        data.put("is-cashless", cashless);
        data.put("account-client", pan);
        data.put("hash-pan", hash);

        if (t.getAdditionalData() != null)
            for (String key : t.getAdditionalData().keySet()) {
                InputElement ie = new InputElement(key, key, t.getAdditionalData().get(key));
                data.put(key, ie);
            }
        if (t.getAdditionalData() != null) {
            // CardCommission is also stored under "cardCommission", with a localized label,
            // besides the raw copy added by the loop above.
            String commission = t.getAdditionalData().get("CardCommission");
            if (commission != null) {
                InputElement comm = new InputElement("CardCommission",
                        B.get("Module.card.commission", locale, "Cписано за обслуживание по карте: "),
                        commission);
                data.put("cardCommission", comm);
            }
        }
    }

    /**
     * Receives the outcome of cm.purchase. It is created in purchace, and again for each retry
     * after a wrong PIN.
     */
    private class LocalPurchaseListener implements CardModuleResultListener<OperationPurchaseResult> {

        /**
         * Модулю карт не удалось выполнить операцию покупки.
         *
         * @param cme  код ошибки
         * @param msg дополнительное описание ошибки
         * @param cardInfo
         */
        @Override
        public void onError(CardModuleError cme, String msg, CardInfo cardInfo) {
            // Cleared first, so a later cancelSession does not try to cancel a finished operation.
            invokeOperation = false;
            log.info(">>>onError " + cme + ", " + msg + " CardInfo: " + cardInfo);

            // When the card module returns card info, the failed attempt is still recorded. The
            // first payment gets sumOutcome and the card fields, and the pack gets CashlessData
            // with the PAN, the holder name or "-", and the point id.
            if(cardInfo != null) {
                // Сохранение cash-less данных при ошибке перевода
                final Pack pack = Session.getInstance().getPack();
                final Payment p = pack.getPayments().get(0);
                p.setSumOut(sumOutcome);
                fillCardInfo(p.getData(), cardInfo, environment.getLocale());
                CashlessData cashlessData = new CashlessData(cardInfo.getPan(),
                        cardInfo.getCardholderName() == null ? "-" : cardInfo.getCardholderName(),
                        Integer.toString(environment.getPoint().getId()),
                        "",
                        "",
                        "",
                        "",
                        "");
                // NoSuchMethodError is caught so that a CardInfo without getRawCheque at runtime
                // only leaves the raw cheque unset.
                try {
                    cashlessData.setRawCheque(cardInfo.getRawCheque());
                } catch (NoSuchMethodError ex) {
                    log.info("There is no bankcard raw cheque.");
                }
                pack.setCashlessData(cashlessData);
            }

            UserAction.getInstance().update();

            // Every failure sends a Warning event to the server, with msg as the initiator.
            context.getServerConnector().sendEvent(new Event(EventType.Warning, "CardPaymentError" + "(initiator=" + msg + ")"));
            DialogScreen dialog;
            // если ПИН неверный, вернуться к вводу ПИН
            if (cme == CardModuleError.ERROR_WRONG_PIN) {
                log.info("Wrong pin, show dialog");
                context.showWait(null);
                dialog = ComponentFactory.getInstance().createDialog(
                        DialogType.Error,
                        B.get("Provider.card.pin-wrong", environment.getLocale()),
                        20,
                        DC.cases(8),
                        UserCase.Ok);
                dialog.addListener(new DialogListener() {

                    public void dialogClosed(UserCase userCase) {
                        log.info("Wrong pin dialog closed. Start card operation");
                        invokeOperation = true;
                        cm.purchase(fo, new LocalPurchaseListener());
                        log.info("Done");
                    }
                });
                context.showDialog(dialog);
                return;
            }
            // A user cancel shows the cancel dialog, whose ExitRevertDialogListener handles
            // leaving the payment.
            if (cme == CardModuleError.ERROR_USER_CANCEL) {
                log.info("Operation canceled by user, show dialog");
                context.showWait(null);
                dialog = ComponentFactory.getInstance().createDialog(
                        DialogType.Error,
                        B.get("Provider.card.error1", environment.getLocale()),
                        20,
                        DC.cases(8),
                        UserCase.Ok);

                dialog.addListener(new ExitRevertDialogListener(context));
                context.showDialog(dialog);
                return;
            }
            context.showWait(null);
            final boolean cashinError = (StateFacade.getState().getWarningMask() & 0x20) > 0;
            final Service service = Session.getInstance().getPack().getService();
            // Other errors follow the same cash-offer rule as toError. A non-empty msg is used as
            // a localization key, falling back to msg itself, and is formatted into the error
            // text.
            if ((service.getPaymentSchemaFlags() & 0x1) > 0 && !cashinError) {  //Касса
                if (msg != null && !msg.isEmpty()) {
                    dialog = ComponentFactory.getInstance().createDialog(
                            DialogType.Question,
                            MessageFormat.format(B.get("Provider.card.error3.tocash", environment.getLocale()), B.get(msg, environment.getLocale(), msg)),
                            20,
                            DC.cases(24),
                            UserCase.Cancel);
                    dialog.addListener(new ToCashDialogListener(context));

                } else {
                    dialog = ComponentFactory.getInstance().createDialog(
                            DialogType.Question,
                            B.get("Provider.card.error2.tocash", environment.getLocale()),
                            20,
                            DC.cases(24),
                            UserCase.Cancel);
                    dialog.addListener(new ToCashDialogListener(context));
                }
            } else {
                if (msg != null && !msg.isEmpty()) {
                    dialog = ComponentFactory.getInstance().createDialog(
                            DialogType.Error,
                            MessageFormat.format(B.get("Provider.card.error3", environment.getLocale()), B.get(msg, environment.getLocale(), msg)),
                            20,
                            DC.cases(8),
                            UserCase.Ok);
                    dialog.addListener(new ExitRevertDialogListener(context));
                } else {
                    dialog = ComponentFactory.getInstance().createDialog(
                            DialogType.Error,
                            B.get("Provider.card.error2", environment.getLocale()),
                            20,
                            DC.cases(8),
                            UserCase.Ok);
                    dialog.addListener(new ExitRevertDialogListener(context));
                }
            }
            context.showDialog(dialog);

        }

        /**
         * Модуль карт успешно сделал покупку.
         */
        @Override
        public void onResult(OperationPurchaseResult t, CardInfo ci) {
            // Called when the purchase succeeded. It records the charge, fills the pack and
            // payment data, then hands the pack to the processing module.
            invokeOperation = false;
            UserAction.getInstance().update();
            log.info(">>>onSuccess");
            context.showWait(null);
            Keeper keeper = new Keeper();
            final Pack pack = Session.getInstance().getPack();
            if (pack.getKeeper() != null)
                keeper = pack.getKeeper();
            // sumIncome goes into the pack's keeper, or a new one if the pack has none, and into
            // the current Z-report cashless total.
            keeper.addPayback(sumIncome, false);
            ServiceZReportStorage.getInstance().getCurrentSnapshot().addZCashlessSum(sumIncome);
            // Commission is sumIncome minus sumOutcome, and the remainder is the keeper sum minus
            // sumIncome.
            SumResult sr = new SumResult(keeper.getCashSum(), keeper.getCashlessSum(), sumOutcome, sumOutcome, sumIncome.sub(sumOutcome), keeper.getSum().sub(sumIncome), pack.getProviderFee(), null);

            pack.setSumResult(sr);
            // A multi-payment pack has the SumResult distributed across its payments, and every
            // payment gets the same card data. A single payment gets sumOutcome directly.
            if (pack.getPayments().size() > 1) {
                log.info("Processing multi operation pack (card)");
                PackUtility.distributeSum(pack, sr);
                for (Payment p : pack.getPayments())
                    fillCardInfo(p.getData(), t, ci, environment.getLocale());
            } else {
                log.info("Processing single operation pack (card)");
                Payment p = pack.getPayments().get(0);
                p.setSumOut(sumOutcome);
                fillCardInfo(p.getData(), t, ci, environment.getLocale());
            }

            pack.setKeeper(keeper);
            // The payment tool is 2 for an IIN card and 3 for any other card.
            pack.setPaymentTool(ci.isIinCard() ? 2 : 3);
            CashlessData cashlessData = new CashlessData(ci.getPan(),
                    ci.getCardholderName() == null ? "-" : ci.getCardholderName(),
                    Integer.toString(environment.getPoint().getId()),
                    "",
                    "",
                    "",
                    t.getRrn(),
                    t.getAuthIdentResponse());
            try {
                cashlessData.setRawCheque(ci.getRawCheque());
            } catch (NoSuchMethodError ex) {
                log.info("There is no bankcard raw cheque.");
            }
            pack.setCashlessData(cashlessData);
            // When ModuleHelper.isCardRevert() is true, processing is submitted to the task
            // executor at once and the session is left open. Otherwise processing is stored as the
            // intent and runs when closeSessionSafe(true) closes the session.
            if (ModuleHelper.isCardRevert()) {
                context.getTaskExecutor().submit(new Callable() {
                    @Override
                    public Object call() throws Exception {
                        environment.getProcessingModule().process(environment);
                        return null;
                    }
                });
            } else {
                Intent i = new Intent() {
                    @Override
                    public void process() {
                        environment.getProcessingModule().process(environment);
                    }

                    @Override
                    public int getType() {
                        return 1;
                    }
                };
                guiListener.setIntent(i);

                CardModuleStore.getInstance().closeSessionSafe(true);
            }
        }

        /**
         * Плученные данные по карте.
         */
        @Override
        public void onCardData(CardData cd) {
        }
    }

    /**
     * Builds the sum entry screen, bounded to the service's range. min and max start at 1.0 and
     * take the service's max and min sums when they are set. Any limit with payment schema 2
     * overrides both, and the last matching limit wins. Example: a service range of 10..15000 with
     * a schema-2 limit of 50..5000 gives a range of 50..5000.
     */
    private ScreenDescription createSumScreenDescription(Locale locale, Service s) {
        ScreenDescription sd = new ScreenDescription("digital");
        sd.setTitle(B.get("Module.payment.card.set-sum.title", locale));
        sd.setDecor(AppDefaults.getInstance().getProperty("Module.payment.card.sum-set.screen.decor", "commission"));
        sd.setButtons(null);
        // ИД поля ввода суммы.
        NumericField nf = new NumericField();
        nf.setId(SUM_KEY);
        // Максимальное кол-во введенных знаков.
        nf.setUnitCount(5);
        // Максимальное кол-во знаков после запятой.
        nf.setDecimalCount(2);
        // Числовая клавиатура
        nf.setKeyboard(new Keyboard(KeyboardType.Digital, Character.valueOf('.')));
        // Флаги поля ввода
        nf.setFlags(2);
        double min = 1.0;
        double max = 1.0;
        if (s != null) {
            if (s.getMaxSum() != null)
                max = s.getMaxSum().getSum();
            if (s.getMinSum() != null)
                min = s.getMinSum().getSum();
            if (s.getLimits() != null)
                for (ServiceLimit ls : s.getLimits())
                    if (ls.getPaymentSchema() == 2) {
                        max = ls.getMaxSum().getSum();
                        min = ls.getMinSum().getSum();
                    }
        }

        // The validator accepts only values in the single range [min, max], converted to float.
        nf.setValidator(new NumericRangeValidator(Arrays.asList(new Range((float) min, (float) max))));

        // Сообщение над полем ввода

        nf.setTitle(B.get("Module.payment.card.set-sum.message", locale));

        // Подсказка
        nf.setHelp(MessageFormat.format(B.get("Module.payment.card.set-sum.help", locale), min, max));
        // Поля на странице
        sd.setSequence(new FieldSequence(Arrays.<IdentityField>asList(nf)));
        return sd;
    }

    /**
     * Description for the sum confirmation screen, without buttons. The values come from
     * showSumConfirmScreen.
     */
    private SumScreenDescription createSumConfirmScreenDescription(Locale locale) {
        SumScreenDescription sd = new SumScreenDescription();
        sd.setType("cards-sum-confirm");
        sd.setTitle(B.get("Module.payment.card.confirm-sum.title", locale));
        sd.setDecor(AppDefaults.getInstance().getProperty("Module.payment.card.confirm-sum.screen.decor", "commission"));
        sd.setButtons(null);
        return sd;
    }

    /**
     * Handles the sum entry screen. Exit and Prev store their intent only when the session was not
     * opened from the input module. In that case cancel closes the session and the intent runs on
     * close; otherwise cancel processes the intent itself.
     */
    private class LocalSumScreenListener extends ScreenAdapter {

        @Override
        public void onAction(String action, Map<String, Object> data, Runnable cancelListener) {
            log.info("Action on sum input screen: " + action);
            if (ActionType.isExit(action)) {
                ExitIntent exitIntent = new ExitIntent(context);
                guiListener.setIntent(exitIntent);
                cancel(exitIntent);
            } else if (ActionType.isNext(action)) {
                CardPaymentModule.this.data = data;
                // The entered text is parsed as a double. Example: "150.5" becomes new Sum(150.5),
                // which then goes to the sum confirmation step.
                showSumConfirmScreen(new Sum(Double.parseDouble(((InputElement) data.get(SUM_KEY)).getValue())));
            } else if (ActionType.isPrev(action)) {
                BackIntent backIntent = new BackIntent(environment.getInputModule());
                if (!CardModuleStore.getInstance().isOpenFromInputModule())
                    guiListener.setIntent(backIntent);
                cancel(backIntent);
            }
        }
    }

    /**
     * Handles the sum confirmation screen for a fixed sum. Prev returns to the entry screen only
     * when the pack has no operation sum, that is, when the amount was entered here.
     */
    private class LocalSumConfirmScreenListener extends ScreenAdapter {

        private final Sum sum;

        public LocalSumConfirmScreenListener(Sum sum) {
            this.sum = sum;
        }


        @Override
        public void onAction(String action, Map<String, Object> data, Runnable cancelListener) {
            log.info("Action on sum input screen: " + action);
            if (ActionType.isExit(action)) {
                // No new intent is stored, so on close the intent already held by guiListener
                // runs, or an exit if none.
                cancel((Intent) null);
            } else if (ActionType.isNext(action)) {
                showConfirmScreen(sum);
            } else if (ActionType.isPrev(action)) {
                final Sum os = Session.getInstance().getPack().getOperationSum();
                if (os == null || os.isEmpty()) {
                    showSumScreen();
                } else {
                    BackIntent backIntent = new BackIntent(environment.getInputModule());
                    if (!CardModuleStore.getInstance().isOpenFromInputModule())
                        guiListener.setIntent(backIntent);
                    cancel(backIntent);
                }
            }
        }
    }

    /**
     * Handles the card confirmation screen. Next shows the wait screen and reads the card. Prev
     * goes back to the sum confirmation or entry screen, depending on the same property as
     * showSumConfirmScreen, when the amount was entered here.
     */
    private class LocalConfirmScreenListener extends ScreenAdapter {

        private final Sum opr;

        public LocalConfirmScreenListener(Sum opr) {
            this.opr = opr;
        }

        @Override
        public void onAction(String action, Map<String, Object> data, Runnable cancelListener) {
            log.info("Action on confirm input screen: " + action);

            if (ActionType.isExit(action)) {
                guiListener.setIntent(new ExitIntent(context));
                cancel((Intent) null);
            } else if (ActionType.isNext(action)) {
                context.showWait(waitScreen);
                beginBankOperation(opr);
            } else if (ActionType.isPrev(action)) {
                final Sum os = Session.getInstance().getPack().getOperationSum();
                if (os == null || os.isEmpty()) {
                    if (AppDefaults.getInstance().getBooleanProperty("Module.payment.card.show-sum-confirm", false)) {
                        showSumConfirmScreen(opr);
                    } else {
                        showSumScreen();
                    }
                } else {
                    BackIntent backIntent = new BackIntent(environment.getInputModule());
                    if (!CardModuleStore.getInstance().isOpenFromInputModule())
                        guiListener.setIntent(backIntent);
                    cancel(backIntent);
                }
            }
        }
    }

    /**
     * Holds the intent that runs when the card module reports that its session closed.
     */
    private class LocalGuiListener extends UniversalGuiListener {
        private Intent intent;

        public LocalGuiListener(ApplicationContext context, Environment environment, Logger log) {
            super(context, environment, log);
        }

        public void setIntent(Intent intent) {
            this.intent = intent;
        }

        @Override
        synchronized public void _onClosed() {
            // Runs the stored intent, or an exit when none is set.
            Intent i = intent;
            if (i == null)
                i = new ExitIntent(CardPaymentModule.this.context);
            i.process();
            // Cleared after processing, so a later close without a new intent falls back to an
            // exit.
            intent = null;
        }
    }

    /**
     * Closes the card-error dialog that offers cash. Ok stores ToCashIntent, and in every case the
     * session is closed without keeping a reversal and then reverse() is called.
     */
    public class ToCashDialogListener implements DialogListener {
        private final ApplicationContext context;

        public ToCashDialogListener(ApplicationContext context) {
            this.context = context;
        }

        public void dialogClosed(UserCase userCase) {
            if (userCase == UserCase.Ok) {
                guiListener.setIntent(new ToCashIntent());
            }
            CardModuleStore.getInstance().closeSessionSafe(false);

            CardModuleStore.getInstance().reverse();
        }
    }

    /**
     * Restarts the payment as cash through the environment's payment module, using the sum screen
     * saved in _startPayment.
     */
    public class ToCashIntent implements Intent {

        @Override
        public void process() {
            environment.getPaymentModule().startPaymentByCash(environment, sumScreen);
        }

        /**
         * Возращяет тип интента.
         *
         * @return тип интента.
         */
        @Override
        public int getType() {
            return 1;
        }
    }

    /**
     * Returns true when the commission has no steps. Otherwise the BANKCARD and BANKCARD_OTHER
     * lists must have equal sizes, and each BANKCARD step must have a BANKCARD_OTHER step with the
     * same sum; every such step must also match its fixed and percent values. Steps from other
     * sources are ignored. Example: BANKCARD {100: 1%} against BANKCARD_OTHER {100: 2%} returns
     * false.
     */
    private boolean equalsCommStep(Commission commission) {
        if (commission != null && commission.getSteps() != null && !commission.getSteps().isEmpty()) {
            List<CommissionStep> bank = new ArrayList<CommissionStep>();
            List<CommissionStep> bankOther = new ArrayList<CommissionStep>();
            for (CommissionStep step : commission.getSteps()) {
                if ("BANKCARD".equals(step.getPaymentSource())) {
                    bank.add(step);
                } else if ("BANKCARD_OTHER".equals(step.getPaymentSource())) {
                    bankOther.add(step);
                }
            }
            if (bank.size() != bankOther.size()) {
                return false;
            }
            for (CommissionStep step : bank) {
                boolean findStep = false;
                for (CommissionStep stepOth : bankOther) {
                    if (step.getSum().equals(stepOth.getSum())) {
                        findStep = true;
                        if (!step.getFixedValue().equals(stepOth.getFixedValue())
                                || !(Double.compare(step.getPercentValue(), stepOth.getPercentValue()) == 0)) {
                            return false;
                        }
                    }
                }
                if (!findStep) {
                    return false;
                }
            }
        }
        return true;
    }

}

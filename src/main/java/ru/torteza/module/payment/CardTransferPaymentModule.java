/*
 * Completes a card-to-card transfer that the card layer has already carried out. _startPayment
 * takes the transfer result, the card info and the incoming and outgoing sums from the
 * environment's init data. It writes the fee, the card details and the masked recipient fields
 * into the first payment of the session pack, and records the income in the keeper and the Z
 * report. It then builds the SumResult and the cashless data and hands off to processing. With
 * card revert on, processing is submitted to the task executor at once. Otherwise it waits in an
 * intent that the GUI listener runs when the card session closes.
 */
package ru.torteza.module.payment;

import i18n.B;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import ru.torteza.app.context.ApplicationContext;
import ru.torteza.app.session.Pack;
import ru.torteza.app.session.Payment;
import ru.torteza.app.session.ServiceZReportStorage;
import ru.torteza.app.session.Session;
import ru.torteza.cards.v2.connector.model.Amount;
import ru.torteza.cards.v2.connector.model.Currency;
import ru.torteza.cards.v2.connector.model.OperationTransferResult;
import ru.torteza.cards.v2.module.CardInfo;
import ru.torteza.cash.Keeper;
import ru.torteza.cash.Sum;
import ru.torteza.cash.manager.observer.KeeperObserver;
import ru.torteza.gui.useraction.UserAction;
import ru.torteza.gui2.screen.CommonSumScreen;
import ru.torteza.hardware.utils.SumFormatter;
import ru.torteza.input.model.InputElement;
import ru.torteza.intent.ExitIntent;
import ru.torteza.intent.Intent;
import ru.torteza.module.ModuleHelper;
import ru.torteza.module.card.CardModuleStore;
import ru.torteza.module.card.UniversalGuiListener;
import ru.torteza.module.input.Environment;
import ru.torteza.operation.CashlessData;
import ru.torteza.service.comission.SumResult;

public class CardTransferPaymentModule extends CardPaymentModule {

    private static final Logger log = Logger.getLogger("pay");
    /**
     * Both are set from the init data on each start.
     */
    private Sum sumIncome;
    private Sum sumOutcome;
    private LocalGuiListener guiListener;

    public CardTransferPaymentModule(ApplicationContext context) {
        super(context);
    }

    @Override
    protected void _startPayment(final Environment environment, final CommonSumScreen sumScreen, final KeeperObserver externalObserver) {

        // A new listener is created on each start and registered with CardModuleStore, so this
        // payment's card-session events reach it.
        guiListener = new LocalGuiListener(context, environment, log);

        CardModuleStore cmStore = CardModuleStore.getInstance();
        cmStore.setUserEventInterfaceListener(guiListener);

        final Pack pack = Session.getInstance().getPack();
        Map<String, Object> initData = environment.getInitData();

        // remove takes these entries out of the init data, so a later start cannot reuse them.
        OperationTransferResult result = (OperationTransferResult) initData.remove("TRANSFER_RESUALT");
        CardInfo ci = (CardInfo) initData.remove("CARD_INFO");

        sumIncome = (Sum) initData.remove("SUM_INCOME");
        sumOutcome = (Sum) initData.remove("SUM_OUTCOME");

        // Uses the first payment in the pack, so the pack must already hold at least one payment.
        Payment p = pack.getPayments().get(0);
        Amount acquireFee = result.getAcquireFee();
        // A fee line is added only for a non-zero fee. B.get receives the currency's alpha code,
        // or an empty string when the currency is null.
        if (acquireFee != null && acquireFee.getValue() != 0L) {
            Currency currency = acquireFee.getCurrency();
            InputElement ieAcquireFee = new InputElement("acquireFee", B.get("Module.card.deposit.fee.title", environment.getLocale()),
                SumFormatter.format(acquireFee.getValue()) + " " + B.get("Module.card.currency.code." + currency, environment.getLocale(), currency == null ? "" : currency.getAlphaCode()));
            p.getData().put("acquireFee", ieAcquireFee);
        }

        UserAction.getInstance().update();
        context.showWait(null);

        // Reuses the pack's keeper if it has one; otherwise starts a new one.
        Keeper keeper = new Keeper();
        if (pack.getKeeper() != null) {
            keeper = pack.getKeeper();
        }
        // The incoming sum is added as a payback with the keeper's own protected flag. The same
        // sum goes into the cashless total of the current Z report snapshot.
        keeper.addPayback(sumIncome, keeper.isProtected());
        ServiceZReportStorage.getInstance().getCurrentSnapshot().addZCashlessSum(sumIncome);

        p.setSumOut(sumOutcome);
        fillCardInfo(p.getData(), result, ci, environment.getLocale());
        // id1 holds only the masked PAN. recipientPan keeps the full PAN with the masked value for
        // display, and is flagged as not printed and masked.
        InputElement id1 = new InputElement("id1", B.get("Module.card.recipient", environment.getLocale(), "id1"), securePan(result.getPanRecipient()));
        p.getData().put("id1", id1);
        InputElement recipientPan = new InputElement("recipientPan", B.get("Module.card.recipient", environment.getLocale(), "recipient-pan"), result.getPanRecipient(), securePan(result.getPanRecipient()), 0);
        recipientPan.addFlag(1);
        recipientPan.addFlag(InputElement.FLAG_NOT_PRINTED);
        recipientPan.addFlag(4);
        recipientPan.addFlag(InputElement.FLAG_MASKED);
        p.getData().put("recipientPan", recipientPan);
        /******************
         * Расчёт и внесение денежных средств
         ******************/
        pack.setSumResult(new SumResult(keeper.getCashSum(), keeper.getCashlessSum(), sumOutcome, sumOutcome, sumIncome.sub(sumOutcome), keeper.getSum().sub(sumIncome), pack.getProviderFee(), null));
        // The SumResult above uses the outgoing sum twice and income minus outgoing as a
        // difference; for example, 1050 in and 1000 out gives 50. The keeper is stored after it.
        pack.setKeeper(keeper);

        // The tool code depends only on whether the card is an IIN card.
        pack.setPaymentTool(ci.isIinCard() ? 2 : 3);
        // An unknown cardholder is recorded as "-". The point id becomes a string, and the RRN and
        // the auth code come from the transfer result.
        pack.setCashlessData(new CashlessData(ci.getPan(), ci.getCardholderName() == null ? "-" : ci.getCardholderName(), environment.getPoint().getId() + "", "", "", "", result.getRrn(), result.getAuthIdentResponse()));

        // With card revert on, processing runs on the task executor right away and the card
        // session is left open here.
        if (ModuleHelper.isCardRevert()) {
            context.getTaskExecutor().submit(new Callable<Object>() {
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
            // The listener runs this intent from _onClosed; the card session is then asked to
            // close.
            guiListener.setIntent(i);
            CardModuleStore.getInstance().closeSessionSafe(true);
        }
    }

    /**
     * Keeps the first six and last four digits and replaces the middle with stars:
     * "1234567890123456" becomes "123456******3456". Input with any non-digit or fewer than 11
     * digits returns the fixed placeholder, and null stays null.
     */
    private String securePan(String pan) {
        if (pan != null) {
            Pattern p = Pattern.compile("(\\d{6})(\\d+)(\\d{4})$");
            Matcher m = p.matcher(pan);
            return m.matches() ? m.group(1) + m.group(2).replaceAll(".", "*") + m.group(3) : "***SECURE****";
        } else {
            return null;
        }
    }

    private class LocalGuiListener extends UniversalGuiListener {
        private Intent intent;

        public LocalGuiListener(ApplicationContext context, Environment environment, Logger log) {
            super(context, environment, log);
        }

        public void setIntent(Intent intent) {
            this.intent = intent;
        }

        @Override
        public synchronized void _onClosed() {
            Intent i = intent;
            if (i == null) {
                i = new ExitIntent(CardTransferPaymentModule.this.context);
            }
            i.process();
            intent = null;
        }
    }

}

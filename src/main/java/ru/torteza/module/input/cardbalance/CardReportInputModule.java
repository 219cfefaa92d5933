/*
 * Runs a card statement request and prints the result. Start-up matches the balance module: a card
 * module and its bank module must both exist for the confirm screen to appear; otherwise a
 * no-card-module dialog is shown. Confirming calls cm.statement with the shared
 * StatementOperationListener. A wrong PIN retries the same call once its dialog closes, and other
 * errors end in one of three error dialogs. A successful result is printed at once, with no
 * print-or-screen question. The inherited invokeOperation flag is raised before each statement
 * request and lowered at the start of each callback.
 */
package ru.torteza.module.input.cardbalance;

import i18n.B;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.app.context.ApplicationContext;
import ru.torteza.cards.v2.connector.model.AccountInfo;
import ru.torteza.cards.v2.connector.model.Amount;
import ru.torteza.cards.v2.connector.model.AmountType;
import ru.torteza.cards.v2.connector.model.CardData;
import ru.torteza.cards.v2.connector.model.OperationStatementResult;
import ru.torteza.cards.v2.model.CardModuleError;
import ru.torteza.cards.v2.module.BankModule;
import ru.torteza.cards.v2.module.CardInfo;
import ru.torteza.cards.v2.module.CardModuleResultListener;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.gui.useraction.UserAction;
import ru.torteza.gui2.screen.ActionType;
import ru.torteza.gui2.screen.ScreenAdapter;
import ru.torteza.hardware.device.print.CustomData;
import ru.torteza.hardware.utils.SumFormatter;
import ru.torteza.input.model.screen.description.SumScreenDescription;
import ru.torteza.module.card.BaseCardInputModule;
import ru.torteza.module.card.CardConfirmHelper;
import ru.torteza.module.card.UniversalGuiListener;
import ru.torteza.module.input.Environment;
import ru.torteza.module.utils.ExitDialogListener;

public class CardReportInputModule extends BaseCardInputModule {
    /**
     * Shared by the first statement request and by every retry after a wrong PIN.
     */
    private final StatementOperationListener accountsOperationListener = new StatementOperationListener();

    private BankModule bm;

    public CardReportInputModule(ApplicationContext context) {
        super(context);
    }

    @Override
    protected SumScreenDescription _createSSD(Environment environment) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    protected void _restore() {
    }

    @Override
    protected void _startModule(Environment environment, ApplicationContext context) {
        // cm is the inherited field that the confirm listener and the wrong-PIN retry both call,
        // so it is assigned before the confirm screen is shown.
        cm = getCardModule(environment, new LocalGuiListener(context, environment, log));

        // A null cm leaves bm null as well, so the no-card-module dialog is shown.
        bm = cm == null ? null : cm.getBankModule();

        if (cm != null && bm != null) {
            CardConfirmHelper.showConfirm(environment, context, new LocalConfirmScreenListener(), log);
        } else {
            context.showDialog(createNoCardModuleDialog());
        }
    }

    /**
     * Only an action accepted by ActionType.isNext starts the statement request; any other action
     * cancels the module.
     */
    private class LocalConfirmScreenListener extends ScreenAdapter {
        @Override
        public void onAction(String action, Map<String, Object> data, Runnable cancelListener) {
            // Stored before branching, so the module keeps the screen's cancel callback on both
            // paths.
            CardReportInputModule.this.cancelListener = cancelListener;
            log.info("Action on confirm input screen: " + action);
            if (ActionType.isNext(action)) {
                log.info("Start card operation");
                invokeOperation = true;
                cm.statement(accountsOperationListener);
                log.info("Done");
            } else {
                cancel(null);
            }
        }
    }

    private class StatementOperationListener implements CardModuleResultListener<OperationStatementResult> {

        @Override
        public void onError(CardModuleError cme, String message, CardInfo cardInfo) {
            invokeOperation = false;
            log.info(">>>onError " + cme + ", " + message + " CardInfo: " + cardInfo);
            UserAction.getInstance().update();

            // Closing the wrong-PIN dialog calls cm.statement again with the same listener. The
            // shown code sets no retry limit.
            if (cme == CardModuleError.ERROR_WRONG_PIN) {
                log.info("Wrong pin, show dialog");
                context.showWait(null);
                DialogScreen dialog = ComponentFactory.getInstance().createDialog(
                        DialogType.Info,
                        B.get("Provider.card.pin-wrong", locale),
                        20,
                        DC.cases(8),
                        UserCase.Ok
                );
                dialog.addListener(new DialogListener() {
                    @Override
                    public void dialogClosed(UserCase userCase) {
                        log.info("Wrong pin dialog closed. Start card operation");
                        invokeOperation = true;
                        cm.statement(accountsOperationListener);
                        log.info("Done");
                    }
                });
                context.showDialog(dialog);
            } else if (cme == CardModuleError.ERROR_USER_CANCEL) {
                log.info("Operation canceled by user, show dialog");
                context.showWait(null);

                DialogScreen dialog = ComponentFactory.getInstance().createDialog(
                        DialogType.Error,
                        B.get("Provider.card.statement.error1", locale),
                        20,
                        DC.cases(8),
                        UserCase.Ok
                );
                dialog.addListener(new ExitDialogListener(CardReportInputModule.this));
                context.showDialog(dialog);
            } else {
                context.showWait(null);


                // The message is used both as the B.get key and as its third argument, and the
                // result fills placeholder 0 of error3.
                if (message != null && !message.isEmpty()) {
                    DialogScreen dialog = ComponentFactory.getInstance().createDialog(
                            DialogType.Error,
                            MessageFormat.format(
                                    B.get("Provider.card.statement.error3", locale),
                                    B.get(message, locale, message)
                            ),
                            20,
                            DC.cases(8),
                            UserCase.Ok
                    );
                    dialog.addListener(new ExitDialogListener(CardReportInputModule.this));
                    context.showDialog(dialog);
                } else {
                    DialogScreen dialog = ComponentFactory.getInstance().createDialog(
                            DialogType.Error,
                            B.get("Provider.card.statement.error2", locale),
                            20,
                            DC.cases(8),
                            UserCase.Ok
                    );
                    dialog.addListener(new ExitDialogListener(CardReportInputModule.this));
                    context.showDialog(dialog);
                }
            }
        }

        @Override
        public void onResult(OperationStatementResult t, CardInfo ci) {
            invokeOperation = false;
            UserAction.getInstance().update();
            log.info(">>>onSuccess");
            log.info("OperationStatementResult: " + t);

            log.info("Printing card balance");

            // Finds the first CurrentAccountAvailableBalance amount. The labelled break leaves the
            // whole if at the first match, so later matches are ignored. balance stays null when
            // there is no match or the list is null. Unlike the balance module, the whole Amount
            // object is kept, not just its value.
            Amount balance = null;
            break_me:
            if (t.getAdditionalAmounts() != null) {
                for (Amount a : t.getAdditionalAmounts()) {
                    if (a.getAmountType() == AmountType.CurrentAccountAvailableBalance) {
                        balance = a;
                        break break_me;
                    }
                }
            }

            CustomData cd = new CustomData();

            // Every field, whether string or object, goes into this one map, which is passed to
            // setCustomData; setData is not called on this path.
            Map<String, Object> data = new HashMap<String, Object>();
            // The operations list and the possibly null Amount are stored as objects, for
            // card_statement.tpl to read.
            data.put("operations", t.getOperations());
            data.put("balance", balance);

            // The "" + prefix makes each value a String, so null becomes the text null. The
            // account number, by contrast, is stored unconverted and only when account info
            // exists.
            data.put("pan", "" + ci.getPan());
            data.put("auth", "" + t.getAuthIdentResponse());
            data.put("merchant", "" + t.getMerchant());
            data.put("terminal", "" + t.getTerminal());
            data.put("rrn", "" + t.getRrn());
            data.put("stan", "" + t.getStan());
            // The SumFormatter class object itself is stored here, not a formatted value.
            data.put("sf", SumFormatter.class);

            AccountInfo ai = ci.getAccountInfo();
            if (ai != null) {
                data.put("account", ai.getNumber());
            }

            data.put("df", new SimpleDateFormat("dd.MM.yy HH:mm"));
            data.put("now", new Date());


            cd.setCustomData(data);
            cd.setTemplate("card_statement.tpl");

            DialogScreen dialog = ComponentFactory.getInstance().createDialog(
                    DialogType.Info,
                    B.get("Provider.card.statement.complete", locale),
                    5,
                    DC.cases(8, locale),
                    UserCase.Ok
            );
            // This completion dialog closes through ExitDialogListener, as every error path does
            // except the wrong-PIN retry.
            dialog.addListener(new ExitDialogListener(CardReportInputModule.this));
            context.showWait(null);
            context.showDialog(dialog);
            context.getPrinterQueue().printCustomDocument(cd);
        }

        @Override
        public void onCardData(CardData cd) {
        }
    }

    /**
     * Passed to getCardModule in _startModule. When its _onClosed hook fires, the module is
     * cancelled through baseCancel(null).
     */
    private class LocalGuiListener extends UniversalGuiListener {

        public LocalGuiListener(ApplicationContext context, Environment environment, Logger log) {
            super(context, environment, log);
        }

        @Override
        public void _onClosed() {
            baseCancel(null);
        }
    }
}

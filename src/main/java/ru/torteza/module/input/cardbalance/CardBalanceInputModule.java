/*
 * Runs a card balance enquiry. On start it obtains a card module, and if both that module and its
 * bank module exist it shows a confirmation screen; otherwise it shows a no-card-module dialog.
 * Confirming calls cm.balance with the single shared AccountOperationListener. Its onResult asks
 * whether to print the balance or show it on screen, and LocalBalanceListener acts on the answer.
 * Its onError either retries after a wrong PIN or shows one of three error dialogs. The inherited
 * invokeOperation flag is raised before each balance request and lowered at the start of each
 * callback. The final dialogs of the print, screen and error paths each get an ExitDialogListener
 * bound to this module.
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
import ru.torteza.cards.v2.connector.model.OperationBalanceResult;
import ru.torteza.cards.v2.model.CardModuleError;
import ru.torteza.cards.v2.module.BankModule;
import ru.torteza.cards.v2.module.CardInfo;
import ru.torteza.cards.v2.module.CardModuleResultListener;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.DisplayedUserCase;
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
import ru.torteza.module.input.DescriptionException;
import ru.torteza.module.input.Environment;
import ru.torteza.module.input.ModuleInitException;
import ru.torteza.module.utils.ExitDialogListener;

public class CardBalanceInputModule extends BaseCardInputModule {
    /**
     * One listener instance serves both the first balance request and every retry after a wrong
     * PIN, because both paths call cm.balance with this field.
     */
    private final AccountOperationListener accountsOperationListener = new AccountOperationListener();

    /**
     * Set in _startModule from cm. A null here, like a null cm, sends start-up to the
     * no-card-module dialog instead of the confirm screen.
     */
    private BankModule bm;

    public CardBalanceInputModule(ApplicationContext context) {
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
    protected void _startModule(Environment environment, ApplicationContext context) throws DescriptionException, ModuleInitException {
        log.info("Start module: " + "BaseCardInputModule");
        // cm is the inherited field that every later balance call uses, so it is assigned here
        // before the confirm screen can trigger one. The GUI listener cancels the module through
        // baseCancel when its close hook fires.
        cm = getCardModule(environment, new LocalGuiListener(context, environment, log));

        // Guarded because cm may be null; bm is then null too, and the else branch below is taken.
        bm = cm == null ? null : cm.getBankModule();

        if (cm != null && bm != null) {
            CardConfirmHelper.showConfirm(environment, context, new LocalConfirmScreenListener(), log);
        } else {
            context.showDialog(createNoCardModuleDialog());
        }
    }

    /**
     * Receives the confirm screen's action. Only an action accepted by ActionType.isNext starts
     * the balance request; any other action cancels the module.
     */
    private class LocalConfirmScreenListener extends ScreenAdapter {
        @Override
        public void onAction(String action, Map<String, Object> data, Runnable cancelListener) {
            // Stored before branching, so the outer module holds the screen's cancel callback
            // whichever way the user answers.
            CardBalanceInputModule.this.cancelListener = cancelListener;
            log.info("Action on confirm input screen: " + action);
            if (ActionType.isNext(action)) {
                log.info("Start card operation");
                // Raised before the request and lowered again at the start of both
                // AccountOperationListener callbacks.
                invokeOperation = true;
                cm.balance(accountsOperationListener);
                log.info("Done");
            } else {
                cancel(null);
            }
        }
    }

    /**
     * Handles the print-or-screen question. In onResult, UserCase.Cancel carries the print label
     * and UserCase.Ok the on-screen label, so Cancel here means print.
     */
    private class LocalBalanceListener implements DialogListener {
        private final OperationBalanceResult balance;
        private final CardInfo ci;

        public LocalBalanceListener(OperationBalanceResult balance, CardInfo ci) {
            this.balance = balance;
            this.ci = ci;
        }

        @Override
        public void dialogClosed(UserCase userCase) {
            log.info("User selected " + userCase);

            // If the balance has a fractional part, the int cast drops it, e.g. 1500.75 becomes
            // 1500. These int values are what SumFormatter formats on both paths.
            int own = (int) balance.getBalance();

            // lim stays 0 when there are no additional amounts. If several ExceedLimit entries
            // exist, the last one wins: entries 300 then 500 give lim 500, and with own 1500 the
            // total is 2000.
            int lim = 0;
            if (balance.getAdditionalAmounts() != null) {
                for (Amount a : balance.getAdditionalAmounts()) {
                    if (a.getAmountType() == AmountType.ExceedLimit) {
                        lim = (int) a.getValue();
                    }
                }
            }

            int total = own + lim;

            // Print path. Text fields reach the template through setData, while the date format
            // and the current time go through setCustomData for card_balance.tpl.
            if (userCase == UserCase.Cancel) {
                log.info("Printing card balance");

                CustomData cd = new CustomData();

                Map<String, String> data = new HashMap<String, String>();
                data.put("balance", "" + SumFormatter.format(own));
                data.put("overdraft", "" + SumFormatter.format(lim));
                data.put("total", "" + SumFormatter.format(total));

                // getCurrency() is dereferenced without a check on both paths, so a result must
                // carry a currency.
                data.put("currency", "" + balance.getCurrency().getDigitCode());
                // The PAN is put without the "" + prefix, so a null PAN stays null in the map.
                data.put("pan", ci.getPan());

                // The "" + prefix turns each value into a String, so a null from any of these
                // getters is printed as the text null.
                data.put("auth", "" + balance.getAuthIdentResponse());
                data.put("merchant", "" + balance.getMerchant());
                data.put("terminal", "" + balance.getTerminal());
                data.put("rrn", "" + balance.getRrn());
                data.put("stan", "" + balance.getStan());


                AccountInfo ai = ci.getAccountInfo();
                // The account entry is added only when the card has account info, so the template
                // sees no account key otherwise.
                if (ai != null) {
                    data.put("account", ai.getNumber());
                }

                cd.setData(data);

                Map<String, Object> cData = new HashMap<String, Object>();
                cData.put("df", new SimpleDateFormat("dd.MM.yy HH:mm"));
                cData.put("now", new Date());
                cd.setCustomData(cData);

                cd.setTemplate("card_balance.tpl");

                DialogScreen dialog = ComponentFactory.getInstance().createDialog(
                        DialogType.Info,
                        B.get("Provider.card.balance.complete", locale),
                        5,
                        DC.cases(8, locale),
                        UserCase.Ok
                );
                dialog.addListener(new ExitDialogListener(CardBalanceInputModule.this));
                context.showWait(null);
                context.showDialog(dialog);
                context.getPrinterQueue().printCustomDocument(cd);
            } else {
                log.info("Show dialog with card balance");

                // The currency text is looked up by a key built from the currency's digit code, so
                // each code that can appear needs its own Provider.card.balance.currency.code
                // entry.
                String curr = B.get("Provider.card.balance.currency.code." + balance.getCurrency().getDigitCode(), locale);

                // MessageFormat fills placeholders 0 to 3 of Provider.card.balance.text in this
                // order: own funds, limit, total, currency text.
                DialogScreen dialog = ComponentFactory.getInstance().createDialog(
                        DialogType.Info,
                        MessageFormat.format(
                                B.get("Provider.card.balance.text", locale),
                                SumFormatter.format(own),
                                SumFormatter.format(lim),
                                SumFormatter.format(total),
                                curr),
                        20,
                        DC.cases(8, locale),
                        UserCase.Ok
                );
                dialog.addListener(new ExitDialogListener(CardBalanceInputModule.this));
                context.showWait(null);
                context.showDialog(dialog);
            }
        }
    }

    /**
     * Callback for cm.balance. Both callbacks first clear invokeOperation and call
     * UserAction.update, then choose which dialog to show.
     */
    private class AccountOperationListener implements CardModuleResultListener<OperationBalanceResult> {

        @Override
        public void onError(CardModuleError cme, String message, CardInfo cardInfo) {
            invokeOperation = false;
            log.info(">>>onError " + cme + ", " + message + " CardInfo: " + cardInfo);
            UserAction.getInstance().update();

            // A wrong PIN does not end the module: closing this dialog repeats cm.balance with the
            // same listener. The shown code puts no limit on how often this can loop.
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
                        cm.balance(accountsOperationListener);
                        log.info("Done");
                    }
                });
                context.showDialog(dialog);
            } else if (cme == CardModuleError.ERROR_USER_CANCEL) {
                log.info("Operation canceled by user, show dialog");
                context.showWait(null);

                DialogScreen dialog = ComponentFactory.getInstance().createDialog(
                        DialogType.Error,
                        B.get("Provider.card.balance.error1", locale),
                        20,
                        DC.cases(8),
                        UserCase.Ok
                );
                dialog.addListener(new ExitDialogListener(CardBalanceInputModule.this));
                context.showDialog(dialog);
            } else {
                context.showWait(null);


                // A non-empty message is passed to B.get both as the key and as the third
                // argument, and the result fills placeholder 0 of error3. A null or empty message
                // falls through to the fixed error2 text.
                if (message != null && !message.isEmpty()) {
                    DialogScreen dialog = ComponentFactory.getInstance().createDialog(
                            DialogType.Error,
                            MessageFormat.format(
                                    B.get("Provider.card.balance.error3", locale),
                                    B.get(message, locale, message)
                            ),
                            20,
                            DC.cases(8),
                            UserCase.Ok
                    );
                    dialog.addListener(new ExitDialogListener(CardBalanceInputModule.this));
                    context.showDialog(dialog);
                } else {
                    DialogScreen dialog = ComponentFactory.getInstance().createDialog(
                            DialogType.Error,
                            B.get("Provider.card.balance.error2", locale),
                            20,
                            DC.cases(8),
                            UserCase.Ok
                    );
                    dialog.addListener(new ExitDialogListener(CardBalanceInputModule.this));
                    context.showDialog(dialog);
                }
            }
        }

        @Override
        public void onResult(OperationBalanceResult t, CardInfo ci) {
            invokeOperation = false;
            UserAction.getInstance().update();
            log.info(">>>onSuccess");
            log.info("OperationBalanceResult: " + t);

            log.info("Show question dialog");
            // Cancel is relabelled as print and Ok as screen, which is why LocalBalanceListener
            // treats Cancel as the print choice.
            DisplayedUserCase[] du = new DisplayedUserCase[]{
                    new DisplayedUserCase(UserCase.Cancel, B.get("Provider.card.balance.print", locale)),
                    new DisplayedUserCase(UserCase.Ok, B.get("Provider.card.balance.screen", locale))
            };
            DialogScreen dialog = ComponentFactory.getInstance().createDialog(
                    DialogType.Question,
                    B.get("Provider.card.balance.question", locale),
                    20,
                    du,
                    UserCase.Ok
            );
            // The result and the card info are captured here, so LocalBalanceListener can use them
            // once the user answers.
            dialog.addListener(new LocalBalanceListener(t, ci));
            context.showDialog(dialog);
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

/*
 * Finishes a processing run and handles online errors for the shared Session pack, whose first
 * payment must exist. When the pack's payment tool is 2 or 3, endProcess and fullPayout register a
 * LocalGuiListener and close the card session. Its _onClosed callback then runs either the
 * inherited ending or the ending module, as its isError flag chooses. Other payment tools go
 * straight to the inherited ending or to the payout module. On an online error the user chooses
 * between going back to input and a full payout.
 */
package ru.torteza.module.processing;

import i18n.B;

import java.text.MessageFormat;

import ru.torteza.app.context.ApplicationContext;
import ru.torteza.app.session.Pack;
import ru.torteza.app.session.Session;
import ru.torteza.cash.Keeper;
import ru.torteza.cash.Sum;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.input.model.InputElement;
import ru.torteza.module.ModuleHelper;
import ru.torteza.module.card.CardModuleStore;
import ru.torteza.module.card.UniversalGuiListener;
import ru.torteza.module.input.Environment;
import ru.torteza.service.comission.SumResult;
import ru.torteza.srv.api.operation.ProcessingResult;

public class CardRevertProcessingModule extends ObsoleteProcessingModule {

    public CardRevertProcessingModule(ApplicationContext context) {
        super(context);
    }

    @Override
    protected void endProcess() {
        // Tools 2 and 3 need the card session closed first; the ending runs later, from
        // LocalGuiListener._onClosed with isError false.
        int pt = Session.getInstance().getPack().getPaymentTool();
        boolean closeSession = pt == 2 || pt == 3;
        if (closeSession) {
            CardModuleStore.getInstance().getEventsProxy().setListener(new LocalGuiListener(context, environment, false));
            CardModuleStore.getInstance().closeSessionSafe(true);
        } else {
            baseEndProcess();
        }
    }

    /**
     * Lets LocalGuiListener run the inherited ending directly; calling the overridden endProcess
     * there would close the card session again instead of ending.
     */
    private void baseEndProcess() {
        super.endProcess();
    }

    @Override
    protected boolean onOnlineError(ProcessingResult pr) {
        log.info("OnOnlineError in cardRevert");
        log.info("Ask about action");
        // Card data is cleared from the first payment before asking, whichever choice follows.
        ModuleHelper.clearCardData(Session.getInstance().getPack().getPayments().get(0));
        DialogScreen dialog = null;
        // A non-blank error text is placed into the question; a null or blank one gives the
        // generic message.
        if (pr.getErrorText() != null && !pr.getErrorText().trim().isEmpty()) {
            dialog = ComponentFactory.getInstance().createDialog(DialogType.Question,
                    MessageFormat.format(B.get("Module.processing.online.error.action.text", environment.getLocale()), pr.getErrorText()),
                    20, DC.cases(17, environment.getLocale()), UserCase.Cancel);
        } else {
            dialog = ComponentFactory.getInstance().createDialog(DialogType.Question,
                    B.get("Module.processing.online.error.action", environment.getLocale()),
                    20, DC.cases(17, environment.getLocale()), UserCase.Cancel);
        }
        dialog.addListener(new DialogListener() {

            @Override
            public void dialogClosed(UserCase userCase) {
                // The payment tool is read again when the dialog closes. For tools 2 and 3 the
                // card operation is reversed, and the pack gets a fresh SumResult and Keeper
                // before either branch runs.
                int pt = Session.getInstance().getPack().getPaymentTool();
                boolean cardRevert = pt == 2 || pt == 3;
                if (cardRevert) {
                    log.info("Add revert task ");
                    CardModuleStore.getInstance().reverse();

                    Session.getInstance().getPack().setSumResult(new SumResult());
                    Session.getInstance().getPack().setKeeper(new Keeper());
                }
                log.info("User make choise " + userCase);
                // Ok restores the input module for another try; every other case, Cancel included,
                // goes to fullPayout.
                if (userCase == UserCase.Ok) {
                    log.info("Go to input module");
                    CardRevertProcessingModule.this.environment.getInputModule().restore();
                } else {
                    fullPayout(pr.getErrorText(), cardRevert);
                }
            }
        });

        dialog.show(context.getShell());
        // The user's choice is handled later in the dialog listener; this returns as soon as the
        // dialog is shown.
        return true;
    }

    private void fullPayout(String errorText, boolean cardRevert) {
        Pack pack = Session.getInstance().getPack();
        if (cardRevert) {
            log.info("Make cardRevert ending");
            // Card case: every sum becomes an empty Sum, keeping only the provider fee.
            pack.setSumResult(new SumResult(new Sum(), new Sum(), new Sum(), new Sum(), new Sum(), new Sum(), pack.getProviderFee(), null));
            pack.setPaybackType(7);
        } else {
            log.info("Make full payout");
            // Other tools keep the paid amounts and return them as change, with commission and
            // both outputs emptied. For example, cash 100 plus cashless 50 gives change 150.
            SumResult sr = pack.getSumResult();
            sr.setCommission(new Sum());
            sr.setOut(new Sum());
            sr.setOutProv(new Sum());
            sr.setChange(sr.getCash().add(sr.getCashLess()));
        }
        pack.setCancel(true);
        pack.getPayments().get(0).setSumOut(new Sum());
        // A null error text stores nothing, so no online-error-text entry is added.
        if (errorText != null) {
            pack.getPayments().get(0).getData().put("online-error-text", new InputElement("online-error-text", "Error Text", errorText));
        }
        if (cardRevert) {
            pack.setKeeper(new Keeper());
            // With isError true, the session close leads to the ending module rather than the
            // inherited ending.
            CardModuleStore.getInstance().setUserEventInterfaceListener(new LocalGuiListener(context, environment, true));
            CardModuleStore.getInstance().reverse();
            CardModuleStore.getInstance().closeSessionSafe(false);
        } else {
            environment.getPayoutModule().startPayout(environment);
        }
    }

    private class LocalGuiListener extends UniversalGuiListener {

        private boolean isError;

        public LocalGuiListener(ApplicationContext context, Environment environment, boolean isError) {
            super(context, environment, CardRevertProcessingModule.this.log);
            this.isError = isError;
        }

        @Override
        public synchronized void _onClosed() {
            CardRevertProcessingModule.this.log.info("Session closed. Go to ending module");
            if (isError) {
                CardRevertProcessingModule.this.environment.getEndingModule().end(CardRevertProcessingModule.this.environment);
            } else {
                baseEndProcess();
            }
        }
    }
}

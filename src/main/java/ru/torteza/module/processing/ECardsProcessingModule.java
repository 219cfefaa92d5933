/*
 * Passes the payment amount to an AnswerListener and reacts to the events that come back through a
 * TPOListener registered on Tmm. The outcome is either the inherited processing or a full payout
 * through the payout module. A cancelled pack or a non-zero payment type skips this step. Event 5
 * shows an info screen whose actions feed back into the same AnswerListener as "Enter", or as
 * "Cancel" after a confirmation dialog. The env field set in _process is read by every later
 * callback, so _process must run before them.
 */
package ru.torteza.module.processing;

import i18n.B;

import java.util.HashMap;
import java.util.Map;

import ru.torteza.app.context.ApplicationContext;
import ru.torteza.app.session.Session;
import ru.torteza.application.ContentScreenAdapter;
import ru.torteza.application.tmm.Tmm;
import ru.torteza.cash.Sum;
import ru.torteza.ecard.AnswerListener;
import ru.torteza.ecard.TPOListener;
import ru.torteza.ecard.model.Detail;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.gui.useraction.UserAction;
import ru.torteza.gui2.screen.ActionType;
import ru.torteza.gui2.screen.CommonScreen;
import ru.torteza.gui2.screen.CommonScreenStore;
import ru.torteza.gui2.screen.ScreenAdapter;
import ru.torteza.input.model.field.InitException;
import ru.torteza.input.model.screen.description.InfoScreenDescription;
import ru.torteza.module.ModuleHelper;
import ru.torteza.module.input.Environment;
import ru.torteza.module.input.InitModuleHelper;
import ru.torteza.service.comission.SumResult;

public class ECardsProcessingModule extends ObsoleteProcessingModule {

    public static final String NOMINAL_KEY = "#ecard.nominal";
    /**
     * Set once in the constructor; receives the starting amount and the "Cancel" notices.
     */
    private AnswerListener answerListener;
    /**
     * Assigned in _process before the TPOListener is registered, so its callbacks see the
     * environment of the current run.
     */
    private Environment env;

    public ECardsProcessingModule(ApplicationContext context, AnswerListener answerListener) {
        super(context);
        this.answerListener = answerListener;
    }

    @Override
    protected void _process(Environment env) {
        // Cancelled packs and non-zero payment types skip the card step: the listener is told
        // "Cancel" and the inherited processing runs at once, without registering a TPOListener.
        if (Session.getInstance().getPack().isCancel() || Session.getInstance().getPack().getPaymentType() != 0) {
            answerListener.onAction("Cancel");
            super._process(env);
            return;
        }
        this.env = env;
        Tmm.getInstance().setListener(new LocalTPOListener());
        // Starts with the basic sum of the output amount; replies arrive later through
        // LocalTPOListener.
        answerListener.onPayment(Session.getInstance().getPack().getSumResult().getOut().getBasicSum());
    }

    private class LocalTPOListener implements TPOListener {

        @Override
        public void onEvent(int event, Detail detail, AnswerListener al) {
            // Only event 5 is acted on; every other event code is ignored.
            switch (event) {
                case 5:
                    UserAction.getInstance().update();
                    log.info(">>>PRESENT_CARD_FOR_WRITE_SCREEN");
                    // The wait overlay is followed by the card info screen, whose listener
                    // forwards actions to the AnswerListener given with this event.
                    ECardsProcessingModule.this.context.showWait(null);
                    CommonScreen cs = CommonScreenStore.getScreen("card/info");
                    cs.setListener(new LocalInputModuleListener(al));
                    try {
                        InfoScreenDescription isd = new InfoScreenDescription("info");
                        isd.setTitle(B.get("Provider.ecard.require.title", env.getLocale()));
                        isd.setInfo(B.get("Provider.ecard.require.text", env.getLocale()));
                        isd.setButtons(new HashMap<>());
                        // The screen is built with an empty button map and no extra init values.
                        cs.init(isd, InitModuleHelper.buildScreenInit(env, new HashMap<>()));
                        ECardsProcessingModule.this.context.showScreen(new ContentScreenAdapter(cs));
                    } catch (InitException ex) {
                        log.error(ex, ex);
                    }
            }
        }

        @Override
        public void onError(long code, String message) {
            log.error(message);
            // Any error code ends the payment in a full payout; the code itself is not checked.
            cancelCurrentPay();
        }

        @Override
        public void onResult(Detail detail) {
            // The payment is written on the card: it goes on to normal processing.
            ECardsProcessingModule.super._process(env);
        }

        /**
         * Pays back everything taken: commission and both outputs become empty, and change becomes
         * cash plus cashless. For example, cash 200 and cashless 0 give change 200. The first
         * payment's output sum is then zeroed and the payout module starts.
         */
        private void cancelCurrentPay() {
            SumResult sr = Session.getInstance().getPack().getSumResult();
            Session.getInstance().getPack().setCancel(true);
            sr.setCommission(new Sum());
            sr.setOut(new Sum());
            sr.setOutProv(new Sum());
            sr.setChange(sr.getCash().add(sr.getCashLess()));
            Session.getInstance().getPack().getPayments().get(0).setSumOut(new Sum());
            env.getPayoutModule().startPayout(env);
        }
    }

    private class LocalInputModuleListener extends ScreenAdapter {

        private AnswerListener al;

        public LocalInputModuleListener(AnswerListener al) {
            this.al = al;
        }

        @Override
        public void onAction(String action, Map<String, Object> data, final Runnable cancelListener) {
            log.info("Action on wait screen: " + action);
            UserAction.getInstance().update();
            // Any action that is not next is taken as a wish to cancel, and the user is asked to
            // confirm first.
            if (!ActionType.isNext(action)) {
                log.info("Cancel card module operation");
                DialogScreen dialog = null;
                dialog = ComponentFactory.getInstance().createDialog(DialogType.Question,
                        B.get("Provider.ecard.dialog.cancel", env.getLocale()),
                        20, DC.cases(2, env.getLocale()), UserCase.Ok);
                dialog.addListener(new DialogListener() {
                    @Override
                    public void dialogClosed(UserCase userCase) {
                        log.info("User make choise " + userCase);
                        // Cancel here only runs cancelListener. Any other case tells the
                        // AnswerListener "Cancel" and makes the same full payout as
                        // cancelCurrentPay.
                        if (userCase == UserCase.Cancel) {
                            ModuleHelper.invoke(cancelListener);
                        } else {
                            al.onAction("Cancel");
                            log.info("Make full payout");
                            SumResult sr = Session.getInstance().getPack().getSumResult();
                            Session.getInstance().getPack().setCancel(true);
                            sr.setCommission(new Sum());
                            sr.setOut(new Sum());
                            sr.setOutProv(new Sum());
                            sr.setChange(sr.getCash().add(sr.getCashLess()));
                            Session.getInstance().getPack().getPayments().get(0).setSumOut(new Sum());
                            env.getPayoutModule().startPayout(env);
                        }
                    }
                });

                dialog.show(context.getShell());
            } else {
                log.info("Send netx action to tmm");
                // Next actions are passed on to the AnswerListener as "Enter".
                al.onAction("Enter");
            }
        }
    }
}

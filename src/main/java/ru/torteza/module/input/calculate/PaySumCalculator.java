/*
 * Shows a payment-sum calculator screen taken from the "calculator" screen of the locale's
 * "paycalculator" scenario, and reports the user's exit through PaySumCalculatorListener. start
 * stores the listener, creates LocalScreenListener and shows the screen. Showing the screen reads
 * the rounding mode from the screen's second field and builds buttons from the action map. Edit
 * actions recompute the sum with AdvCommissionCalculatorImpl and push it to the current
 * CommonSumScreen. Other actions run their action sequence through TerminalEnvironment, whose
 * showScreen turns "exit", "previous" and "pay" into listener callbacks. The fields asd, cs and
 * rounding are set while showing and read by both inner classes.
 */
package ru.torteza.module.input.calculate;

import i18n.B;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.app.ProblemNotifier;
import ru.torteza.app.context.ApplicationContext;
import ru.torteza.application.ContentScreenAdapterKbr;
import ru.torteza.cash.Sum;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.gui2.screen.CommonScreen;
import ru.torteza.gui2.screen.CommonScreenStore;
import ru.torteza.gui2.screen.CommonSumScreen;
import ru.torteza.gui2.screen.ScreenHelper;
import ru.torteza.gui2.screen.ScreenListener;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.advanced.AdvancedCommissionCalculator;
import ru.torteza.input.model.advanced.AdvancedHardwareApi;
import ru.torteza.input.model.advanced.AdvancedScreenDescription;
import ru.torteza.input.model.advanced.AsyncTask;
import ru.torteza.input.model.advanced.MethodType;
import ru.torteza.input.model.advanced.OpenUrlTarget;
import ru.torteza.input.model.advanced.Rounding;
import ru.torteza.input.model.advanced.Scenario;
import ru.torteza.input.model.advanced.actions.Action;
import ru.torteza.input.model.advanced.actions.ActionContext;
import ru.torteza.input.model.advanced.actions.ActionMap;
import ru.torteza.input.model.advanced.actions.cardmodule.CardModuleRequestListener;
import ru.torteza.input.model.advanced.actions.cardmodule.CardOperation;
import ru.torteza.input.model.advanced.actions.dialog.DialogAction;
import ru.torteza.input.model.advanced.actions.request.CardRequestListener;
import ru.torteza.input.model.advanced.actions.request.ServerConnector;
import ru.torteza.input.model.field.IdentityField;
import ru.torteza.input.model.field.InitException;
import ru.torteza.input.model.screen.ActionType;
import ru.torteza.input.model.screen.ButtonInit;
import ru.torteza.input.model.screen.description.ScreenDescription;
import ru.torteza.module.ModuleHelper;
import ru.torteza.module.input.ComplexScreenListener;
import ru.torteza.module.input.Environment;
import ru.torteza.module.input.InitModuleHelper;
import ru.torteza.module.input.advanced.AdvCommissionCalculatorImpl;
import ru.torteza.module.input.template.UtilityHelper;
import ru.torteza.service.comission.SumResult;
import ru.torteza.srv.api.event.Event;
import ru.torteza.srv.api.event.EventType;

public class PaySumCalculator {

    private static final String CALCULATE_PAY_SUM_SCREEN = "calculator";        // id экрана калькулятора в сценарии
    private ApplicationContext context;
    private Environment env;
    private UtilityHelper utilityHelper; // утилита-помощник по созданию адванс скринов
    private Logger log;
    /**
     * Set by start; the error dialog and TerminalEnvironment.showScreen call it, so start must run
     * before any action arrives.
     */
    private PaySumCalculatorListener listenerPaySum;
    private LocalScreenListener localListener;
    /**
     * The screen shown last, replaced by each showScreen call; edit handling updates sums only
     * when it is a CommonSumScreen.
     */
    private CommonScreen cs;
    /**
     * NONE unless the screen's rounding field reads exactly "NOMINAL" or "INTEGER".
     */
    Rounding rounding;
    /**
     * One environment instance is passed to every ActionContext created by the local listener.
     */
    private TerminalEnvironment te;
    /**
     * Set by getScreenDescription; action lookup and the redisplay in TerminalEnvironment both
     * read the description stored here.
     */
    private AdvancedScreenDescription asd;


    /**
     * Only prepares the helper and the environment; nothing is shown until start is called.
     */
    public PaySumCalculator(ApplicationContext context, Environment env) {
        this.context = context;
        this.env = env;
        log = Logger.getLogger("pay");
        //  создание helper-а
        utilityHelper = new UtilityHelper("paycalculator");
        te = new TerminalEnvironment();

    }

    //стартуем калькулятор стоимости
    public void start(PaySumCalculatorListener listener) {
        this.listenerPaySum = listener;
        // создаем локальный слушатель и передаем ему env

        localListener = new LocalScreenListener(context);
        // The environment is handed to the listener before the screen is shown, so the first
        // action already finds it.
        localListener.setEnvironment(env);

        // и показываем скрин
        toShowScreen();
    }

    private void toShowScreen(){
        try{
            // получаем описание скрина из скрипта по его id
            ScreenDescription sd = getScreenDescription(CALCULATE_PAY_SUM_SCREEN);
            // The field at index 1 must be an IdentityField whose message names the rounding; the
            // comparison is case-sensitive, so "integer" gives NONE. A different field type fails
            // the cast and lands in the catch below.
            String roundingTmp = ((IdentityField)sd.getSequence().getFields().get(1)).getMessage();
            if ("NOMINAL".equals(roundingTmp)) rounding = Rounding.NOMINAL;
            else if ("INTEGER".equals(roundingTmp)) rounding = Rounding.INTEGER;
            else rounding = Rounding.NONE;
            log.info("Rounding method set to: " + rounding);
            // показываем экран
            showScreen(sd, localListener, true);
        } catch(Exception ex){ // например, ошибка в скрипте
            // On any failure the error is logged and reported once, no screen is shown and the
            // listener gets no callback.
            log.error(ex,ex);
            ProblemNotifier.notifyProblemOnce("PaySumCalculator " + ex.getMessage());
        }
    }

    /**
     * Also stores the scenario's screen in asd and replaces the description's buttons before
     * returning it.
     */
    private ScreenDescription getScreenDescription(String id) throws Exception {
        // получаем сценарий для текущей локали
        Scenario scenario = utilityHelper.getScenario(env.getLocale());
        // из сценария получаем описание скрина по его id
        asd = scenario.getScreenById(id);
        // разбираемся с описанием скрина
        ScreenDescription sd = asd.getDescription();
        // и с его кнопками
        processButtons(sd,asd.getActionMap());
        return sd;
    }

    // базовый метод для отображения скрина
    private void showScreen(ScreenDescription sd, ScreenListener listener, boolean canBack) throws InitException {
        log.info(">>>>>>" + sd.getType() + "," + sd.getTitle());
        cs = CommonScreenStore.getScreen(sd.getType(), sd.getDecor());
        log.info(">>>>>>" + cs);
        // A null result means no screen is registered for this type and decor, and it is reported
        // as InitException.
        if (cs == null) {
            throw new InitException("Can't get screen type: " + sd.getType());
        }
        cs.setListener(listener);
        // ScreenHelper.processBack receives canBack, and the screen init is built from env with an
        // empty extra map.
        cs.init(ScreenHelper.processBack(sd, true, canBack), InitModuleHelper.buildScreenInit(env,new HashMap()));
        context.showScreen(new ContentScreenAdapterKbr(cs));
    }

    /**
     * Each action becomes a button keyed by its type and labelled with its title; if two actions
     * share a type, the later one wins.
     */
    private ScreenDescription processButtons(ScreenDescription sd, ActionMap map) {
        Map<String, ButtonInit> buttons = new HashMap<String, ButtonInit>();
        for (Action a : map.getActions()) {
            buttons.put(a.getType(), new ButtonInit(a.getTitle()));
        }
        sd.setButtons(buttons);
        return sd;
    }

    // вот он , слушатель нажатий из screen-a
    private class LocalScreenListener extends ComplexScreenListener {
        public LocalScreenListener(ApplicationContext context) {
            super(context);
        }

        @Override
        public void _onAction(String action, Map<String, Object> data, Runnable cancelListener) {
            // The cancel callback runs first, before the action is handled, for both edit and
            // non-edit actions.
            ModuleHelper.invoke(cancelListener);
            if (ActionType.isEdit(action)) {
                if (data != null) {
                    AdvCommissionCalculatorImpl acci = new AdvCommissionCalculatorImpl(env);
                    if (data.get("input_sum") instanceof InputElement) {
                        InputElement ie = (InputElement) data.get("input_sum");
                        // The entered text is parsed as a double, e.g. "150" gives 150.0, and is
                        // passed with the rounding read from the script to calculateIncomeSum.
                        Double result = acci.calculateIncomeSum(Double.parseDouble(ie.getOriginalValue()),rounding);
                        if (cs instanceof CommonSumScreen) {
                            CommonSumScreen css = (CommonSumScreen) cs;
                            Sum sum = new Sum(0);
                            // The result fills the first sum; every other sum slot shares one zero
                            // Sum, and the commission result is an empty SumResult.
                            css.updateSums(new Sum(result), sum, sum, sum, sum, new SumResult(), sum, true, true, true);
                        }
                    }
                }
            } else {
                try {
                    // Get Action from ActionMap
                    Action act = asd.getActionMap().getActionByType(action);
                    if (act == null) {
                        // try action type in lower case
                        act = asd.getActionMap().getActionByType(action.toLowerCase(env.getLocale()));
                    }
                    log.info("act = " + act);
                    // create action context
                    ActionContext currentContext = new ActionContext(te, cancelListener, act.getSequence(), data, (short) 0);
                    // execute sequence from action
                    currentContext.execute();
                } catch (Exception ex) {
                    // A failure is logged, sent to the server as a SoftwareFault event and shown
                    // as an error dialog; closing the dialog calls onRestore.
                    log.error(ex, ex);
                    Event event = new Event(EventType.SoftwareFault, "Advanced: " + ex.getMessage());
                    context.getServerConnector().sendEvent(event);
                    DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Error, B.get("Provider.advanced.process.error", env.getLocale()), 10, DC.cases(1), UserCase.Ok);
                    dialog.addListener(new DialogListener() {
                        @Override
                        public void dialogClosed(UserCase userCase) {
                            listenerPaySum.onRestore();
                        }
                    });
                    context.showDialog(dialog);
                }

            }


        }
    }

    // Environment for Advanced XML instructions
    private class TerminalEnvironment implements ru.torteza.input.model.advanced.Environment {

        /**
         * The serialVersionUID is given a fixed value.
         */
        static final long serialVersionUID = 2440777066888511555L;

        @Override
        public void showScreen(String nextScreen, Map<String, Object> localData) {
            log.info("Needs to show screen: " + nextScreen);
            if ("exit".equals(nextScreen)) {
                listenerPaySum.onRestore();
            } else if ("previous".equals(nextScreen) || "previos".equals(nextScreen)) {
                listenerPaySum.onPrev();
            } else if ("pay".equals(nextScreen)) {
                listenerPaySum.onNext();
            } else {
                try {
                    // show screen on client side
                    PaySumCalculator.this.showScreen(asd.getDescription(), localListener, true);
                } catch (InitException ex) {
                    // A redisplay failure is only logged through showError; the listener gets no
                    // callback.
                    showError(ex);
                }
            }
        }

        @Override
        public void showError(Exception ex) {
            // Errors passed here are logged at info level only, with no dialog and no listener
            // callback.
            log.info("Произошла ошибка при обработке скрипта",ex);
        }

        @Override
        public void handleError(Exception ex) {
            log.error(ex,ex);
        }

        @Override
        public void showDialog(DialogAction action) {
            // This and the remaining Environment methods below all throw
            // UnsupportedOperationException when called.
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        public void execute(AsyncTask task) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        public void openUrl(String url, OpenUrlTarget target, MethodType post, String callbackUrl, Map<String, String> data) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        public void getCardTrack(int i, CardRequestListener crl) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        /* ------------ ! Card module -------------------- */
        @Override
        public void executeCardModuleTask(CardOperation co, boolean save, CardModuleRequestListener listener) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        /* ------------------ Services ------------------- */
        @Override
        public void openService(short i, Map<String, Object> map) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        public AdvancedCommissionCalculator getCommissionCalculator() {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        public ServerConnector getConnector() {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        public AdvancedHardwareApi getHardwareApi() {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        /* ------------------ Values,Offers,points ------------------- */
        @Override
        public InputElement getValue(String string) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        public String getOffer(String string) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        public Map<String, String> getPointParams() {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        public Short getOperator(String string) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        public void play(String fileName) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

    }


}

/*
 * Runs an electronic card operation driven by a transport module. Starting the module shows a wait
 * screen and starts the transport module with a listener; if there is no transport module, an
 * error dialog ends the module instead. The transport module then calls back with numbered events:
 * 1 asks for the card, 2 shows card details rendered as HTML, 3 offers a nominal either as free
 * numeric entry within a range or as a list of fixed amounts. Screen listeners answer each event
 * through the AnswerListener that came with it, and a chosen nominal starts payment with card
 * payment and processing modules bound to that same AnswerListener. The card series and number are
 * captured while event 2 details are rendered and are later sent as the payment's card number.
 */
package ru.torteza.module.input.ecards;

import i18n.B;

import java.awt.EventQueue;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import ru.torteza.app.context.ApplicationContext;
import ru.torteza.application.ContentScreenAdapter;
import ru.torteza.application.ContentScreenAdapterKbr;
import ru.torteza.application.ExtKeyboardAdapter;
import ru.torteza.application.tmm.Tmm;
import ru.torteza.cash.Sum;
import ru.torteza.ecard.AnswerListener;
import ru.torteza.ecard.TPOListener;
import ru.torteza.ecard.TransportModule;
import ru.torteza.ecard.model.AmountParameter;
import ru.torteza.ecard.model.BooleanParameter;
import ru.torteza.ecard.model.CompoundParameter;
import ru.torteza.ecard.model.DateTimeParameter;
import ru.torteza.ecard.model.Detail;
import ru.torteza.ecard.model.Display;
import ru.torteza.ecard.model.NumericParameter;
import ru.torteza.ecard.model.SubParameter;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.gui.screen.popup.wait.WaitScreen;
import ru.torteza.gui.useraction.UserAction;
import ru.torteza.gui2.screen.ActionType;
import ru.torteza.gui2.screen.CommonScreen;
import ru.torteza.gui2.screen.CommonScreenStore;
import ru.torteza.gui2.screen.ScreenAdapter;
import ru.torteza.hdw.dev.keyboard.ExtKeyboard;
import ru.torteza.input.model.Data;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.TransactionSum;
import ru.torteza.input.model.field.FieldSequence;
import ru.torteza.input.model.field.IdentityField;
import ru.torteza.input.model.field.InitException;
import ru.torteza.input.model.field.numeric.NumericField;
import ru.torteza.input.model.field.numeric.Range;
import ru.torteza.input.model.field.selector.SelectorField;
import ru.torteza.input.model.field.selector.SelectorItem;
import ru.torteza.input.model.field.selector.StaticStore;
import ru.torteza.input.model.field.text.Keyboard;
import ru.torteza.input.model.field.text.KeyboardType;
import ru.torteza.input.model.field.text.NumericRangeValidator;
import ru.torteza.input.model.screen.description.InfoScreenDescription;
import ru.torteza.input.model.screen.description.ScreenDescription;
import ru.torteza.input.model.screen.description.SumScreenDescription;
import ru.torteza.module.Restorable;
import ru.torteza.module.input.BaseInputModule;
import ru.torteza.module.input.DescriptionException;
import ru.torteza.module.input.Environment;
import ru.torteza.module.input.InitModuleHelper;
import ru.torteza.module.input.ModuleInitException;
import ru.torteza.module.payment.ECardsPaymentModule;
import ru.torteza.module.processing.ECardsProcessingModule;
import ru.torteza.module.utils.ExitDialogListener;

public class ECardsInputModule extends BaseInputModule {

    /**
     * Set by _start and read by every listener below for locale, the service's sum limits and the
     * payment modules, so callbacks are only usable after _start has run.
     */
    private Environment environment;
    /**
     * Created once with empty text in the constructor; _start sets the text before showing it.
     */
    private WaitScreen waitScreen;
    /**
     * Taken from the Tmm singleton at construction; it may be null, which _start checks before
     * use.
     */
    private TransportModule tm = Tmm.getInstance();
    /**
     * Filled only by inforRendering from a numeric parameter typed "Series"; if none was rendered
     * it stays null and string concatenation in toShowPaymentScreen writes the word null.
     */
    private String seriaCard;
    /**
     * Filled only by inforRendering from a numeric parameter typed "Systematic", with the same
     * null behaviour as seriaCard.
     */
    private String numberCard;

    public ECardsInputModule(ApplicationContext context) {
        super(context);
        waitScreen = ComponentFactory.getInstance().createWaitScreen("");
    }

    @Override
    protected void _start(Environment environment, Restorable restorablePool) throws DescriptionException, ModuleInitException {
        // Stored first so the listener callbacks started below can read it.
        this.environment = environment;
        waitScreen.setText("Ожидайте, идет выполнение операции");
        // The wait screen stays up until the first transport event; event 1 clears it with
        // showWait(null).
        context.showWait(waitScreen);
        if (tm != null) {
            // Each later step of the operation arrives as a callback on this listener rather than
            // as a return value.
            tm.start(new LocalTPOListener());
        } else {
            log.info("Transport module is not present, show error");
            // With no transport module the operation cannot run, so the error dialog's
            // ExitDialogListener closes this module.
            DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Error, B.get("Provider.ecard.nocm", environment.getLocale()), 10, DC.cases(8, environment.getLocale()), UserCase.Ok);
            dialog.addListener(new ExitDialogListener(this));
            context.showDialog(dialog);
        }
    }

    @Override
    protected void _restore() {
    }

    @Override
    protected SumScreenDescription _createSSD(Environment environment) {
        SumScreenDescription ssd = new SumScreenDescription();
        ssd.setType("sum");
        return ssd;
    }

    /**
     * Receives events, errors and the final result from the transport module; every event brings
     * an AnswerListener that the screens it opens use to reply.
     */
    private class LocalTPOListener implements TPOListener {

        @Override
        public void onEvent(int event, Detail detail, final AnswerListener al) {
            log.info("Event from transport module: event =" + event + " detail:" + detail);
            switch (event) {
                //отобразить экран запроса 
                case 1:
                    UserAction.getInstance().update();
                    log.info(">>>PRESENT_CARD_SCREEN");
                    // Clears the wait screen raised in _start so the card prompt can be shown.
                    context.showWait(null);
                    CommonScreen cs = CommonScreenStore.getScreen("card/info");
                    // The listener is attached before init, so it is already set even if init
                    // fails below.
                    cs.setListener(new LocalInputModuleListener(al));
                    try {
                        InfoScreenDescription isd = new InfoScreenDescription("info");
                        isd.setTitle(B.get("Provider.ecard.require.title", environment.getLocale()));
                        isd.setInfo(B.get("Provider.ecard.require.text", environment.getLocale()));
                        isd.setButtons(null);
                        // If init throws, the error is only logged and no screen is shown, so the
                        // transport module gets no answer from this event.
                        cs.init(isd, InitModuleHelper.buildScreenInit(environment, new HashMap<String, Object>()));
                        context.showScreen(new ContentScreenAdapter(cs));
                    } catch (InitException ex) {
                        log.error(ex, ex);
                    }
                    break;
                //отобразить информацию о карте
                case 2:
                    log.info(">>>SHOW_CARD_INFO_SCREEN");
                    try {
                        cs = CommonScreenStore.getScreen("info");
                        // Unlike event 1, this screen takes focus of the external keyboard and is
                        // shown through the keyboard-aware adapter.
                        ExtKeyboard.getInstance().getFocus(new ExtKeyboardAdapter(cs.getKeyboardListener()));
                        cs.setListener(new LocalInputModuleListener(al));
                        InfoScreenDescription isd = new InfoScreenDescription("info");
                        isd.setTitle(B.get("Provider.ecard.confirm.title", environment.getLocale()));
                        // With a null detail the info text stays unset; rendering also captures
                        // the card series and number used later by toShowPaymentScreen.
                        if (detail != null) {
                            isd.setInfo(inforRendering(detail.getDisplay()));
                            log.debug(isd.getInfo());
                        }
                        isd.setButtons(null);
                        cs.init(isd, InitModuleHelper.buildScreenInit(environment, new HashMap<String, Object>()));
                        context.showScreen(new ContentScreenAdapterKbr(cs));
                    } catch (InitException ex) {
                        log.info(ex, ex);
                    }
                    break;
                // Builds the allowed nominal range from the card's amount parameters, narrowed by
                // the service's own limits.
                case 3:
                    double minSum = 0.0;
                    double maxSum = 0.0;
                    double stepSum = 0.0;
                    double servMinSum = environment.getMenuItem().getService().getMinSum().getSum();
                    double servMaxSum = environment.getMenuItem().getService().getMaxSum().getSum();

                    if (detail.getDisplay().getAmountParameter() != null) {
                        // Parameters not sent keep 0.0, and the clamping below only raises the
                        // minimum and lowers the maximum, so a missing MaxAmount leaves the
                        // maximum at 0.
                        for (AmountParameter param : detail.getDisplay().getAmountParameter()) {
                            // A comma in the type is turned into a dot before comparing; a comma
                            // in the value is turned into a dot before parsing.
                            if ("MinAmount".equals(param.getType().replace(",", "."))) {
                                minSum = Double.parseDouble(param.getValue().replace(",", "."));
                            } else if ("MaxAmount".equals(param.getType().replace(",", "."))) {
                                maxSum = Double.parseDouble(param.getValue().replace(",", "."));
                            } else if ("StepAmount".equals(param.getType().replace(",", "."))) {
                                stepSum = Double.parseDouble(param.getValue().replace(",", "."));
                            }
                        }
                    }

                    // Example: card MinAmount 50 and MaxAmount 5000 with service limits 100 to
                    // 1000 gives a range of 100 to 1000.
                    if (minSum < servMinSum) {
                        minSum = servMinSum;
                    }
                    if (maxSum > servMaxSum) {
                        maxSum = servMaxSum;
                    }

                    // No step and a real range means free entry; otherwise a list. Example: min
                    // 100, max 1000, step 0 opens the numeric screen validating 100 to 1000.
                    if (stepSum == 0 && minSum != maxSum) {
                        log.info(">>>SHOW_SELECT_NOMINAL_SCREEN");

                        // The doubles are narrowed to float for the Range that createSd uses for
                        // both the help text and the validator.
                        ScreenDescription screenDescription = createSd(environment.getLocale(), new Range((float) minSum, (float) maxSum));
                        CommonScreen commonScreen = CommonScreenStore.getScreen("digital");
                        try {
                            commonScreen.init(screenDescription, InitModuleHelper.buildScreenInit(environment, new HashMap<String, Object>()));
                            // Unlike the other screens, the listener is set after init, so a
                            // failed init leaves no listener.
                            commonScreen.setListener(new LocalInputNominalListener(detail, al));
                            context.showScreen(new ContentScreenAdapter(commonScreen));
                        } catch (InitException ex) {
                            log.info(ex, ex);
                        }
                    } else {
                        log.info(">>>SHOW_SELECT_NOMINAL_SCREEN");

                        List<SelectorItem> items = new LinkedList<SelectorItem>();

                        // The list offers multiples of the step, or a single amount when there is
                        // no step.
                        if (stepSum != 0) {
                            // Starts at one step, stops before ten steps or past the maximum, and
                            // skips amounts below the minimum. Example: step 100, min 200, max
                            // 1000 gives 200, 300 up to 900; 1000 fails nom < 1000.
                            for (double nom = stepSum; nom < stepSum * 10 && nom <= maxSum; nom += stepSum) {
                                if (nom >= minSum) {
                                    Sum nominal = new Sum(nom);
                                    // The label is the Sum text and the value the plain double
                                    // text.
                                    SelectorItem si = new SelectorItem(nominal.toString(), Double.toString(nom));
                                    Map<String, Object> data = new HashMap<String, Object>();
                                    // The Sum under "#ecard.nominal" is the key
                                    // LocalSelectNominalListener reads back on Next.
                                    data.put("#ecard.nominal", nominal);
                                    si.setCustomData(data);
                                    Data d = new Data();
                                    // The transaction sum is carried as a float copy of the same
                                    // amount.
                                    d.setSum(new TransactionSum((float) nom));
                                    si.setData(d);
                                    items.add(si);
                                }
                            }
                        } else {
                            // Reached only when the step is 0 and minimum equals maximum, so the
                            // single item is that one amount.
                            Sum nominal = new Sum(minSum);
                            SelectorItem si = new SelectorItem(nominal.toString(), Double.toString(minSum));
                            Map<String, Object> data = new HashMap<String, Object>();
                            data.put("#ecard.nominal", nominal);
                            si.setCustomData(data);
                            Data d = new Data();
                            d.setSum(new TransactionSum((float) minSum));
                            si.setData(d);
                            items.add(si);
                        }

                        // The selector draws its items from a static store over the list built
                        // above.
                        SelectorField sf = new SelectorField();
                        sf.setStore(new StaticStore(items));
                        List<IdentityField> fields = new LinkedList<IdentityField>();
                        fields.add(sf);

                        ScreenDescription sd = new ScreenDescription("selector");
                        sd.setTitle(B.get("Module.input.ecard.select-nominal.title", environment.getLocale()));
                        sd.setSequence(new FieldSequence(fields));
                        sd.setButtons(InitModuleHelper.createKeyMap());
                        CommonScreen commonScreen1 = CommonScreenStore.getScreen(sd.getType());
                        try {
                            commonScreen1.init(sd, InitModuleHelper.buildScreenInit(environment, new HashMap<String, Object>()));
                            commonScreen1.setListener(new LocalSelectNominalListener(detail, al));
                            context.showScreen(new ContentScreenAdapter(commonScreen1));
                        } catch (InitException ex) {
                            log.info(ex, ex);
                        }
                    }
                    break;
                default:
                    break;
            }
        }

        /**
         * The field id "nominal" is the key LocalInputNominalListener reads; up to 5 integer and 2
         * decimal digits are allowed.
         */
        private ScreenDescription createSd(Locale locale, Range range) {
            ScreenDescription sd = new ScreenDescription("digital");
            sd.setDecor("info");
            sd.setTitle(B.get("Module.payment.ecard.enter-nominal.message", locale));
            sd.setButtons(null);
            NumericField nf = new NumericField();
            nf.setId("nominal");
            nf.setUnitCount(5);
            nf.setDecimalCount(2);
            // The help text shows the range's begin and end formatted as Sum.
            nf.setHelp("Минимальная сумма: " + new Sum(range.getBegin()) + "<br>" + "Максимальная сумма: " + new Sum(range.getEnd()));
            // A '.' separator keeps the entered text parseable by Double.parseDouble in
            // LocalInputNominalListener.
            nf.setKeyboard(new Keyboard(KeyboardType.Digital, '.'));
            // Entries outside the single given range are rejected by the validator.
            nf.setValidator(new NumericRangeValidator(Arrays.asList(range)));
            sd.setSequence(new FieldSequence(Arrays.asList((IdentityField) nf)));
            return sd;
        }

        @Override
        public void onError(long errCode, final String errMessage) {
            log.info("Error from transport module: code =" + errCode + " message:" + errMessage);
            EventQueue.invokeLater(new Runnable() {
                @Override
                public void run() {
                    // The transport module's message is shown as is; closing the dialog exits this
                    // module.
                    DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Error, errMessage, 10, DC.cases(8, environment.getLocale()), UserCase.Ok);
                    dialog.addListener(new ExitDialogListener(ECardsInputModule.this));
                    context.showDialog(dialog);
                }
            });
        }

        @Override
        public void onResult(Detail detail) {
            log.info("Result from transport module: detail =" + detail);
            cancel(null);
        }
    }

    /**
     * Serves the info screens of events 1 and 2, mapping screen actions to transport answers.
     */
    private class LocalInputModuleListener extends ScreenAdapter {

        private AnswerListener al;

        public LocalInputModuleListener(AnswerListener al) {
            this.al = al;
        }

        @Override
        public void onAction(String action, Map<String, Object> data, Runnable restore) {
            log.info("Action on wait screen: " + action);
            UserAction.getInstance().update();
            // Any action other than Next, including Prev and Exit, cancels: the transport module
            // is told "Cancel" before the module itself is cancelled.
            if (!ActionType.isNext(action)) {
                log.info("Cancel card module operation");
                al.onAction("Cancel");
                cancel(null);
            } else {
                log.info("Send netx action to tmm");
                // Next is passed on as "Enter" and the module stays open for the next transport
                // event.
                al.onAction("Enter");
            }
        }
    }

    /**
     * Builds HTML by string concatenation in a fixed section order, adding a blank line after each
     * section even when it is absent; a null display yields just "<html>". As a side effect it
     * records series and number, overwriting earlier values.
     */
    private String inforRendering(Display display) {
        String result = "<html>";
        log.debug(display);
        if (display != null) {
            //Тип транспортной карты
            if (display.getTransportCardType() != null) {
                result += display.getTransportCardType().getFullStringValue() + " (" + display.getTransportCardType().getCodeStringValue() + ")" + "<br>";
            }
            result += "<br>";
            if (display.getBooleanParameter() != null) {
                for (BooleanParameter bp : display.getBooleanParameter()) {
                    // Boolean.parseBoolean gives the first word only for "true" in any case;
                    // anything else, null included, gives the second.
                    result += bp.getStringValue() + " " + (Boolean.parseBoolean(bp.getValue()) ? "да" : "нет") + "<br>";
                }
            }
            result += "<br>";
            //Основные номерные реквизиты карты
            if (display.getNumericParameter() != null) {
                for (NumericParameter np : display.getNumericParameter()) {
                    result += np.getName() + " " + np.getValue() + "<br>";
                    // Only the types "Series" and "Systematic" are captured; other numeric
                    // parameters are just shown.
                    if ("Series".equals(np.getType())) {
                        seriaCard = np.getValue();
                    } else if ("Systematic".equals(np.getType())) {
                        numberCard = np.getValue();
                    }
                }
            }
            result += "<br>";
            //Сложные составные параметры
            if (display.getCompoundParameter() != null) {
                for (CompoundParameter cp : display.getCompoundParameter()) {
                    result += cp.getName() + "<br>";
                    if (cp.getSubParameter() != null) {
                        for (SubParameter sp : cp.getSubParameter()) {
                            // Only the names of sub-parameters are shown, not their values.
                            result += sp.getName() + "<br>";
                        }
                    }
                }
            }
            result += "<br>";
            //Денежные параметры
            if (display.getAmountParameter() != null) {
                for (AmountParameter ap : display.getAmountParameter()) {
                    result += ap.getName() + " " + ap.getValue() + "<br>";
                }
            }
            result += "<br>";
            //Процент скидки;
            if (display.getDiscountPercent() != null) {
                result += display.getDiscountPercent().getName() + " " + display.getDiscountPercent().getValue() + "<br>";
            }
            result += "<br>";
            //Параметры даты/времени  
            if (display.getDateTimeParameter() != null) {
                for (DateTimeParameter dtp : display.getDateTimeParameter()) {
                    // The date is printed as day.month.year with the values as returned, without
                    // padding.
                    result += dtp.getName() + " " + dtp.getDay() + "." + dtp.getMonth() + "." + dtp.getYear() + "<br>";
                }
            }
        }
        return result;
    }

    /**
     * Does nothing unless detail and its display are present, so the nominal screen simply stays
     * up otherwise. The card number entry id1 joins series and number with a space.
     */
    private void toShowPaymentScreen(Detail detail, final AnswerListener al, Sum oper) {
        if (detail != null && detail.getDisplay() != null) {
            log.info(">>>go to payment module with detail:" + detail);

            HashMap<String, Object> data = new HashMap<String, Object>();
            data.put("id1", new InputElement("id1", "Номер карты", seriaCard + " " + numberCard));

            // Both modules receive the same AnswerListener so payment and processing can reply to
            // the transport module; they are set on the environment before _startPayment reads it.
            environment.setPaymentModule(new ECardsPaymentModule((ApplicationContext) context, al));
            environment.setProcessingModule(new ECardsProcessingModule((ApplicationContext) context, al));
            // The chosen nominal is passed as the operation sum.
            _startPayment(environment, createSSD(environment), data, oper, null, null);
        }
    }

    private class LocalSelectNominalListener extends ScreenAdapter {

        private Detail detail;
        private AnswerListener al;

        public LocalSelectNominalListener(Detail detail, AnswerListener al) {
            this.detail = detail;
            this.al = al;
        }

        @Override
        public void onAction(String action, Map<String, Object> data, final Runnable restore) {
            log.info("Selector action: action = " + action);
            log.info("Data: " + data);
            // Prev or Exit cancels the operation; Next continues; any other action is ignored.
            if (ActionType.isPrev(action) || ActionType.isExit(action)) {
                log.info("Cancel card module operation");
                al.onAction("Cancel");
                cancel(null);
            } else if (ActionType.isNext(action)) {
                // Expects the selected item's "#ecard.nominal" Sum set when the list was built.
                Sum nominal = (Sum) data.get("#ecard.nominal");
                log.debug("selected nominal=" + nominal);
                toShowPaymentScreen(detail, al, nominal);
            }
        }

        /**
         * Updates the shared environment so later text lookups use the new locale.
         */
        public void onLocale(Locale l) {
            if (environment != null) {
                environment.setLocale(l);
            }
        }
    }

    private class LocalInputNominalListener extends ScreenAdapter {

        private Detail detail;
        private AnswerListener al;

        public LocalInputNominalListener(Detail detail, AnswerListener al) {
            this.detail = detail;
            this.al = al;
        }

        @Override
        public void onAction(String action, Map<String, Object> data, final Runnable restore) {
            log.info("Digital action: action = " + action);
            log.info("Data: " + data);
            // Prev or Exit cancels, Next continues to payment, other actions are ignored.
            if (ActionType.isPrev(action) || ActionType.isExit(action)) {
                log.info("Cancel card module operation");
                al.onAction("Cancel");
                cancel(null);
            } else if (ActionType.isNext(action)) {
                // The entered text from field "nominal" is parsed; example: "150.50" becomes a Sum
                // of 150.5.
                Sum nominal = new Sum(Double.parseDouble(((InputElement) data.get("nominal")).getValue()));
                log.debug("entered nominal=" + nominal);
                toShowPaymentScreen(detail, al, nominal);
            }
        }

        /**
         * Same locale handling as the selector listener, on the shared environment.
         */
        public void onLocale(Locale l) {
            if (environment != null) {
                environment.setLocale(l);
            }
        }
    }
}

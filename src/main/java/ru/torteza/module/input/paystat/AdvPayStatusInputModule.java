/*
 * Shows a one-screen form built from the "paystatus" utility description, collects account, sum,
 * date and an optional document number, and then runs a background server lookup of the matching
 * operation. _start loads and checks the form and shows the "letter" screen with the point id as a
 * parameter. LocalScreenListener checks the date window and hands a RequestTask to the task
 * executor. RequestTask calls findOperationAdv and shows a dialog chosen by the result state; from
 * that dialog an OK can start RequestAccountTask. The cancel field keeps the cancel runnable from
 * the latest screen action, so later error dialogs and result handling can send the user back to
 * the form.
 */
package ru.torteza.module.input.paystat;

import i18n.B;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.torteza.app.context.ApplicationContext;
import ru.torteza.app.task.Task;
import ru.torteza.application.ContentScreenAdapterKbr;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.gui.screen.popup.dialog.screen.ScreenPopupDialog;
import ru.torteza.gui2.screen.ActionType;
import ru.torteza.gui2.screen.CommonScreen;
import ru.torteza.gui2.screen.CommonScreenStore;
import ru.torteza.gui2.screen.ScreenAdapter;
import ru.torteza.gui2.screen.ScreenHelper;
import ru.torteza.gui2.screen.ScreenInit;
import ru.torteza.gui2.screen.ScreenListener;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.field.InitException;
import ru.torteza.input.model.form.Form;
import ru.torteza.input.model.screen.description.ScreenDescription;
import ru.torteza.input.model.screen.description.SumScreenDescription;
import ru.torteza.module.ModuleHelper;
import ru.torteza.module.Restorable;
import ru.torteza.module.input.BaseInputModule;
import ru.torteza.module.input.DescriptionException;
import ru.torteza.module.input.Environment;
import ru.torteza.module.input.InitModuleHelper;
import ru.torteza.module.input.ModuleInitException;
import ru.torteza.module.input.chcopy.RequestAccountTask;
import ru.torteza.module.input.universal.FormHelper;
import ru.torteza.parser.ParseException;
import ru.torteza.srv.api.oth.FindOperationResult;
import ru.torteza.srv.connector.ConnectorException;

public class AdvPayStatusInputModule extends BaseInputModule {

    /**
     * Set in _start and read later by result dialogs for the dealer support text and by
     * RequestAccountTask.
     */
    private Environment environment;
    /**
     * Null until the first screen action; replaced on every action.
     */
    private Runnable cancel;

    public AdvPayStatusInputModule(ApplicationContext context) {
        super(context);
    }
    /**
     * Shared by every instance; it parses typed dates and formats the date string that is sent to
     * the server.
     */
    private static final SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");

    @Override
    protected void _start(Environment environment, Restorable reload) throws DescriptionException, ModuleInitException {
        this.environment = environment;
        try {
            // The description is resolved for the environment's locale.
            Form form = FormHelper.parseUtility("paystatus", environment.getLocale());
            List<ScreenDescription> screens = form.getScreenSequence().getScreens();
            // Exactly one screen is accepted; the ParseException is turned into a
            // DescriptionException by the catch below.
            if (screens.size() != 1) {
                throw new ParseException("Wrong number of screens");
            }
            int nFields = screens.get(0).getSequence().getFields().size();
            // The bounds are inclusive: 4, 5 or 6 fields pass, while 3 or 7 fail.
            if (nFields < 4 || nFields > 6) {
                throw new ParseException("Wrong number of fields: " + nFields);
            }

            // Параметры, передаваемые в экранное поле
            Map<String, Object> params = new HashMap<String, Object>();
            // The point id goes to the screen as text, for example id 15 becomes "15".
            params.put("point", new InputElement("point", "point", "" + environment.getPoint().getId()));

            ScreenDescription screenDesc = screens.get(0);
            CommonScreen screen = CommonScreenStore.getScreen("letter", screenDesc.getDecor());
            // The third processBack argument is true only when the module is started with a reload
            // target.
            screen.init(ScreenHelper.processBack(screenDesc, true, reload != null), InitModuleHelper.buildScreenInit(environment, params));
            screen.setListener(new LocalScreenListener());
            context.showScreen(new ContentScreenAdapterKbr(screen));

        } catch (InitException ex) {
            throw new ModuleInitException(ex);
        } catch (ParseException ex) {
            throw new DescriptionException(ex);
        }
    }

    @Override
    protected void _restore() {
    }

    @Override
    protected SumScreenDescription _createSSD(Environment environment) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Handles popup requests and form actions coming from the main screen.
     */
    private class LocalScreenListener extends ScreenAdapter {

        /**
         * Builds the popup from the type and decor in its description; when the factory returns
         * null or init fails, the listener still gets an "Exit" action, so the caller is always
         * answered.
         */
        public void showPopup(ScreenDescription screenDesc, ScreenInit screenInit, ScreenListener screenListener) {
            CommonScreen popupScreen = ComponentFactory.getInstance().create(screenDesc.getType(), screenDesc.getDecor());
            try {
                if (popupScreen != null) {
                    popupScreen.init(screenDesc, screenInit);
                    context.showDialog(new ScreenPopupDialog(popupScreen, 30, "Exit", true, screenListener));
                    return;
                }
            } catch (InitException ex) {
            }
            // Reached when popupScreen is null or its init threw; the caught InitException is
            // dropped.
            screenListener.onAction("Exit", Collections.EMPTY_MAP, null);
        }

        public void onAction(String action, Map<String, Object> data, Runnable cancelListener) {
            // Stored before any branch so the validation dialogs below and RequestTask.onResult
            // can return to the form.
            cancel = cancelListener;
            if (ActionType.isNext(action)) {
                log.info(data);
                InputElement account = (InputElement) data.get("account");
                InputElement sumElement = (InputElement) data.get("sum");
                InputElement date = (InputElement) data.get("date");
                // doc may be absent from the data and is null-checked further down; account, sum
                // and date are used without a check.
                InputElement doc = (InputElement) data.get("doc");

                String strSum = sumElement.getValue();
                // The amount is converted to hundredths, for example "12.34" becomes 1234; an
                // empty or null string gives null, which leaves the sum out of the lookup.
                final Integer sum = ((strSum != null && !strSum.isEmpty()) ? Math.round(Float.parseFloat(strSum) * 100) : null);
                final Date parsedDate;
                try {
                    // An all-digit value counts days back from now with the time of day kept, so
                    // "7" means seven days ago; any other text must match dd.MM.yyyy.
                    if (date.getValue().matches("\\d+")) {
                        Calendar calendar = new GregorianCalendar();
                        calendar.add(Calendar.DAY_OF_YEAR, -Integer.parseInt(date.getValue()));
                        parsedDate = calendar.getTime();
                    } else {
                        parsedDate = sdf.parse(date.getValue());
                    }

                    Calendar calendar = new GregorianCalendar();
                    // Future dates are rejected. A typed date parses to midnight, so today's date
                    // passes.
                    if (parsedDate.after(calendar.getTime())) {
                        DialogScreen ds = createErrorDialog("Provider.paystat.date.error");
                        context.showDialog(ds);
                        ModuleHelper.invoke(cancel);
                        return;
                    }

                    // The window reaches back two years from the current moment. A typed date
                    // exactly two years back parses to midnight, which is before the limit, so it
                    // is rejected.
                    calendar.add(Calendar.YEAR, -2);
                    if (parsedDate.before(calendar.getTime())) {
                        DialogScreen ds = createErrorDialog("Provider.paystat.date.error");
                        context.showDialog(ds);
                        ModuleHelper.invoke(cancel);
                        return;
                    }
                } catch (java.text.ParseException ex) {
                    DialogScreen ds = createErrorDialog("Provider.paystat.date.failure");
                    context.showDialog(ds);
                    ModuleHelper.invoke(cancel);
                    return;
                }

                String bigDocNum = null;
                if (doc != null) {
                    bigDocNum = doc.getValue();
                }

                // The date is reformatted as dd.MM.yyyy, so a days-back entry loses its time of
                // day; the arguments go in the order document, date, account, sum.
                context.getTaskExecutor().execute(new RequestTask(bigDocNum, sdf.format(parsedDate), account.getValue(), sum));
            } else { // отмена
                // Any action other than next cancels the whole module.
                AdvPayStatusInputModule.this.cancel(null);
            }
        }

        /**
         * Builds an error dialog with the localized text for textCode and an OK button.
         */
        private DialogScreen createErrorDialog(String textCode) {
            return ComponentFactory.getInstance().createDialog(DialogType.Error, B.get(textCode), 10, DC.cases(1), UserCase.Ok);
        }
    }

    /**
     * execute returns either the server result or the ConnectorException it caught, and onResult
     * branches on that type.
     */
    private class RequestTask implements Task {

        private String account;
        private Integer sum;
        private String date;
        private String bigCheckNumber;

        public RequestTask(String bigCheckNumber, String date, String account, Integer sum) {
            this.account = account;
            this.sum = sum;
            this.date = date;
            this.bigCheckNumber = bigCheckNumber;
        }

        public String getMessage() {
            return B.get("Request.wait");
        }

        public Object execute() {
            // Logged before the selection below clears fields, so the entered values appear in the
            // log.
            log.info("Make request, data=" + account + ", " + sum + ", " + date);
            try {
                // A 12-character document number takes priority and clears the other criteria.
                // Otherwise, when date, account and sum are all set, the document number is
                // dropped. For example, doc "123" with sum 1234 is sent without the document
                // number. In any other case every value is sent as it is.
                if (bigCheckNumber != null && bigCheckNumber.length() == 12) {
                    date = null;
                    account = null;
                    sum = null;
                } else if (date != null && account != null && sum != null) {
                    bigCheckNumber = null;
                }
                return context.getServerConnector().findOperationAdv(bigCheckNumber, date, account, sum);
            } catch (ConnectorException ex) {
                // The exception is returned rather than thrown so that onResult can report it.
                return ex;
            }
        }

        public void onResult(Object object) {
            log.info(object);
            if (object instanceof FindOperationResult) {
                final FindOperationResult result = (FindOperationResult) object;
                DialogScreen ds;
                // State 60 produces a question dialog that names the found service. Any other
                // state produces an info dialog whose text key ends with the state number and
                // which is formatted with the dealer support text.
                if (result.getState() == 60) {
                    ds = ComponentFactory.getInstance().createDialog(DialogType.Question, MessageFormat.format(B.get("Provider.paystat.success"), result.getService()), 20, DC.cases(13), UserCase.Ok);
                } else {
                    ds = ComponentFactory.getInstance().createDialog(DialogType.Info, MessageFormat.format(B.get("Provider.paystat.state." + result.getState()), environment.getDealer().getSupport()), 20, DC.cases(23), UserCase.Cancel);
                }
                // On OK, RequestAccountTask is started with the operation id as text. Otherwise a
                // negative state returns to the form and a non-negative state cancels the module.
                ds.addListener(new DialogListener() {

                    public void dialogClosed(UserCase userCase) {
                        if (UserCase.Ok.equals(userCase)) {
                            RequestAccountTask task = new RequestAccountTask(environment, context, result.getIdOperation() + "", null, cancel);
                            context.getTaskExecutor().execute(task);
                        } else {
                            if (result.getState() < 0) {
                                ModuleHelper.invoke(cancel);
                            } else {
                                AdvPayStatusInputModule.this.cancel(null);
                            }
                        }
                    }
                });

                context.showDialog(ds);
            } else {
                // Any object that is not a result is taken to be the exception returned by
                // execute.
                Exception e = (Exception) object;
                log.error("Сбой при онлайн запросе", e);
                DialogScreen ds = ComponentFactory.getInstance().createDialog(DialogType.Error, B.get("Request.failure.connect"), 10, DC.cases(1), UserCase.Ok);
                context.showDialog(ds);
                ModuleHelper.invoke(cancel);
            }
        }
    }
}

/*
 * Shows the one-screen "paystatus" form and looks up a recent payment operation by point, document
 * number, date, account and sum. _start checks that the form has one screen with four or five
 * fields and shows it with the point id as a parameter. LocalScreenListener checks a three-day
 * date window, the document range and the point range before it hands RequestTask to the task
 * executor. RequestTask calls findOperation and shows an info dialog chosen by the result state.
 * On a negative state that dialog leads back to the form, and on any other state it gets an
 * ExitDialogListener.
 */
package ru.torteza.module.input.paystat;

import i18n.B;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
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
import ru.torteza.gui2.screen.ActionType;
import ru.torteza.gui2.screen.CommonScreen;
import ru.torteza.gui2.screen.CommonScreenStore;
import ru.torteza.gui2.screen.ScreenAdapter;
import ru.torteza.gui2.screen.ScreenHelper;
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
import ru.torteza.module.input.universal.FormHelper;
import ru.torteza.module.utils.ExitDialogListener;
import ru.torteza.parser.ParseException;
import ru.torteza.srv.api.oth.FindOperationResult;
import ru.torteza.srv.connector.ConnectorException;

public class PayStatusInputModule extends BaseInputModule {

    /**
     * One shared instance handles both parsing the typed date and formatting the request date.
     */
    private static final SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
    private Environment environment;

    public PayStatusInputModule(ApplicationContext context) {
        super(context);
    }

    @Override
    protected void _start(Environment environment, Restorable parent) throws DescriptionException, ModuleInitException {
        this.environment = environment;
        try {
            Form form = FormHelper.parseUtility("paystatus", environment.getLocale());
            List<ScreenDescription> screens = form.getScreenSequence().getScreens();
            if (screens.size() != 1) {
                throw new ParseException("Wrong number of screens");
            }
            int nFields = screens.get(0).getSequence().getFields().size();
            // Only 4 or 5 fields are accepted.
            if (nFields < 4 || nFields > 5) {
                throw new ParseException("Wrong number of fields: " + nFields);
            }

            // Параметры, передаваемые в экранное поле
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("point", new InputElement("point", "point", "" + environment.getPoint().getId()));

            // This is the same first screen that was checked above, reached through the form
            // again.
            CommonScreen screen = CommonScreenStore.getScreen("letter", form.getScreenSequence().getScreens().get(0).getDecor());
            screen.init(ScreenHelper.processBack(screens.get(0), true, parent != null), InitModuleHelper.buildScreenInit(environment, params));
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

    private class LocalScreenListener extends ScreenAdapter {

        public void onAction(String action, Map<String, Object> data, Runnable cancelListener) {
            // Writes the cancelListener field that the module inherits; the error paths and the
            // result dialogs invoke it to return to the form.
            PayStatusInputModule.this.cancelListener = cancelListener;
            if (ActionType.isNext(action)) {
                log.info(data);
                InputElement account = (InputElement) data.get("account");
                InputElement sumElement = (InputElement) data.get("sum");
                InputElement date = (InputElement) data.get("date");
                InputElement doc = (InputElement) data.get("doc");
                // The form may supply its own point; otherwise the environment's point is used
                // below.
                InputElement point = (InputElement) data.get("point");

                // A sum is required here; "12.34" becomes 1234 hundredths.
                final int sum = Math.round(Float.parseFloat(sumElement.getValue()) * 100);
                final Date parsedDate;
                try {
                    // Digits alone count days back from now, for example "2" means two days ago at
                    // the current time; other text must match dd.MM.yyyy.
                    if (date.getValue().matches("\\d+")) {
                        Calendar calendar = new GregorianCalendar();
                        calendar.add(Calendar.DAY_OF_YEAR, -Integer.parseInt(date.getValue()));
                        parsedDate = calendar.getTime();
                    } else {
                        parsedDate = sdf.parse(date.getValue());
                    }

                    Calendar calendar = new GregorianCalendar();
                    if (parsedDate.after(calendar.getTime())) {
                        DialogScreen ds = ComponentFactory.getInstance().createDialog(DialogType.Error, B.get("Provider.paystat.date.error"), 10, DC.cases(1), UserCase.Ok);
                        context.showDialog(ds);
                        ModuleHelper.invoke(cancelListener);
                        return;
                    }

                    // The limit is three days before the current moment. At noon on day D, a typed
                    // D-3 parses to midnight, falls before the limit and is rejected, so typed
                    // dates D-2 to D pass.
                    calendar.add(Calendar.DAY_OF_MONTH, -3);
                    if (parsedDate.before(calendar.getTime())) {
                        DialogScreen ds = ComponentFactory.getInstance().createDialog(DialogType.Error,
                                B.get("Provider.paystat.date.error"), 10, DC.cases(1), UserCase.Ok);
                        context.showDialog(ds);
                        ModuleHelper.invoke(cancelListener);
                        return;
                    }
                } catch (java.text.ParseException ex) {
                    DialogScreen ds = ComponentFactory.getInstance().createDialog(DialogType.Error, B.get("Provider.paystat.date.failure"), 10, DC.cases(1), UserCase.Ok);
                    context.showDialog(ds);
                    ModuleHelper.invoke(cancelListener);
                    return;
                }

                Integer docNum = null;
                // Only 1 to 5 digits are read as a document number. Other text such as "A1" or
                // "123456" is ignored and leaves docNum null. Parsed values outside 1..32500, such
                // as "0" or "40000", show an error.
                if (doc != null && doc.getValue().matches("^\\d{1,5}$")) {
                    docNum = Integer.parseInt(doc.getValue());
                    if (docNum < 1 || docNum > 32500) {
                        DialogScreen ds = ComponentFactory.getInstance().createDialog(DialogType.Error, B.get("Provider.paystat.doc.error"), 10, DC.cases(1), UserCase.Ok);
                        context.showDialog(ds);
                        ModuleHelper.invoke(cancelListener);
                        return;
                    }
                }
                // The range check keeps the later cast to short exact, since 32000 is below the
                // short maximum of 32767.
                int pointId = point == null ? PayStatusInputModule.this.environment.getPoint().getId() : Integer.parseInt(point.getValue());
                if (pointId < 1 || pointId > 32000) {
                    DialogScreen ds = ComponentFactory.getInstance().createDialog(DialogType.Error, B.get("Provider.paystat.point.error"), 10, DC.cases(1), UserCase.Ok);
                    context.showDialog(ds);
                    ModuleHelper.invoke(cancelListener);
                    return;
                }

                // The arguments go in the order account, sum in hundredths, dd.MM.yyyy date,
                // document number or null, and point.
                context.getTaskExecutor().execute(new RequestTask(account.getValue(), sum, sdf.format(parsedDate), docNum, (short) pointId));
            } else { // отмена
                PayStatusInputModule.this.cancel(null);
            }
        }
    }

    private class RequestTask implements Task {

        private final String account;
        private final Integer sum;
        private final String date;
        private final Integer checkNumber;
        private final Short point;

        /**
         * The int sum is boxed into the Integer field.
         */
        public RequestTask(String account, int sum, String date, Integer checkNumber, short point) {
            this.account = account;
            this.sum = sum;
            this.date = date;
            this.checkNumber = checkNumber;
            this.point = point;
        }

        public String getMessage() {
            return B.get("Request.wait");
        }

        public Object execute() {
            log.info("Make request, data=" + account + ", " + sum + ", " + date + ", " + checkNumber + ", " + point);
            try {
                // The connector receives point, check number, date, account and sum, in that
                // order; a ConnectorException is returned as the result.
                return context.getServerConnector().findOperation(point, checkNumber, date, account, sum);
            } catch (ConnectorException ex) {
                return ex;
            }
        }

        public void onResult(Object object) {
            log.info(object);
            if (object instanceof FindOperationResult) {
                // Exactly one of dl and exitDialogListener is set below, and that one is attached
                // to the dialog.
                ExitDialogListener exitDialogListener = null;
                FindOperationResult result = (FindOperationResult) object;
                // The text key ends with the result state number and is formatted with the dealer
                // support text.
                DialogScreen ds = ComponentFactory.getInstance().createDialog(DialogType.Info, MessageFormat.format(B.get("Provider.paystat.state." + result.getState()), environment.getDealer().getSupport()), 20, DC.cases(1), UserCase.Ok);
                DialogListener dl = null;
                // A negative state sends the user back to the form when the dialog closes; any
                // other state hands closing to ExitDialogListener with this module.
                if (result.getState() < 0) {
                    dl = new DialogListener() {

                        public void dialogClosed(UserCase userCase) {
                            ModuleHelper.invoke(cancelListener);
                        }
                    };
                } else {
                    exitDialogListener = new ExitDialogListener(PayStatusInputModule.this);
                }
                ds.addListener(dl != null ? dl : exitDialogListener);
                context.showDialog(ds);
            } else {
                Exception e = (Exception) object;
                log.error("Сбой при онлайн запросе", e);
                // Unlike the other dialogs in this file, the case set here is built for the
                // environment locale.
                DialogScreen ds = ComponentFactory.getInstance().createDialog(DialogType.Error,
                        B.get("Request.failure.connect"),
                        10, DC.cases(1, environment.getLocale()), UserCase.Ok);
                context.showDialog(ds);
                ModuleHelper.invoke(cancelListener);
            }
        }
    }
}

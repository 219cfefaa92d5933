/*
 * Runs the receipt-copy input flow: it names the menu service, then either shows a one-screen
 * entry form or, when the printer reports an error, only an error dialog. The form comes from the
 * "checkcopy" utility description and is drawn on a "letter" screen; the screen decor can be
 * overridden from application defaults. When the user presses Next, the inner listener reads the
 * "number" and "pin" inputs and hands them to a RequestAccountTask on the context's task executor.
 * Any other action cancels the module.
 */
package ru.torteza.module.input.chcopy;

import i18n.B;

import java.util.HashMap;
import java.util.Map;

import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.app.context.ApplicationContext;
import ru.torteza.application.ContentScreenAdapterKbr;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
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
import ru.torteza.module.Restorable;
import ru.torteza.module.input.BaseInputModule;
import ru.torteza.module.input.DescriptionException;
import ru.torteza.module.input.Environment;
import ru.torteza.module.input.InitModuleHelper;
import ru.torteza.module.input.ModuleInitException;
import ru.torteza.module.input.universal.FormHelper;
import ru.torteza.module.utils.ExitDialogListener;
import ru.torteza.parser.ParseException;

public class CheckCopyInputModule extends BaseInputModule {

    public CheckCopyInputModule(ApplicationContext context) {
        super(context);
    }

    /**
     * Set in _start and read by the screen listener when it builds the request task, so _start
     * must run before any screen action arrives.
     */
    private Environment environment;

    @Override
    protected void _start(Environment environment, Restorable restorable) throws DescriptionException, ModuleInitException {
        this.environment = environment;
        // The service name is set before the printer check, so it is updated in both branches.
        environment.getMenuItem().getService().setName(B.get("Provider.chcopy.service.name", environment.getLocale()));
        if (!environment.isPrinterError()) {
            try {
                Form form = FormHelper.parseUtility("checkcopy", environment.getLocale());

                // The layout below always reads screen 0, so a description with zero or several
                // screens is rejected as a ParseException, which surfaces as a
                // DescriptionException.
                if (form.getScreenSequence().getScreens().size() != 1) {
                    throw new ParseException("Wrong number of screens");
                }

                // A non-null, non-empty configured decor wins; for null or "" the decor of the
                // single screen description is used instead.
                String defaultCheckFormDecor = AppDefaults.getInstance().getStringValue("Module.input.check.copy.decor");
                CommonScreen screen = CommonScreenStore.getScreen("letter",
                        defaultCheckFormDecor != null && !defaultCheckFormDecor.isEmpty() ? defaultCheckFormDecor : ((ScreenDescription) form.getScreenSequence().getScreens().get(0)).getDecor());
                // The back-button handling of the description depends on whether the module is
                // being restored, that is, whether restorable is non-null; the screen init starts
                // from an empty extra-parameter map.
                screen.init(ScreenHelper.processBack((ScreenDescription) form.getScreenSequence().getScreens().get(0), true, restorable != null), InitModuleHelper.buildScreenInit(environment, new HashMap()));
                // The listener is attached before the screen is shown, so no action can arrive
                // without it.
                screen.setListener(new LocalScreenListener());
                context.showScreen(new ContentScreenAdapterKbr(screen));
            } catch (InitException ex) {
                throw new ModuleInitException(ex);
            } catch (ParseException ex) {
                throw new DescriptionException(ex);
            }
        } else {
            // With a printer error no form is shown; the dialog carries an ExitDialogListener
            // bound to this module.
            DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Error,
                    B.get("Provider.chcopy.error.paper"),
                    10, DC.cases(8), UserCase.Ok);
            dialog.addListener(new ExitDialogListener(this));
            context.showDialog(dialog);
        }
    }

    /**
     * No state of its own is kept between runs, so there is nothing to restore.
     */
    @Override
    protected void _restore() {
    }

    @Override
    protected SumScreenDescription _createSSD(Environment environment) {
        // Throws on every call; this module builds its screen in _start and does not use a sum
        // screen description.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    private class LocalScreenListener extends ScreenAdapter {

        @Override
        public void onAction(String action, Map<String, Object> storeMap, Runnable cancelAction) {
            // The cancel action is stored before branching, so it is available whatever the action
            // is.
            cancelListener = cancelAction;
            if (ActionType.isNext(action)) {
                // The store map must hold InputElement entries under "number" and "pin"; a missing
                // entry fails with a NullPointerException at getValue below.
                InputElement numberElement = (InputElement) storeMap.get("number");
                InputElement pinElement = (InputElement) storeMap.get("pin");
                // The cancel action is passed along so that the task can return the user to the
                // form when the request fails.
                context.getTaskExecutor().execute(new RequestAccountTask(environment, context, numberElement.getValue(), pinElement.getValue(), cancelAction));
            } else {
                // Every action other than Next, Prev included, cancels the whole module.
                cancel(null);
            }
        }
    }
}

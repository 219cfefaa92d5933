/*
 * Handles actions on the fullness update screen. Next shows a confirmation dialog, previous or
 * exit restores the parent, and any other action runs the cancel listener. When the dialog closes,
 * the screen's input values are parsed and passed to an UpdateCustomFullnessTask on the coffee
 * context's executor. onAction stores data and cancelListener so the dialog listener can use them
 * later.
 */
package ru.torteza.module.input.ntscoffee;

import i18n.B;

import java.util.Locale;
import java.util.Map;

import ru.torteza.app.context.ApplicationContext;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.gui2.screen.ActionType;
import ru.torteza.gui2.screen.ScreenAdapter;
import ru.torteza.input.model.InputElement;
import ru.torteza.module.ModuleHelper;
import ru.torteza.module.Restorable;
import ru.torteza.module.input.Environment;

public class UpdateFullnessScreenListener extends ScreenAdapter {
    private Restorable parent;
    private ApplicationContext context;
    private Environment env;
    private Runnable cancelListener;
    private Map<String, Object> data;
    private CoffeeContextStub coffeeContext;

    public UpdateFullnessScreenListener(Restorable parent, ApplicationContext context, Environment env) {
        this.parent = parent;
        this.context = context;
        this.env = env;
        coffeeContext = new CoffeeContextStub(context);
    }

    public void onAction(String action, Map<String, Object> data, Runnable cancelListener) {
        this.cancelListener = cancelListener;
        this.data = data;
        if (ActionType.isNext(action)) {
            DialogScreen dialog =
                ComponentFactory.getInstance().createDialog(
                    DialogType.Custom,
                    B.get("Module.input.coffee.message.update-fullness.mode", env.getLocale()),
                    10,
                    DC.cases(28),
                    UserCase.Ok
                );
            dialog.addListener(new LocalDialogListener());
            context.showDialog(dialog);
        } else if (ActionType.isPrev(action) || ActionType.isExit(action)) {
            parent.restore();
        } else {
            ModuleHelper.invoke(cancelListener);
        }
    }

    private class LocalDialogListener implements DialogListener {
        public void dialogClosed(UserCase userCase) {
            try {
                // The keys container, fullness, curr-fullness and curr-range must hold
                // InputElements with numeric values. A missing key or a bad number throws into the
                // catch, which prints the trace and runs the cancel listener.
                InputElement container = (InputElement) data.get("container");
                InputElement fullness = (InputElement) data.get("fullness");
                InputElement currFullness = (InputElement) data.get("curr-fullness");
                InputElement currRange = (InputElement) data.get("curr-range");

                double curr = Double.parseDouble(currFullness.getValue());
                // Closing with Cancel drops the current level, so the task writes only the new
                // amount instead of adding it to the current level.
                if (userCase == UserCase.Cancel) {
                    curr = 0.0;
                }

                // The entered container number is reduced by one, and the amount is fullness times
                // range; for example, container "3", fullness "0.5" and range "4" give container 2
                // and amount 2.0.
                coffeeContext.getTaskExecutor().execute(new UpdateCustomFullnessTask(parent, context, env,
                    Integer.parseInt(container.getValue()) - 1,
                    Double.parseDouble(fullness.getValue()) * Integer.parseInt(currRange.getValue()),
                    curr));
            } catch (Exception ex) {
                ex.printStackTrace();
                ModuleHelper.invoke(cancelListener);
            }
        }
    }

    public void onLocale(Locale locale) {
    }

    public void onRedirect(int serviceId) {
    }
}

/*
 * Adds an amount to the fullness of one coffee machine container after checking that the machine
 * is not in an error state, then shows the outcome in a dialog. execute returns the status when it
 * is an error state, a localized success String after the update, or the thrown exception.
 * onResult sends everything except a non-error status to showError. Once the user closes that
 * dialog, it starts a FullnessUpdateTask with the same parent, context and environment.
 */
package ru.torteza.module.input.ntscoffee;

import coffee.machine.api.CoffeeMachine;
import coffee.machine.model.StatusCM;

import i18n.B;

import org.apache.log4j.Logger;

import ru.torteza.app.ProblemNotifier;
import ru.torteza.app.context.ApplicationContext;
import ru.torteza.app.task.Task;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.module.Restorable;
import ru.torteza.module.input.Environment;
import ru.torteza.system.util.ErrorStringUtil;

public class UpdateCustomFullnessTask implements Task {
    private Restorable parent;
    private ApplicationContext context;
    private Environment env;
    private Logger log;
    private int container;
    private double fullness;
    private double currFullness;
    private CoffeeContextStub coffeeContext;

    public UpdateCustomFullnessTask(Restorable parent, ApplicationContext context, Environment env, int container, double fullness,
                              double currFullness) {
        this.parent = parent;
        this.context = context;
        log = Logger.getLogger("pay");
        this.container = container;
        this.fullness = fullness;
        this.currFullness = currFullness;
        this.env = env;
        // The executor from this context runs the follow-up task started in showError.
        coffeeContext = new CoffeeContextStub(context);
    }

    public String getMessage() {
        return B.get("Module.input.coffee.request.wait", env.getLocale());
    }

    public Object execute() {
        log.info("Start coffemat status task");
        try {
            StatusCM status = CoffeeMachine.getDefaultInstance().getStatus();
            // A null status throws here, and the catch returns that exception instead.
            if (status.getMode() == 0 || status.getMode() == -1 || status.getStatus() == 1001) {
                return status;
            } else {
                log.info("Update fullness CONT=" + container + " FULL=" + fullness + " CURR-FULL=" + currFullness);
                // The new level is the entered amount plus the current level; for example,
                // fullness 2.5 and currFullness 1.0 write 3.5.
                CoffeeMachine.getDefaultInstance().updateFullness(container, fullness + currFullness);
                return B.get("Module.input.coffee.message.update-fullness.success", env.getLocale());
            }
        } catch (Exception ex) {
            log.error(ex, ex);
            return ex;
        }
    }

    public void onResult(Object object) {
        log.info("Recived answer: " + object);
        // The success String is not a StatusCM, so it also reaches showError and becomes the
        // dialog message; a StatusCM outside the error states is only logged.
        if (object != null && object instanceof StatusCM) {
            StatusCM statusCM = (StatusCM) object;
            if (statusCM.getMode() == 0 || statusCM.getMode() == -1 || statusCM.getStatus() == 1001) {
                log.info("Status error ");
                showError(object);
            } else {
                log.info("Status ok ");
            }
        } else {
            showError(object);
        }
    }

    private void showError(Object object) {
        // Reported only once, so repeated failures do not raise repeated notifications; the
        // success message (a String) is no problem.
        if (!(object instanceof String)) {
            ProblemNotifier.notifyProblemOnce(ErrorStringUtil.getErrorEventMessageByObject(object));
        }
        log.info("Show  error screen");
        DialogScreen dialog =
            ComponentFactory
                .getInstance()
                .createDialog(
                    DialogType.Custom,
                    ErrorStringUtil.getErrorDialogMessageByObject(env.getLocale(), object),
                    10,
                    DC.cases(1),
                    UserCase.Ok);
        dialog.addListener(new DialogListener() {
            public void dialogClosed(UserCase userCase) {
                // Runs on every close, whatever userCase is, so each outcome leads to a
                // FullnessUpdateTask.
                coffeeContext.getTaskExecutor().execute(new FullnessUpdateTask(parent, context, env));
            }
        });
        context.showDialog(dialog);
    }
}

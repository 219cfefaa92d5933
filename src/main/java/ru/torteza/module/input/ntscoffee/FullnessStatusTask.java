/*
 * Reads the coffee machine status and, when the machine is ready, prints a container fullness
 * report through the printer queue. execute returns either the StatusCM or the caught exception.
 * onResult branches on that object and shows an error dialog when the status is not ready or the
 * call failed. getMessage supplies the localized wait text shown while the task runs.
 */
package ru.torteza.module.input.ntscoffee;

import coffee.machine.api.CoffeeMachine;
import coffee.machine.model.StatusCM;

import i18n.B;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.app.ProblemNotifier;
import ru.torteza.app.context.ApplicationContext;
import ru.torteza.app.task.Task;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.hardware.device.print.CustomData;
import ru.torteza.system.util.ErrorStringUtil;

public class FullnessStatusTask implements Task {

    private ApplicationContext context;
    private Locale locale;
    private Logger log;

    public FullnessStatusTask(ApplicationContext context, Locale locale, Logger log) {

        this.context = context;
        this.locale = locale;
        this.log = log;
    }

    @Override
    public String getMessage() {
        return B.get("Module.input.coffee.request.wait", locale);
    }

    @Override
    public Object execute() {
        log.info("Start coffemat status task");
        try {
            StatusCM status = CoffeeMachine.getDefaultInstance().getStatus();
            // mode 0 or -1, or status 1001: machine is not ready
            if (status.getMode() == 0
                    || status.getMode() == -1
                    || status.getStatus() == 1001) {
                // A not-ready status is returned before any containers are read or anything is
                // printed. onResult repeats the same test to choose the error path.
                return status;
            }
            Map<Integer, Double> fn = CoffeeMachine.getDefaultInstance().getFullnessContainers();

            //print
            HashMap<String, Object> cm = new HashMap<String, Object>();
            int i = 0;
            // Containers whose ingredient name lookup returns null are skipped without advancing
            // i, so the keys ing.0 to ing.(i-1) stay contiguous. Example: containers 1, 2 and 3,
            // where 2 has no name, give ing.0 for container 1 and ing.1 for container 3, leaving i
            // at 2.
            for (Integer numb : fn.keySet()) {
                String[] in = CoffeeHelper.getIngredientName(numb.shortValue());
                if (in != null) {
                    cm.put("ing." + i + ".name", in[0]);
                    cm.put("ing." + i + ".value", fn.get(numb));
                    i++;
                }
            }
            // count stores the last index rather than the number of entries. With i at 2 it is 1,
            // and with no named containers it is -1.
            cm.put("count", i - 1);
            CustomData cd = new CustomData();
            cd.setCustomData(cm);
            cd.setTemplate("coffee-fullness");
            // The map is printed through the "coffee-fullness" template, and the report is only
            // queued here.
            context.getPrinterQueue().printCustomDocument(cd);

            return status;
        } catch (Exception ex) {
            log.error(ex, ex);
            // The exception is returned rather than thrown, so onResult receives it and sends it
            // to showError.
            return ex;
        }
    }

    @Override
    public void onResult(Object object) {
        log.info("Recived answer: " + object);
        // Anything other than a StatusCM, such as a returned exception or null, goes straight to
        // showError.
        if (object != null && (object instanceof StatusCM)) {
            StatusCM statusCM = (StatusCM) object;
            if (statusCM.getMode() == 0
                    || statusCM.getMode() == -1
                    || statusCM.getStatus() == 1001) {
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
        // The event text and the localized dialog text are both built by ErrorStringUtil from the
        // same object. The dialog has timeout 10 and a single Ok case.
        ProblemNotifier.notifyProblem(ErrorStringUtil.getErrorEventMessageByObject(object));
        log.info("Show  error screen");
        DialogScreen dialog = ComponentFactory.getInstance().createDialog(
                DialogType.Custom,
                ErrorStringUtil.getErrorDialogMessageByObject(locale, object),
                10,
                DC.cases(1),
                UserCase.Ok);
        context.showDialog(dialog);
    }
}

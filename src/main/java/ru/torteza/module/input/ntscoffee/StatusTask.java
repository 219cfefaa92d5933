/*
 * Reads the coffee machine status, optionally switching the machine to a requested mode first, and
 * reports the outcome through a StatusActionListener. execute returns a StatusCM, an error message
 * String or the thrown exception. onResult turns any of these into a call to onSuccess or onError.
 */
package ru.torteza.module.input.ntscoffee;

import coffee.machine.api.CoffeeMachine;
import coffee.machine.model.StatusCM;
import coffee.machine.model.StatusChangeMode;
import coffee.machine.model.code.CMM;

import i18n.B;

import java.util.Locale;

import org.apache.log4j.Logger;

import ru.torteza.app.task.Task;

public class StatusTask implements Task {
    private StatusActionListener actionListener;
    private String message;
    private Logger log;
    private Integer switchMode;
    private Locale locale;

    public StatusTask(StatusActionListener actionListener, String message, Integer switchMode, Locale locale) {
        this.actionListener = actionListener;
        this.message = message;
        this.switchMode = switchMode;
        this.locale = locale;
        log = Logger.getLogger("pay");
    }

    public String getMessage() {
        return message;
    }

    public Object execute() {
        log.info("Start coffemat status task");
        try {
            StatusCM status = CoffeeMachine.getDefaultInstance().getStatus();
            // A null switchMode skips the mode change, and the Integer is unboxed for the
            // comparison. The status is read again after a confirmed switch, so the returned mode
            // matches the new one.
            if (switchMode != null && status != null && status.getMode() != switchMode) {
                log.info("Set mode " + CMM.getString(switchMode));
                StatusChangeMode sm = CoffeeMachine.getDefaultInstance().setMode(switchMode);
                if (sm.isSuccess() && sm.getMode() == switchMode) {
                    status = CoffeeMachine.getDefaultInstance().getStatus();
                } else {
                    // A failed or mismatched switch returns a localized String, and onResult
                    // treats it as an error because it is not a StatusCM.
                    return B.get("Module.input.coffee.message.error.mode", locale);
                }
            }
            return status;
        } catch (Exception ex) {
            log.error(ex, ex);
            return ex;
        }
    }

    public void onResult(Object object) {
        log.info("Recived answer: " + object);
        if (object != null && object instanceof StatusCM) {
            StatusCM statusCM = (StatusCM) object;
            // Mode 0, mode -1 or status code 1001 count as error states; UpdateCustomFullnessTask
            // applies the same test.
            if (statusCM.getMode() == 0 || statusCM.getMode() == -1 || statusCM.getStatus() == 1001) {
                log.info("Status error ");
                actionListener.onError(object);
            } else {
                log.info("Status ok ");
                actionListener.onSuccess();
            }
        } else {
            actionListener.onError(object);
        }
    }
}

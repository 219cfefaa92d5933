/*
 * Task that queries the snack machine and turns the result into a success or error callback on a
 * StatusActionListener. execute returns either the machine's answer or the caught exception
 * instead of throwing. onResult dispatches on the result's type: a status, a single answer or a
 * two-part dispense answer, and anything else always goes to onError. Subclasses override execute
 * to send other commands and reuse this dispatch, as the dispense task in the processing module
 * does.
 */
package ru.torteza.module.input.ntssnack;

import i18n.B;

import java.util.Locale;

import org.apache.log4j.Logger;

import ru.torteza.app.task.Task;

import snack.machine.api.SnackMachine;
import snack.machine.model.Answer.ResNumCntAnswer;
import snack.machine.model.StatusSM;

/**
 * Класс задания на проверку статуса аппарата снеков
 */
public class StatusTask implements Task {

    private StatusActionListener actionListener;
    private String message;
    private Logger log;
    private Locale locale;

    /**
     * Конструктор
     *
     * @param actionListener Слушатель событий проверки статуса
     * @param message        Сообщение в диалоге
     */
    public StatusTask(StatusActionListener actionListener, String message, Locale locale) {
        this.actionListener = actionListener;
        this.message = message;
        this.locale = locale;
        log = Logger.getLogger("pay");
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public Object execute() {
        log.info("Start snackomat status task");
        try {
            // If getDefaultInstance returns null, the NullPointerException is caught and returned
            // like any other failure.
            Object object = SnackMachine.getDefaultInstance().getStatus();
            return object;
        } catch (Exception ex) {
            log.error(ex, ex);
            return ex;
        }
    }

    @Override
    public void onResult(Object object) {
        log.info("Recived answer: " + object);
        if (object != null && object instanceof StatusSM) {
            StatusSM statusSM = (StatusSM) object;
            // Success needs both a zero error and mode 2; any other mode counts as an error even
            // with no error code.
            if (statusSM.getStatusError() == 0 && statusSM.getMode() == 2) {
                log.info("Status: ok");
                actionListener.onSuccess();
            } else {
                log.info("Status: error");
                actionListener.onError(statusSM);
            }
        } else if (object != null && object instanceof ResNumCntAnswer) {
            ResNumCntAnswer answer = (ResNumCntAnswer) object;
            // A single answer succeeds only when its result is 0.
            if (answer.getResult() != 0) {
                log.info("Result: error");
                actionListener.onError(answer);
            } else {
                log.info("Result: ok");
                actionListener.onSuccess();
            }
        } else if (object != null && object instanceof ResNumCntAnswer[]) {
            ResNumCntAnswer[] answer = (ResNumCntAnswer[]) object;
            log.info("Recived answer for snack dispense: " + answer[0]);
            log.info("Recived confirm for snack dispense : " + answer[1]);
            log.info("Dropstate: " + answer[1].getSnackNumber());
            // OR-ing the two result codes is nonzero if either part failed: 0 | 5 = 5 is an error,
            // and only 0 | 0 passes.
            if ((answer[0].getResult() | answer[1].getResult()) != 0) {
                // The log text uses the same key, built from the confirm part's result code, that
                // the processing module's error dialog looks up.
                log.info("Result: error - " + B.get("Module.processing.snack.dispense.error." + answer[1].getResult(), locale));
                actionListener.onError(answer);
            } else {
                log.info("Result: ok");
                actionListener.onSuccess();
            }
        } else {
            // Null, an exception or any other type is passed unchanged to onError.
            actionListener.onError(object);
        }
    }
}

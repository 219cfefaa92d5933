/*
 * Turns a coffee-machine error result into message text for a dialog or an event, picking the key
 * by the kind of object it receives.
 */
package ru.torteza.system.util;

import coffee.machine.model.StatusCM;

import i18n.B;

import java.util.Locale;
import java.util.logging.Logger;

public class ErrorStringUtil {

    private static Logger log = Logger.getLogger("pay");

    /**
     * Получение сообщения для диалогового окна об ошибке от кофемашины
     * исходя из полученного объекта, в тч и статус
     */
    public static String getErrorDialogMessageByObject(Locale locale, Object object) {
        String message = null;
        if (object == null) {
            message = B.get("Module.input.coffee.message.error", locale);
        } else if (object instanceof Exception) {
            message = B.get("Module.input.coffee.message.error.connection", locale);
        } else if (object instanceof StatusCM) {
            //Получаем сообщение по статусу кофемашины
            StatusCM scm = (StatusCM) object;
            // The key ends with the machine's status error value, and the result for the general
            // status key is passed to B.get as a third argument.
            message = B.get("Module.input.coffee.message.error.status." + scm.getStatusError(), locale, B.get("Module.input.coffee.message.error.status", locale));
            log.info(scm.toString());
        } else if (object instanceof String) {
            message = (String) object;
        }

        // Still null for any object type not matched above.
        return message;
    }

    public static String getErrorEventMessageByObject(Object object) {
        // Event messages always use the English locale.
        return getErrorDialogMessageByObject(Locale.ENGLISH, object);
    }

}

package ru.torteza.application;

import org.apache.log4j.Logger;

import ru.torteza.system.util.EventNotifier;

/**
 * Обработчик исключений в системе
 * TODO обработать
 *
 */
public class UncaughtExceptionListener implements Thread.UncaughtExceptionHandler {

    private Logger log;

    public UncaughtExceptionListener() {
        log = Logger.getLogger("start");
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        //log4j
        log.error("Uncaught exception in thread " + t.getName() + ": ");
        log.error(e, e);
        // Control characters are replaced with ?, e.g. a tab becomes ?.
        EventNotifier.notifyErrorOnce(t.getName() + "->" + e.toString().replaceAll("\\p{C}", "?"));
        //уничтожен переданный стэк - перезагрузить Л-2
        //TODO оценить необходимость перезагрузки при нехватке системных ресурсов
        if (e instanceof StackOverflowError) {
            // These errors leave the JVM in an unreliable state, so the application is restarted
            // with code 0 through the safe restart path.
            SafeReboot.getInstance().restart(0);
        } else if (e instanceof OutOfMemoryError) {
            SafeReboot.getInstance().restart(0);
        } else if (e instanceof IllegalStateException) {
            SafeReboot.getInstance().restart(0);
        } else if ("ImagePreLoader".equals(t.getName())) {
            //image preloader error
        }
    }

}

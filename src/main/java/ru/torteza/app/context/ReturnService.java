/*
 * Checks for user inactivity on a scheduler thread. When the current module's timeout has passed,
 * it posts a runner to the AWT event queue, which checks the timeout again and cancels the module
 * with an exit intent.
 */
package ru.torteza.app.context;

import java.awt.EventQueue;

import org.apache.log4j.Logger;

import ru.torteza.app.LoggerId;
import ru.torteza.app.ProblemNotifier;
import ru.torteza.app.session.Session;
import ru.torteza.cash.Keeper;
import ru.torteza.gui.useraction.UserAction;
import ru.torteza.intent.ExitIntent;
import ru.torteza.module.Module;
import ru.torteza.module.ModuleMessage;
import ru.torteza.module.ModuleStore;

/**
 * Used for returning into main menu in case of inactivity of user
 */
public class ReturnService implements Runnable {

    private final Logger log = LoggerId.GUI;
    private final ApplicationContext context;
    private final ModuleStore store;

    public ReturnService(ApplicationContext context, ModuleStore store) {
        this.context = context;
        this.store = store;
    }

    @Override
    public void run() {
        // Catching Throwable keeps the periodic schedule alive, since a scheduled executor stops
        // repeating a task once a run throws.
        try {
            Module module = store.getModule();
            if (module != null) {
                // A timeout of 0 or less turns the inactivity return off for that module.
                int timeout = module.getInactivityTimeout();
                if (timeout > 0 && UserAction.getInstance().isElapsed(timeout)) {
                    EventQueue.invokeLater(new LocalReturnRunner(module, timeout));
                }
            }
        } catch (Throwable ex) {
            log.error("Error in timeout watcher thread", ex);
            ProblemNotifier.notifyProblemOnce("Error in timeout watcher thread -> " + ex.getMessage());
        }
    }

    private class LocalReturnRunner implements Runnable {

        private final Module module;
        private final int timeout;

        public LocalReturnRunner(Module module, int timeout) {
            this.module = module;
            this.timeout = timeout;
        }

        @Override
        public void run() {
            Keeper kp = Session.getInstance().getCurrentKeeper();
            // Checked again on the event thread because the user may have acted between the
            // scheduler check and this run.
            if (UserAction.getInstance().isElapsed(timeout)) {
                log.info("Inactivity timeout was detected: " + ModuleMessage.getModuleType(module.getType()));

                //Сбрасываем отметку активности пользователя, если не было принятых средств
                if (module.getType() != 1
                        || kp == null //Случай, когда не создан приемник
                        || kp.getSum().isEmpty()) { //Случай, когда не была принята ни одна купюра
                    // Reset only when the module is not of type 1, no keeper exists or the
                    // keeper's sum is empty; a type 1 module whose keeper has accepted money keeps
                    // its mark.
                    UserAction.getInstance().update();
                }

                // The cancel runs in every elapsed case, whether or not the mark was reset.
                module.cancel(new ExitIntent(context));
            }
        }
    }
}

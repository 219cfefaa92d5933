/*
 * Forwards navigation events to the Shell. Module type changes 1 and 2 report no open service, and
 * service id changes report the new id. A process-wide default instance can be stored and fetched
 * statically.
 */
package ru.torteza.system.util;

import org.apache.log4j.Logger;

import ru.torteza.gui.screen.shell.Shell;
import ru.torteza.module.ModuleTypeListener;
import ru.torteza.module.utils.managerpl.ServiceIdListener;

public class BannerNotifier implements ModuleTypeListener, ServiceIdListener {

    private Logger log = Logger.getLogger("gui");
    private Shell shell;

    public BannerNotifier(Shell shell) {
        if (shell == null) {
            throw new IllegalArgumentException("Shell not set");
        }
        this.shell = shell;
    }

    /**
     * Shared default instance; it stays null until setDefaultInstance is called.
     */
    private static BannerNotifier notifier;

    public static void setDefaultInstance(BannerNotifier notifier) {
        BannerNotifier.notifier = notifier;
    }

    public static BannerNotifier getDefaultInstance() {
        return BannerNotifier.notifier;
    }

    @Override
    public void onChange(int moduleType) {
        if (moduleType == 1 || moduleType == 2) {
            log.info("Перешли в меню.");
            // Passes null instead of a service id; module types other than 1 and 2 send nothing to
            // the shell.
            shell.notifyServiceOpen(null);
        }
    }

    @Override
    public void onServiceIdChange(int serviceId) {
        log.info("Перешли в сервис. idService=" + serviceId);
        shell.notifyServiceOpen(serviceId);
    }
}

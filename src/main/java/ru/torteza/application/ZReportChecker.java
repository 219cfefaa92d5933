/*
 * Waits until the terminal is idle, then hands report processing to the shared ZReportCloseThread.
 * It returns at once if there is no such thread, if the thread is already locked to reporting, or
 * if it has no schedule. Otherwise it polls every 5 seconds, for up to 30 minutes, until the
 * session keeper holds no sum and the current module has type 0 or 1.
 */
package ru.torteza.application;

import org.apache.log4j.Logger;

import ru.torteza.app.TermEnv;
import ru.torteza.app.session.Session;
import ru.torteza.cash.Keeper;
import ru.torteza.module.Module;
import ru.torteza.module.ModuleStore;
import ru.torteza.system.util.ThreadUtil;

public class ZReportChecker implements Runnable {

    private final ModuleStore store;
    private final Logger log;

    public ZReportChecker(ModuleStore store) {
        if (store == null) {
            throw new NullPointerException("Module store is null");
        }
        this.store = store;
        this.log = Logger.getLogger("zrep");
    }

    @Override
    public void run() {
        ZReportCloseThread zReportCloseThread = TermEnv.getzReportCloseThread();

        if (zReportCloseThread == null || zReportCloseThread.isLockedToReport() || zReportCloseThread.getSchedule() == null)  {
            return;
        }

        log.info("Run reports process. Check the possibility");
        boolean canLock = true;
        long start = System.currentTimeMillis();

        Keeper kp = Session.getInstance().getCurrentKeeper();
        // A missing keeper counts as empty.
        boolean notEmptyKeeper = kp != null && !kp.getSum().isEmpty();
        Module m;

        // Wait up to 30 minutes until the keeper is empty and the current module is of type 0 or 1
        while (notEmptyKeeper || (m = store.getModule()) == null || (m.getType() != 1 && m.getType() != 0)) {
            // 1000*60*30 = 1,800,000 ms, so at 5-second sleeps the loop gives up after about 360
            // checks and no reports run.
            if (System.currentTimeMillis() - start >= 1000 * 60 * 30) {
                canLock = false;
                break;
            }
            ThreadUtil.sleep(5000);
            // The keeper is re-read on each pass because the session can switch keepers while
            // waiting.
            kp = Session.getInstance().getCurrentKeeper();
            notEmptyKeeper = kp != null && !kp.getSum().isEmpty();
        }

        if (canLock) {
            log.info("Can process reports");
            try {
                // 1000*60*5 = 300,000 ms, or 5 minutes.
                zReportCloseThread.block(1000*60*5);
                zReportCloseThread.processReports();
                log.info("Finish process reports");
                // The point is unlocked only when processing left no last Z-report date; otherwise
                // it stays locked.
                if(zReportCloseThread.getZrinfo() == null || zReportCloseThread.getZrinfo().getLastZRDate() == null){
                    zReportCloseThread.unlockPoint();
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the thread running this task can see it.
                Thread.currentThread().interrupt();
            }
        } else {
            log.info("Terminal in use, can't process reports");
        }
    }
}

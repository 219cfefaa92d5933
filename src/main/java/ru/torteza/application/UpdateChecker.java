/*
 * Decides when to hand a new update request to the UpdateHandler. A remote status callback turns
 * checking on or off. Each run call does one of three things: releases the software lock while
 * checking is disabled, waits out a back-off chosen by the previous update's outcome, or builds an
 * UpdateRequest from the reference update options and point. The request carries an inner listener
 * that writes each outcome and its time back into lastResult and lastAwake, and the next run reads
 * these to choose its wait.
 */
package ru.torteza.application;

import java.io.File;

import org.apache.log4j.Logger;

import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.app.configuration.SystemProp;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.point.Point;
import ru.torteza.reference.updater.UpdateOptions;
import ru.torteza.system.util.OsDetector;
import ru.torteza.system.util.PathUtils;
import ru.torteza.system.util.network.RemoteStatusObserver;
import ru.torteza.update.updater.AutoUpdateControl;
import ru.torteza.update.updater.HttpUpdateStore;
import ru.torteza.update.updater.StateListener;
import ru.torteza.update.updater.UpdateHandler;
import ru.torteza.update.updater.UpdateLocks;
import ru.torteza.update.updater.UpdateMetric;
import ru.torteza.update.updater.UpdateRequest;
import ru.torteza.update.updater.UpdateSize;

public class UpdateChecker implements Runnable, RemoteStatusObserver {

    /**
     * Outcome codes set by the listener. Each gives run its own wait: 180 minutes after OK, 30
     * after ERROR and 360 after GLOBAL_ERROR.
     */
    private static final int RESULT_OK = 0;
    private static final int RESULT_ERROR = 1;
    private static final int RESULT_GLOBAL_ERROR = 2;

    private UpdateHandler updateHandler;
    private boolean enabled;
    /**
     * Epoch milliseconds of the last finished update outcome. At 0 the elapsed interval is huge,
     * so the next enabled run goes ahead at once.
     */
    private long lastAwake;
    /**
     * Starts as RESULT_OK, but with lastAwake still 0 the first enabled run does not wait.
     */
    private int lastResult;

    private Logger log;

    public UpdateChecker(UpdateHandler updateHandler) {
        if (updateHandler == null) {
            throw new NullPointerException("UpdateHandler");
        }
        this.updateHandler = updateHandler;

        log = Logger.getLogger("update");
        log.setAdditivity(false);
    }

    @Override
    public void update(int remoteStatus) {
        // Only the bit with value 2 of the status matters: status 6 enables checking and status 4
        // disables it.
        boolean newEnabled = (remoteStatus & 2) > 0;
        if (enabled != newEnabled) {
            log.info("Change update flag: " + newEnabled);
            enabled = newEnabled;
            // Reset so that the first run after a change does not wait out a back-off left over
            // from the earlier state.
            lastAwake = 0L;
        }
    }

    @Override
    public void run() {
        log.debug("Checker awake");
        if (!enabled) {
            // Снимаем блокировку ПО, пока обновления запрещены
            if (UpdateLocks.getInstance().isSoftwareLocked()) {
                UpdateLocks.getInstance().setSoftwareLocked(false);
            }
            return;
        }

        // Whole minutes since the last outcome. For example, lastAwake 45 minutes ago with
        // RESULT_ERROR gives 45, which is not below 30, so the check goes ahead.
        long interval = (System.currentTimeMillis() - lastAwake) / 1000 / 60;
        if (lastResult == RESULT_OK && interval < 3 * 60) {
            log.debug("Continue to sleep[OK]");
            return;
        }
        if (lastResult == RESULT_ERROR && interval < 30) {
            log.debug("Continue to sleep[ERROR]");
            return;
        }
        if (lastResult == RESULT_GLOBAL_ERROR && interval < 6 * 60) {
            log.debug("Continue to sleep[GLOBAL]");
            return;
        }

        try {
            UpdateOptions uo = ReferenceManager.getInstance().getUpdateOptions();
            Point point = ReferenceManager.getInstance().getPoint();

            // These early returns, and a request the handler rejects or one that throws, leave
            // lastAwake unchanged, so the next run tries again without waiting.
            if (uo == null) {
                log.error("Update needed, but have no update options");
                return;
            }

            if (uo.getUpdateUrl() == null || uo.getUpdateUrl().isEmpty()) {
                log.error("Update needed, but url update system is not specify");
                return;
            }

            if (point == null) {
                log.error("Update needed, but point is not specify");
                return;
            }

            log.debug(uo.getUpdateUrl());
            UpdateRequest ur = new UpdateRequest(new HttpUpdateStore(
                            updateUrl(uo.getUpdateUrl()),
                            uo.getUpdateLogin(),
                            uo.getUpdatePassword(),
                            point.getId(),
                            AppDefaults.getInstance().getIntegerValue("system.update.socket.timeout")
                    ),
                    new AutoUpdateControl(5),
                    new File(PathUtils.getAppHome()),
                    new File(PathUtils.getAppHome(), "/update/"),
                    new LocalStateListener());

            // When this is false it is only logged as another request being processed, and nothing
            // here retries it before the next run.
            if (updateHandler.addUpdateRequest(ur)) {
                log.info("Request succesfully added");
            } else {
                log.info("Another request processed");
            }

        } catch (Exception ex) {
            log.error("Error on process", ex);
        }
    }

    /**
     * The version segment defaults to v5 unless SystemProp supplies a non-empty one. A base U
     * therefore becomes U/v5/linux/ on Linux and U/v5/windows/ on any other OS.
     */
    private String updateUrl(String url) {
        String version = "v5";
        String v = SystemProp.getUpdateVersion();
        if (v != null && !v.isEmpty()) version = v;
        if (OsDetector.current() == OsDetector.LINUX) {
            return url + "/" + version + "/linux/";
        }
        return url + "/" + version + "/windows/";
    }

    /**
     * Terminal callbacks stamp lastAwake with the current time and set lastResult. Cancel, skip
     * and success all wait the OK interval, while local and global errors pick their own.
     */
    private class LocalStateListener implements StateListener {
        @Override
        public void onStart() {
            log.info("State: start update");
        }

        @Override
        public void onConfirm(UpdateSize updateSize) {
            log.info("State: update confirm, update size=" + updateSize);
        }

        @Override
        public void onCancel() {
            log.info("State: cancel");
            lastAwake = System.currentTimeMillis();
            lastResult = RESULT_OK;
        }

        @Override
        public void onProgress(String fileName, int total, int progress) {
        }

        @Override
        public void onSkip() {
            log.info("State: skip update");
            lastAwake = System.currentTimeMillis();
            lastResult = RESULT_OK;
        }

        @Override
        public void onLocalError(Exception ex, UpdateMetric updateMetric) {
            log.info("State: local error, metrics=" + updateMetric);
            lastAwake = System.currentTimeMillis();
            lastResult = RESULT_ERROR;
        }

        @Override
        public void onGlobalError(Exception ex) {
            log.info("State: global error");
            lastAwake = System.currentTimeMillis();
            lastResult = RESULT_GLOBAL_ERROR;
        }

        @Override
        public void onSuccess(UpdateMetric updateMetric) {
            log.info("State: success " + updateMetric);
            lastAwake = System.currentTimeMillis();
            lastResult = RESULT_OK;
        }
    }

}

/*
 * Reports the application update process to the server: each updater callback becomes a short
 * status code sent through sendUpdateStatus, plus text events for confirmation, success and
 * errors. The codes are 1 on start, 2 on skip or success, 3 on cancel or error, and 0 when the
 * server's status has bit 2 clear after a local finish. process sends a status only when it
 * differs from the last one, so repeated callbacks do not resend it.
 */
package ru.torteza.application;

import ru.torteza.module.utils.managerpl.ManagerPL;
import ru.torteza.srv.api.event.Event;
import ru.torteza.srv.api.event.EventType;
import ru.torteza.srv.api.status.UpdateState;
import ru.torteza.srv.connector.ClientInterface;
import ru.torteza.system.util.network.RemoteStatusObserver;
import ru.torteza.update.updater.StateListener;
import ru.torteza.update.updater.UpdateMetric;
import ru.torteza.update.updater.UpdateSize;

/**
 * Класс передает статус процесса обновления приложений на сервер
 *
 */
public class SystemUpdateListener implements StateListener, RemoteStatusObserver {

    private ClientInterface client;
    private Short currentStatus;

    public SystemUpdateListener(ClientInterface client) {
        if (client == null) {
            throw new NullPointerException("ClientInterface");
        }
        this.client = client;
    }

    @Override
    public void update(int remoteStatus) {
        //удаленное состояние не в готовности перезагрузиться
        if ((remoteStatus & 2) == 0) {
            //локальное состояние уже в готовности или не определено
            if (currentStatus == null || currentStatus == 2 || currentStatus == 3) {
                // Resets to 0 only from an unknown, skipped or successful, or failed state, never
                // while the status is 1.
                process((short) 0);
            }
        }
    }

    @Override
    public void onStart() {
        process((short) 1);
    }

    @Override
    public void onSkip() {
        process((short) 2);
    }

    @Override
    public void onConfirm(UpdateSize updateSize) {
        client.sendEvent(new Event(EventType.Update, "Confirm update: size="
                + updateSize.getSize() / 1024 + " kB, count=" + updateSize.getCount()));
    }

    @Override
    public void onProgress(String fileName, int total, int progress) {
    }

    @Override
    public void onSuccess(UpdateMetric updateMetric) {
        process((short) 2);
        // Duration is sent in seconds and speed in kB per second; for example, 2,048,000 bytes
        // over 4000 ms gives 2000 kB / 4 s = 500.00.
        String duration = String.format("%.2f", updateMetric.getDuration() * 1.0 / 1000);
        String speed = String.format("%.2f", updateMetric.getSize() * 1.0 / 1024
                * 1000 / updateMetric.getDuration());
        client.sendEvent(new Event(EventType.Update, "Update success: size="
                + updateMetric.getSize() / 1024 + " kB, count=" + updateMetric.getCount()
                + ", duration=" + duration + " s, speed=" + speed + " kBps"));
        // ManagerPL is told to exit before the restart, which then goes through SafeReboot with
        // code 17 and so still waits for payments to finish.
        ManagerPL.getInstance().onExit();
        SafeReboot.getInstance().restart(SafeReboot.RESTART_FOR_UPDATE);
    }

    @Override
    public void onCancel() {
        process((short) 3);
    }

    @Override
    public void onLocalError(Exception ex, UpdateMetric updateMetric) {
        process((short) 3);
        client.sendEvent(new Event(EventType.UpdateFault, "Update error: " + ex.getMessage()));
    }

    @Override
    public void onGlobalError(Exception ex) {
        process((short) 3);
        client.sendEvent(new Event(EventType.UpdateFault, "Update failure: " + ex.getMessage()));
    }

    //посылает статус на сервер
    private synchronized void process(short status) {
        // The compare, the update of currentStatus and the send all run under one lock.
        if (currentStatus == null || currentStatus != status) {
            currentStatus = status;
            client.sendUpdateStatus(new UpdateState(status, (short) 0));
        }
    }

}

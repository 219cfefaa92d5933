/*
 * On the first disk error report, sends a SoftwareFault event through the client if one is set. It
 * then starts a daemon thread that reboots through SafeReboot after ten minutes; later reports do
 * nothing.
 */
package ru.torteza.application;

import ru.torteza.srv.api.event.Event;
import ru.torteza.srv.api.event.EventType;
import ru.torteza.srv.connector.ClientInterface;
import ru.torteza.srv.queue.DiskErrorListener;

public class AppDiskErrorListener implements DiskErrorListener {

    private boolean error;
    private final ClientInterface client;

    public AppDiskErrorListener(ClientInterface client) {
        this.client = client;
    }

    @Override
    public void onDiskError() {
        // The flag is only ever set, never cleared, so one listener starts at most one reboot
        // timer.
        if (!error) {
            error = true;
            if (client != null) {
                client.sendEvent(new Event(EventType.SoftwareFault, "hdd error"));
            }
            Thread th = new Thread(new LocalRunner(), "LocalRunner");
            th.setDaemon(true);
            th.start();
        }
    }

    private class LocalRunner implements Runnable {

        @Override
        public void run() {
            try {
                // 10 * 60 * 1000 ms is ten minutes; an interrupt during this wait skips the
                // reboot.
                Thread.sleep(10 * 60 * 1000);
                SafeReboot.getInstance().reboot();
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
        }
    }
}

/*
 * Keeps a VPN on or off to match bit 0x4 of the remote status it is given. update only records the
 * wanted state and raises a flag. A daemon thread started in the constructor checks that flag
 * every 30 seconds and sends the start or stop command. A change is therefore applied up to 30
 * seconds late, and several changes between checks collapse into the last state.
 */
package ru.torteza.application;

import org.apache.log4j.Logger;

import ru.torteza.system.util.ThreadUtil;
import ru.torteza.system.util.network.RemoteStatusObserver;
import ru.torteza.system.util.os.OsApi;

public class VpnObserver implements RemoteStatusObserver {

    private boolean vpn;
    private Logger log = Logger.getLogger("app");
    private boolean changed;

    public VpnObserver() {
        Thread th = new Thread(new Checker());
        th.setDaemon(true);
        th.start();
    }

    @Override
    public void update(int remoteStatus) {
        // Only a flip of the 0x4 bit counts, so repeated updates with the same bit send nothing.
        // For example, status 5 gives true and status 3 gives false.
        if (this.vpn != ((remoteStatus & 0x4) > 0)) {
            this.vpn = (remoteStatus & 0x4) > 0;
            this.log.info("Новый статус VPN: " + this.vpn);
            changed = true;
        }
    }

    private class Checker implements Runnable {

        @Override
        public void run() {
            while (!Thread.currentThread().isInterrupted()) {
                if (changed) {
                    log.info("Посылаю команду управления VPN");
                    // The flag is cleared before the command runs, so a failed command is not
                    // retried until the status changes again.
                    changed = false;

                    try {

                        if (vpn) {
                            OsApi.getInstance().startVpn();
                        } else {
                            OsApi.getInstance().stopVpn();
                        }
                        log.info("Команда успешно выполнена");
                    } catch (Exception ex) {
                        log.error("Ошибка при работе с VPN", ex);
                    }
                }
                ThreadUtil.sleep(30000);
            }
        }
    }
}

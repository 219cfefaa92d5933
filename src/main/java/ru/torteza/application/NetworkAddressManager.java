/*
 * Each run call performs a single server-address check and logs to the 'net' logger. That logger
 * has additivity off, so its messages stay out of parent loggers. Any repetition depends on how
 * the task is run.
 */
package ru.torteza.application;

import org.apache.log4j.Logger;

import ru.torteza.srv.connector.ServerInterface;

public class NetworkAddressManager implements Runnable {
    private ServerInterface serverInterface;
    private Logger log;

    public NetworkAddressManager(ServerInterface serverInterface) {
        if (serverInterface == null) throw new IllegalArgumentException("Нуждаюсь в ServerInterface");
        this.serverInterface = serverInterface;
        this.log = Logger.getLogger("net");
        log.setAdditivity(false);
    }

    public void run() {
        log.info("Проверяю адреса сервера");
        serverInterface.checkServerAddresses();
    }
}

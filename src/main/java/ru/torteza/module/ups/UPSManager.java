/*
 * Polls a NUT server and reports changes between line power and battery power. run connects
 * through UpsMonitor, takes the device list once and loops until the thread is interrupted. Each
 * pass decides between battery and line from the devices' ups.status. Only a change against the
 * onBattery flag notifies the registered UPSListeners. A switch to battery also sends a warning
 * event to the server through the context, which is read at that moment.
 */
package ru.torteza.module.ups;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;
import org.networkupstools.jnut.Device;
import org.networkupstools.jnut.NutException;

import ru.torteza.app.context.ApplicationContext;
import ru.torteza.srv.api.event.Event;
import ru.torteza.srv.api.event.EventType;
import ru.torteza.system.util.ThreadUtil;

public class UPSManager implements Runnable {

    /**
     * Names of the NUT variables read for the status check and for the device log.
     */
    private static final String BATTERY_CHARGE = "battery.charge";
    private static final String DRIVER_NAME = "driver.name";
    private static final String DRIVER_PORT = "driver.parameter.port";
    private static final String UPS_LOAD = "ups.load";
    private static final String UPS_STATUS = "ups.status";
    private static final String UPS_TEMPERATURE = "ups.temperature";
    /**
     * Tokens searched for inside the ups.status value with contains.
     */
    private static final String ON_LINE = "OL";
    private static final String ON_BATTERY = "OB";
    private static final String LOW_BATTERY = "LB";
    private static final int CHECK_INTERVAL = 3; //секунд
    private ApplicationContext context;
    private static UPSManager instance;
    private Set<UPSListener> listeners = new HashSet<UPSListener>();
    private Logger log;
    /**
     * Last reported power state, starting false. A terminal that starts on line power fires no
     * callback, while one that starts on battery fires onBatteryMode on the first pass.
     */
    private boolean onBattery;

    /**
     * Creates the shared instance on the first call and returns that same instance afterwards.
     */
    public static UPSManager getInstance() {
        if (instance == null) {
            instance = new UPSManager();
        }
        return instance;
    }

    /**
     * Null is ignored. The set holds each distinct listener once, so adding it twice still
     * notifies it once.
     */
    public void addListener(UPSListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    public void setContext(ApplicationContext context) {
        this.context = context;
    }

    @Override
    public void run() {

        // setAdditivity(false) keeps these messages in the ups logger's own appenders instead of
        // passing them to parent loggers.
        log = Logger.getLogger("ups");
        log.setAdditivity(false);
        log.info("Запущен менеджер ИБП");
        log.info("Устанавливаю соединение с ИБП");
        try {
            // The default constructor targets localhost on port 3493.
            UpsMonitor um = new UpsMonitor();
            if (um.connect()) {
                log.info("Соединение установлено");

                log.info("Используемый порт: " + um.getPort());

                // The list is fetched only here, so devices that appear later are not polled. A
                // null list makes the loop fail into the Throwable handler.
                Device[] devices = um.getDeviceList();
                log.info("Найденные устройства:");
                for (Device d : devices) {
                    log.info(getInfo(d));
                }
                while (!Thread.currentThread().isInterrupted()) {
                    // Battery is assumed unless some device reports OL. For example, "OB DISCHRG"
                    // and "OL CHRG" together count as line power, while an empty device list
                    // counts as battery.
                    boolean isOnBattery = true;
                    for (Device d : devices) {
                        String upsStatus = d.getVariable(UPS_STATUS).getValue();
                        if (upsStatus != null && upsStatus.contains(ON_LINE)) {
                            isOnBattery = false;
                            break;
                        }
                    }
                    if (isOnBattery) {
                        if (!onBattery) {
                            //только что перешли на работу от аккумулятора
                            log.info("ИБП перешел на работу от аккумулятора");
                            for (UPSListener l : listeners) {
                                l.onBatteryMode();
                            }
                            onBattery = true;
                            if (context != null) {
                                context.getServerConnector().sendEvent(
                                        new Event(EventType.Warning, "Terminal switched to battery operation"));
                            } else {
                                log.error("Не могу отправить событие на сервер, context = null");
                            }
                        }
                        // While on battery, device details are logged on every pass, not only at
                        // the switch.
                        for (Device d : devices) {
                            log.info(getInfo(d));
                        }
                    } else {
                        if (onBattery) {
                            //только что перешли с питания от аккумулятора на сетевое
                            log.info("ИБП перешел на работу от сети");
                            for (UPSListener l : listeners) {
                                l.onLineMode();
                            }
                            onBattery = false;

                            for (Device d : devices) {
                                log.info(getInfo(d));
                            }
                        }
                    }
                    // Waits 3 × 1000 = 3000 ms between passes.
                    ThreadUtil.sleep(CHECK_INTERVAL * 1000);
                }
                // Reached once the loop sees the interrupt flag.
                um.disconnect();
                log.info("Соединение разорвано");
            } else {
                log.info("Соединение не установлено");
            }
        } catch (Throwable ex) {
            log.error(ex, ex);
        }
        log.info("Завершение работы менеджера ИБП");
    }

    /**
     * Builds a multi-line device summary. Driver name, port, charge and status are required, so
     * their NutException propagates to the caller. Load and temperature may be absent and then
     * print as null.
     */
    private String getInfo(Device device) throws IOException, NutException {
        String res = "Device name = " + device.getName();
        res += "\n  Driver name     = " + device.getVariable(DRIVER_NAME).getValue();
        res += "\n  Driver port     = " + device.getVariable(DRIVER_PORT).getValue();
        res += "\n  Battery charge  = " + device.getVariable(BATTERY_CHARGE).getValue();
        res += "\n  UPS load        = " + getOptionalValue(device, UPS_LOAD);
        res += "\n  UPS status      = " + device.getVariable(UPS_STATUS).getValue();
        res += "\n  UPS temperature = " + getOptionalValue(device, UPS_TEMPERATURE);
        return res;
    }

    private String getOptionalValue(Device device, String name) throws IOException {
        try {
            return device.getVariable(name).getValue();
        } catch (NutException e) {
            return null;
        }
    }
}

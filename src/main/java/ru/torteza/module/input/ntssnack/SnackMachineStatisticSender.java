/*
 * Background loop that reports the snack dispenser's state to the server. It first sends a status
 * with code 0 and a device info record. Then, until the thread is interrupted, it polls the
 * machine every 30 minutes and sends a status only when its code differs from the last one sent.
 * lastStatus holds that code between iterations.
 */
package ru.torteza.module.input.ntssnack;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.DeviceClass;
import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.srv.api.status.DeviceStatus;
import ru.torteza.srv.connector.ClientInterface;
import ru.torteza.system.util.ThreadUtil;

import snack.machine.api.SnackMachine;
import snack.machine.model.StatusSM;

/**
 * Отправка статуса аппарата выдачи снеков на сервер
 */
public class SnackMachineStatisticSender implements Runnable {

    /**
     * 1,800,000 ms, which is 30 minutes between polls.
     */
    private static final long TIMEOUT = 1800000l;
    private ClientInterface clientInterface;
    private Integer lastStatus;
    private Logger log;

    public SnackMachineStatisticSender(ClientInterface clientInterface) {
        log = Logger.getLogger("app");
        log.setAdditivity(false);

        // Installs the default SnackMachine that the status and dispense tasks later fetch through
        // getDefaultInstance.
        SnackMachine.setDefaultInstance(new SnackMachine());
        this.clientInterface = clientInterface;
    }

    @Override
    public void run() {

        SnackMachine sm = SnackMachine.getDefaultInstance();

        DeviceStatus ds = new DeviceStatus(DeviceClass.SnackDispenser.getCode(), 0);
        // This first report does not set lastStatus, so the first poll sends its status too, even
        // if that is also 0.
        clientInterface.sendStatus(ds);

        DeviceInfo di = new DeviceInfo(DeviceType.SimpleSnackMachine);
        di.setPort("127.0.0.1:2180");
        clientInterface.send(di);

        if (sm != null) {
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    StatusSM status = sm.getStatus();
                    // Any nonzero error value maps to code 4; otherwise the code is 0.
                    if (status.getStatusError() != 0) {
                        ds = new DeviceStatus(DeviceClass.SnackDispenser.getCode(), 4);
                    } else {
                        ds = new DeviceStatus(DeviceClass.SnackDispenser.getCode(), 0);
                    }
                    if (lastStatus == null || lastStatus.intValue() != ds.getStatus()) {
                        lastStatus = ds.getStatus();
                        clientInterface.sendStatus(ds);
                    }


                } catch (Exception ex) {
                    log.error(ex, ex);
                    // A failed poll is reported as code 1, again only when that differs from the
                    // last code sent.
                    ds = new DeviceStatus(DeviceClass.SnackDispenser.getCode(), 1);
                    if (lastStatus == null || lastStatus.intValue() != ds.getStatus()) {
                        lastStatus = ds.getStatus();
                        clientInterface.sendStatus(ds);
                    }
                }
                // Runs after every poll, whether it succeeded or failed.
                ThreadUtil.sleep(TIMEOUT);
            }
        } else {
            log.error("No instance of SnackMachine");
        }
    }
}

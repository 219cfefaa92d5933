/*
 * Turns printer status updates into device status reports for the server. A report is sent only
 * when the status differs from the last one sent. Printer error comments are passed on as events.
 */
package ru.torteza.application;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.DeviceClass;
import ru.torteza.hardware.device.print.status.PrinterStatus;
import ru.torteza.srv.api.event.Event;
import ru.torteza.srv.api.event.EventType;
import ru.torteza.srv.api.status.DeviceStatus;
import ru.torteza.srv.connector.ClientInterface;

/**
 * Обработчик событий от принтера, которые
 * переводит в соответствие с требованиями
 * сущностями работы с внешним миром (сервером)
 */
public class PrinterStatusObserver implements ru.torteza.hardware.device.print.status.PrinterStatusObserver {
    private ClientInterface server;
    private boolean usePaperNearEndSensor;
    private PrinterStatus lastStatus;
    private Logger log;

    public PrinterStatusObserver(ClientInterface server, boolean usePaperNearEndSensor) {
        if (server == null) {
            throw new IllegalArgumentException("Нуждаюсь в сервере");
        }
        this.server = server;
        this.usePaperNearEndSensor = usePaperNearEndSensor;
        this.log = Logger.getLogger("print");
    }

    @Override
    public void update(DeviceClass deviceClass, PrinterStatus status) {
        // датчик близкого конца бумаги не используется - сбрасываем его показания
        if (!usePaperNearEndSensor) {
            status.setPaperNearEnd(false);
        }

        if (!status.equals(lastStatus)) {
            int deviceStatus = 0;
            int flags = 0x00;

            // Checked in order of precedence: offline gives -2, else paper end 1, else error -6,
            // else 0; e.g. an offline printer that is also out of paper reports -2.
            if (!status.isOnline()) {
                deviceStatus = -2;
            } else if (status.isPaperEnd()) {
                deviceStatus = 1;
            } else if (status.isError()) {
                deviceStatus = -6;
            }

            if (status.isPaperNearEnd()) {
                flags = 0x01;
            }

            server.sendStatus(new DeviceStatus(deviceClass.getCode(), deviceStatus, flags));
            lastStatus = status;
            log.info(">>Изменился статус принтера: " + status);
        }
    }

    @Override
    public void errorEvent(String comment) {
        // Sent on every call, with no check against earlier events.
        server.sendEvent(new Event(EventType.KkmEvent, comment));
    }
}

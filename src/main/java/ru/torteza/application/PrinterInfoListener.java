/*
 * Forwards printer device information to the client interface and skips repeats. The first info is
 * always sent; later ones go out only when they differ by equals from the last one sent.
 */
package ru.torteza.application;

import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.srv.connector.ClientInterface;

/**
 * Слушатель, через который
 * передается информация о принтере
 */
public class PrinterInfoListener implements ru.torteza.hardware.device.print.queue.PrinterInfoListener {
    private ClientInterface clientInterface;
    private DeviceInfo lastInfo;

    public PrinterInfoListener(ClientInterface clientInterface) {
        if (clientInterface == null) {
            throw new IllegalArgumentException("Нуждаюсь в ClientInterface");
        }
        this.clientInterface = clientInterface;
    }

    public void onInfo(DeviceInfo info) {
        if (lastInfo == null || !lastInfo.equals(info)) {
            clientInterface.send(info);
            lastInfo = info;
        }
    }
}

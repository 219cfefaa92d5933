/*
 * Forwards device info reports to the server client, sending a report only when it differs by
 * equals from the last one sent. Null reports are ignored.
 */
package ru.torteza.application;

import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.DeviceInfoListener;
import ru.torteza.srv.connector.ClientInterface;

public class DeviceInfoSender implements DeviceInfoListener{

    private ClientInterface client;
    private DeviceInfo last;

    public DeviceInfoSender(ClientInterface client) {
        if (client == null)
            throw new NullPointerException("Client interface is needed");
        this.client = client;
    }

    @Override
    public void onDeviceInfo(DeviceInfo info) {
        if (info != null && (last == null || !last.equals(info))) {
            client.send(info);
            // last changes only after send returns.
            last = info;
        }
    }
}

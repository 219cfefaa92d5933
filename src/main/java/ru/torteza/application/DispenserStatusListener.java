/*
 * Reports dispenser status changes to the server. Each status that differs by equals from the
 * previous one is sent as a device status carrying the dispenser device-class code and the status
 * state; repeats are dropped.
 */
package ru.torteza.application;

import ru.torteza.hardware.device.DeviceClass;
import ru.torteza.hardware.device.present.Status;
import ru.torteza.hardware.device.present.StatusListener;
import ru.torteza.srv.api.status.DeviceStatus;
import ru.torteza.srv.connector.ClientInterface;

public class DispenserStatusListener implements StatusListener{

    private ClientInterface client;
    private Status lastStatus;

    public DispenserStatusListener(ClientInterface client) {
        if (client == null)
            throw new NullPointerException("ClientInterface");
        this.client = client;
    }

    @Override
    public void onStatus(Status status) {
        // A null status is rejected with an exception rather than treated as a change.
        if (status == null)
            throw new NullPointerException("Status");

            if (lastStatus == null || !lastStatus.equals(status)) {
                lastStatus = status;
                client.sendStatus(new DeviceStatus(DeviceClass.Dispenser.getCode(),status.getState()));
            }
    }
}

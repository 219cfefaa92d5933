/*
 * Pairs a device type with the port of type T it is reached through; the constructor requires
 * both, and with no setters they stay fixed after creation.
 */
package ru.torteza.app.configuration;

import ru.torteza.hardware.device.DeviceType;
import ru.torteza.io.Port;

public class DeviceConfiguration<T extends Port> {

    private DeviceType deviceType;
    private T port;

    public DeviceConfiguration(DeviceType deviceType, T port) {
        if (deviceType == null) {
            throw new IllegalArgumentException("Не указан тип устройства");
        }

        if (port == null) {
            throw new IllegalArgumentException("Не указан порт");
        }
        this.deviceType = deviceType;
        this.port = port;
    }

    public DeviceType getDeviceType() {
        return deviceType;
    }

    public T getPort() {
        return port;
    }
}

/*
 * Contract for device configurations that report their device type.
 */
package ru.torteza.app.configuration;

import ru.torteza.hardware.device.DeviceType;

public interface BaseDeviceConfiguration {
    DeviceType getDeviceType();
}

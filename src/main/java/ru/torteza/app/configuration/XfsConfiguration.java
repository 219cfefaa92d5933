/*
 * Describes a device reached by a logical name rather than a port, implementing the device type
 * contract; both the type and the logical name must be non-null and stay fixed after construction.
 */
package ru.torteza.app.configuration;

import ru.torteza.hardware.device.DeviceType;

public class XfsConfiguration implements BaseDeviceConfiguration {

    private DeviceType deviceType;
    private String logicalName;

    public XfsConfiguration(DeviceType deviceType, String logicalName) {
        if (deviceType == null) {
            throw new IllegalArgumentException("Не указан тип устройства");
        }

        if (logicalName == null) {
            throw new IllegalArgumentException("Не указано название устройсва");
        }

        this.deviceType = deviceType;
        this.logicalName = logicalName;
    }

    @Override
    public DeviceType getDeviceType() {
        return deviceType;
    }

    public String getLogicalName() {
        return logicalName;
    }
}

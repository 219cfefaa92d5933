package ru.torteza.app.configuration;

import ru.torteza.hardware.device.DeviceType;

/**
 * Класс, описывающий подключенный к терминалу ФУ
 */
public class FiscalControllerConfiguration {

    /**
     * The device type is always non-null; the serial number may stay null until set.
     */
    private DeviceType deviceType; //Тип контролера
    private String serialNo; //Серийный код

    /**
     * @param deviceType - идентификатор профиля контроллера
     */

    public FiscalControllerConfiguration(DeviceType deviceType) {

        if (deviceType == null) {
            throw new IllegalArgumentException("Не указан тип устройства");
        }

        this.deviceType = deviceType;
    }

    /**
     * @param deviceType - идентификатор профиля контроллера
     * @param serialNo   - серийный номер ФУ
     */
    public FiscalControllerConfiguration(DeviceType deviceType, String serialNo) {

        // Same check as the one-argument constructor; serialNo itself may be null.
        if (deviceType == null) {
            throw new IllegalArgumentException("Не указан тип устройства");
        }

        this.serialNo = serialNo;
        this.deviceType = deviceType;
    }

    public DeviceType getDeviceType() {
        return deviceType;
    }

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }
}

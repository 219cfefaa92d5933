package ru.torteza.app.configuration;

import ru.torteza.hardware.device.DeviceType;
import ru.torteza.io.serial.SerialPort;

/**
 * Класс, описывающий подключенную к терминалу CDM
 */
public class CdmConfiguration {
    /**
     * Neither argument is checked, so port and type may be null here, unlike the other
     * configuration classes.
     */
    private final SerialPort port;
    private final DeviceType type;

    /**
     * @param port - объект SerialPort, содержащий все настройки порта
     * @param type - тип устройства
     */
    public CdmConfiguration(SerialPort port, DeviceType type) {
        this.port = port;
        this.type = type;
    }

    public SerialPort getPort() {
        return port;
    }

    public DeviceType getType() {
        return type;
    }
}

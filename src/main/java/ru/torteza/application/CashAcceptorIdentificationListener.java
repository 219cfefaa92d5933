/*
 * Listens for validator status updates but ignores the status itself. On each update it reads the
 * validator's device info and sends it to the server only when it differs from what was last sent.
 * The last sent info is kept in a field, so repeated initialization of the same acceptor sends
 * nothing new.
 */
package ru.torteza.application;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.cashin.validator.Validator;
import ru.torteza.hardware.device.cashin.validator.status.ValidatorStatus;
import ru.torteza.hardware.device.cashin.validator.status.ValidatorStatusListener;
import ru.torteza.srv.connector.ClientInterface;

/**
 * Класс, реализующий слушатель обновлений состояния купюроприемника, но
 * посылающий не статус, а идентификационные данные
 */
public class CashAcceptorIdentificationListener implements ValidatorStatusListener {

    private ClientInterface clientInterface;

    private Validator validator;

    /**
     * Null until the first send, and equals against null is false, so the first non-null info is
     * always sent.
     */
    private DeviceInfo deviceInfo;

    private Logger log;

    public CashAcceptorIdentificationListener(ClientInterface clientInterface,
            Validator validator) {
        if (clientInterface == null) {
            throw new IllegalArgumentException("Нуждаюсь в ClientInterface");
        }
        if (validator == null) {
            throw new IllegalArgumentException("Нуждаюсь в Validator");
        }

        this.clientInterface = clientInterface;
        this.validator = validator;

        log = Logger.getLogger("app");
        // Stops messages on this logger from reaching parent appenders; since the logger is looked
        // up by name, this applies to every user of "app".
        log.setAdditivity(false);
    }

    public void update(ValidatorStatus status) {
        DeviceInfo newInfo = validator.getInfo();
        log.info("Обрабатываю инициализацию валидатора, новая информация: " + newInfo);
        // Null info sends nothing and keeps the last sent value for later comparisons.
        if (newInfo != null) {
            if (!newInfo.equals(deviceInfo)) {
                log.info("Отправляю ее на сервер");
                deviceInfo = new DeviceInfo(newInfo);
                clientInterface.send(deviceInfo);
            } else {
                log.info("Произошла инициализация ранее установленного купюроприемника. Не отправляю на сервер");
            }

        }
    }

}

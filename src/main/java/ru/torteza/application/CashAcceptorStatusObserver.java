package ru.torteza.application;

import java.io.File;
import java.util.Set;

import org.apache.log4j.Logger;

import ru.torteza.cash.Sum;
import ru.torteza.cash.acceptor.ManagedCashAcceptor;
import ru.torteza.cash.manager.observer.UpdateFirmwareListener;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.hardware.device.cashin.CashObserver;
import ru.torteza.hardware.device.cashin.validator.Validator;
import ru.torteza.hardware.device.cashin.validator.statistics.Event;
import ru.torteza.hardware.device.cashin.validator.statistics.StatisticListener;
import ru.torteza.hardware.device.cashin.validator.status.ValidatorStatus;
import ru.torteza.hardware.device.cashin.validator.status.ValidatorStatusListener;
import ru.torteza.reference.ReferenceException;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.srv.api.status.DeviceStatus;
import ru.torteza.srv.connector.ClientInterface;
import ru.torteza.statistic.CashAcceptorStatus;

/**
 * Наблюдатель за статусом купюроприемника
 */
public class CashAcceptorStatusObserver extends ManagedCashAcceptor implements Runnable {

    /**
     * Время, которое ошибочный статус должен продержаться до отправки на сервер
     */
    private static final int ERROR_TIMEOUT = 3 * 60 * 1000;

    /**
     * Максимальное количество ошибок, выше которого возможность принимать купюры
     * признается возможно возвышенной.
     */
    private static final int MAX_ERRORS = 10;

    /**
     * Максимальное количество отсылок одного рода ошибки
     */
    private static final int MAX_TRIES = 3;


    /**
     * Флаг - статус валидатора в норме.
     */
    public static final int FLAG_OK = 1;

    /**
     * Флаг - возможно изъятие валидатором купюр (были выявлены проблемы при
     * наборе купюр)
     */
    public static final int FLAG_POSSIBLE_JAMM = 1;

    /**
     * Клиентский интерфейс, отдающий статус на сервер
     */
    private ClientInterface server;

    /**
     * Купюро/монетоприемник
     */
    private Validator validator;

    /**
     * Статус купюроприемника, отправленный локально
     */
    private ValidatorStatus localStatus;

    /**
     * Дополнительные флаги, отправленные локально
     */
    private int localFlags;

    /**
     * Статус купюроприемника, отправленный на удаленный сервер
     */
    private ValidatorStatus serverStatus;

    /**
     * Дополнительные флаги, отправленные на удаленный сервер
     */
    private int serverFlags;

    /**
     * Время последней фиксации изменения статуса купюроприемника
     */
    private long lastChange;

    /**
     * Счетчик ошибки
     */
    private int errCount;

    /**
     * Счетчик неудачного набора
     */
    private int failTries;

    private StatusObserverImpl observer;
    private RejectObserver rejectObserver;

    private Logger log;

    /**
     * Конструктор
     * @param server ClientInterface - клиентский удаленный интерфейс. Не может
     * быть <code>null</code>
     * @param validator Validator
     * @throws IllegalArgumentException в случае, если один из параметров равен
     * <code>null</code>
     */
    public CashAcceptorStatusObserver(ClientInterface server, Validator validator) {
        if(server == null) {
            throw new IllegalArgumentException("Сервер не может быть пустой");
        }
        if(validator == null) {
            throw new IllegalArgumentException("Купюроприемник не может быть пустой");
        }
        this.server = server;
        this.validator = validator;
        localStatus = ValidatorStatus.Ok;
        try {
            CashAcceptorStatus status = ReferenceManager.getInstance().getCashAcceptorStatus();
            if(status != null) {
                localStatus = ValidatorStatus.getByCode(status.getStatus());
                if(localStatus == null) {
                    localStatus = ValidatorStatus.Ok;
                }
                localFlags = status.getFlags();
            }
        } catch (ReferenceException ex) {
            //Ignore
        }
        lastChange = System.currentTimeMillis(); 
        observer = new StatusObserverImpl();
        this.validator.addStatusObserver(observer);
        rejectObserver = new RejectObserver();
        this.validator.addCashObserver(rejectObserver);
        this.validator.addStatisticObserver(rejectObserver);
        log = Logger.getLogger("cashin-observer");
        log.setAdditivity(false);
    }

    /**
     * Главный цикл проверки статуса. Выполняет следующие функции:
     * <li>Сравнение текущего статуса и флагов с отправленными на сервер</li>
     * <li>Ошибочный статус без изменения флагов отправляется только если он
     * продержался не менее <code>ERROR_TIMEOUT</code></li>
     * <li>Если произошли изменения в статусе, то произвести рассылку состояния на
     * сервер и сохранение его через setCashAcceptorStatus</li>
     * <li>Уснуть на 10 000мс и все повторить по-новой</li>
     */
    public void run() {
        log.debug("Начинаю слежение за статусом " + validator);
        while(!Thread.currentThread().isInterrupted()){
            long now = System.currentTimeMillis();           
            // The values are copied once so the condition and the sent status use the same
            // snapshot while listener threads keep changing the fields.
            ValidatorStatus ls = localStatus;
            int flags = localFlags;
            // A change is sent only if it differs from what was last sent. Ok and flag changes go
            // at once; an error status alone must persist ERROR_TIMEOUT, 180,000 ms, since
            // lastChange. Until the validator has given its device info nothing is sent.
            if((ls != serverStatus || flags != serverFlags) && validator.getInfo() != null
                    && (ls == ValidatorStatus.Ok || flags != serverFlags || (now - lastChange) >= ERROR_TIMEOUT)) {
                log.debug("Изменился статус устройства " + validator + " текущий: " + ls + " fl=" + localFlags + " удаленный: " + serverStatus + " fl=" + serverFlags);
                log.debug("Отсылаем статус на сервер");
                boolean result = false;
                // The device class is read on every send.
                DeviceStatus ds = new DeviceStatus(Short.valueOf(validator.getInfo().getDeviceClass()), ls.getCode(), flags);
                server.sendStatus(ds);
                // lastChange moves here as well, so a later error status must again wait the full
                // timeout.
                lastChange = now;
                serverStatus = ls;
                serverFlags = flags;
                try {
                    // The sent state is also saved, and the constructor restores it as the local
                    // state after a restart. A failed save is ignored.
                    ReferenceManager.getInstance().setCashAcceptorStatus(new CashAcceptorStatus(serverStatus.getCode(), serverFlags));
                } catch (ReferenceException e) {
                    //Ignore
                }
            }
            try {
                Thread.sleep(10000);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
        }
        log.debug("Останов " + validator);
    }

    @Override
    public void enable(Set<CashUnit> cashUnits, Set<CashUnit> coinUnits) {
        // Each enable counts as an attempt; the count is reset only when a note is accepted in
        // RejectObserver.notify(CashUnit).
        failTries++;
    }

    @Override
    public void disable() {
    }

    @Override
    public void setMaxSum(Sum sum) {
    }

    @Override
    public void updateFirmware(File updateFolder, String model, UpdateFirmwareListener listener) {
    }

    private class StatusObserverImpl implements ValidatorStatusListener {

        public void update(ValidatorStatus newStatus) {
            if(localStatus != newStatus) {
                log.debug("Получен новый статус: " + newStatus);
                // Init counts as recovery: the error count is cleared and it is reported as Ok,
                // not as a separate state.
                if (newStatus == ValidatorStatus.Init) {
                    errCount = 0;
                    localStatus =  ValidatorStatus.Ok;
                } else {
                    localStatus = newStatus;
                }
                lastChange = System.currentTimeMillis();
            }
            
        }

    }

    /**
     * Класс обрабатывает возвраты купюры как метод определения ошибки набора.
     * Если накопилось не менее <code>MAX_ERRORS</code> отказов и не менее
     * <code>MAX_TRIES</code> включений без принятой купюры, выставляется флаг
     * <code>FLAG_POSSIBLE_JAMM</code>; принятая купюра его сбрасывает.
     * Класс дополнительно имплементит интерфейс {@link StatisticListener} для
     * обозначения ошибочных ситуаций и сброса их в FLAGS
     */
    public class RejectObserver implements StatisticListener, CashObserver {

        public void notify(Event event) {
            // Every statistic event except Insert counts as an error toward MAX_ERRORS.
            if(event != Event.Insert){
                errCount++;
            }
            // The flag check stops lastChange from being touched again while the flag is already
            // set.
            if(errCount >= MAX_ERRORS && failTries >= MAX_TRIES && (localFlags & FLAG_POSSIBLE_JAMM) == 0) {
                log.info("Слишком много отказов. Устанавливаю статус предупреждения");
                localFlags = localFlags | FLAG_POSSIBLE_JAMM;
                lastChange = System.currentTimeMillis();
            }
        }

        public void notify(CashUnit cu) {
            // An accepted note clears both counters and the flag, and forces the status back to
            // Ok.
            errCount = 0;
            failTries = 0;
            localFlags = localFlags & ~FLAG_POSSIBLE_JAMM;
            if(localStatus != ValidatorStatus.Ok) {
                log.info("Устанавливаю новый статус: " + ValidatorStatus.Ok );
                localStatus = ValidatorStatus.Ok;
                lastChange = System.currentTimeMillis();
            }
        }

    }


    public String toString() {
        return "CashAcceptorObserver";
    }

}

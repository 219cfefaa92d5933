package ru.torteza.application;

import java.io.IOException;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.watchdog.WatchDog;
import ru.torteza.ppp.ConnectionManager;
import ru.torteza.ppp.ManagerFactory;
import ru.torteza.ppp.OperationResult;
import ru.torteza.reference.ReferenceException;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.system.util.DaemonUtil;
import ru.torteza.system.util.ThreadUtil;
import ru.torteza.system.util.network.NetObserver;
import ru.torteza.system.util.network.Ping;

/**
 * Класс наблюдающий за статусом сетевых соединений с провайдером. <br>
 * Принимает информацию о работе связи. Если более 3 неудачных соединений за
 * последние 6 минут, то связь считается разорванной. В начале работы принимает
 * решение о необходимости перезагрузки модема, выполняет перезагрузку и
 * запускает поток-наблюдатель для слежения за исправностью сетевого соединения.
 * Если сетевое соединение не появляется 45 минут, то перезагружает терминал. <br>
 * Основные интервалы: <br>
 * Период определения разрыва сети: от 6 - 10 минут <br>
 * Период отсутствия связи до перезагрузки терминала: 45 минут <br>
 * Период отсутствия связи до самоперезапуска PPP соединения: 15 минут <br>
 *
 * @see SafeReboot
 */
public class NetworkObserver implements NetObserver, Runnable {

    private static final int COUNT_LIMIT = 3;
    private static final long TIME_LIMIT = 6 * 60 * 1000;
    private static final long REBOOT_TIME_LIMIT = 45 * 60 * 1000;
    private static final long RECONNECT_TIME_LIMIT = 15 * 60 * 1000;

    private WatchDog watchDog;
    private int count;
    private Logger log;
    private long lastDate;
    private long lastOnlineDate;
    private ConnectionManager manager;
    private WatchDogThread wdt;

    private boolean rebootOnNetError;

    /**
     *
     * @param rebootOnNetError нужно ли перезагружать модем при недоступности
     * сервера
     */
    public NetworkObserver(boolean rebootOnNetError) {
        this.rebootOnNetError = rebootOnNetError;
        log = Logger.getLogger("watchdog");
        log.setAdditivity(false);
        // Starting lastDate ten minutes in the past lets the first failure streak trigger at once,
        // since TIME_LIMIT (6 minutes) has already elapsed.
        lastDate = System.currentTimeMillis() - 10 * 60 * 1000;
        // The offline timers count from construction, so a terminal that never connects reboots
        // only after the reboot timeout has passed.
        lastOnlineDate = System.currentTimeMillis();
        manager = ManagerFactory.getInstance().getManager();

        //Запуск потока для мониторинга собственной активности
        wdt = new WatchDogThread();
        // This daemon thread reboots the terminal if run() stops calling wdt.update() for more
        // than ten minutes.
        Thread th = new Thread(wdt, "NetworkObserverWatchDog");
        th.setDaemon(true);
        th.start();
    }

    /**
     * Позволяет сообщить классу о появлении модуля watch-dog'а.
     *
     * @param watchDog объект класса watch-dog.
     */
    public void setWatchDog(WatchDog watchDog) {
        this.watchDog = watchDog;
    }

    @Override
    public void update(boolean netError) {
        log.info("Получен новый статус: ошибка=" + netError + " счетчик: " + count);
        if (netError) {
            // count is written here and read in run() on another thread without synchronization,
            // so run() may briefly see a stale value.
            count++;
        } else {
            count = 0;
            // Any success clears the failure streak and restarts the six-minute window and the
            // offline timers.
            lastDate = lastOnlineDate = System.currentTimeMillis();
        }
    }

    //Perform on start check for last reboot.
    @Override
    public void run() {
        if (watchDog != null) {
            log.info("Присутствует сторожевой таймер.");
            if (rebootOnNetError) {
                //Нужно перезагрузить модем и запустить наблюдателя
                log.info("Перезагрузка выполнена изза отсутсвия связи. Пробую перезагрузить модем");
                try {
                    watchDog.resetModem();
                    log.info("Модем успешно перезагружен");
                } catch (IOException ex) {
                    log.error("Сбой при перезагрузке модема", ex);
                }
            } else {
                log.info("Перезагрузка модема не требуется");
            }
        }

        int lastCount = 0;

        while (!Thread.currentThread().isInterrupted()) {
            long now = System.currentTimeMillis();
            // Both rules must hold: at least 3 failures and at least 6 minutes since the last
            // reset. With the 10-second poll, detection takes about 6 to 10 minutes.
            if (count >= COUNT_LIMIT && (now - lastDate >= TIME_LIMIT)) {
                log.error("Количество неудачных соединений достигло предела");
                long rebootTime = REBOOT_TIME_LIMIT;
                try {
                    if (ReferenceManager.getInstance().getPointOptions() != null
                            && ReferenceManager.getInstance().getPointOptions().getRebootTimeout() > 0) {
                        // A positive rebootTimeout option is in minutes and replaces the 45-minute
                        // default; for example, 30 gives 1,800,000 ms. If the options can't be
                        // read, the default stays.
                        rebootTime = ReferenceManager.getInstance().getPointOptions().getRebootTimeout() * 60 * 1000L;
                    }
                } catch (ReferenceException e) {
                }
                if (!Ping.isNetworkAlive()) {
                    log.error("Сеть не доступна");
                    // Without a watchdog the modem can't be reset, so the terminal reboots after
                    // half the timeout, for example 22.5 minutes instead of 45.
                    if ((now - lastOnlineDate) >= (watchDog != null ? rebootTime : rebootTime / 2)) {
                        //Долго нет связи. Необходимо перезагрузить терминал
                        reboot();
                    } else {
                        //нет связи. Попробуем перезагрузить
                        //модем и ppp
                        stopPpp();

                        if (watchDog != null) {
                            log.info("Посылаем команду перезагрузки модема");
                            try {
                                watchDog.resetModem();
                                log.info("Команда успешно послана");
                            } catch (IOException ex) {
                                log.info("Ошибка при посылке комманды", ex);
                            }
                        } else {
                            log.error("Сторожевого таймера нет. Не могу перезагрузить модем");
                        }
                    }
                } else {
                    //сеть доступна, но удачных соединений нет. нужно
                    //перезагрузить терминал
                    if (rebootTime > 0 && (now - lastOnlineDate) > rebootTime) {
                        log.info("Сеть доступна. Однако успешных соединений не было более 45 минут. Пробую перезагрузить терминал");
                        reboot();    //Набор попыток соединений не привел к цели. Перезагрузить терминал
                    } else if ((now - lastOnlineDate) > RECONNECT_TIME_LIMIT) {
                        //сеть доступна, но удачных соединений немного. нужно
                        //перезапустить соединение
                        log.info("Сеть доступна. Однако успешных соединений не было более 15 минут. Пробую перезапустить соединение");
                        //Плохое соединение с сетью. Перезапустить соединение
                        stopPpp();
                    } else {
                        //количество соединений было сброшено недавно.
                        //нет необходимости в перезагрузке модема
                        log.info("Сеть доступна. Нет необходимости в перезагрузке модема");
                    }
                }
                // After any action the streak starts over, so the next action needs another 3
                // failures and 6 minutes.
                count = 0;
                lastDate = now;
            } else {
                if (lastCount != count) {
                    log.debug("Количество или время м/д перезагрузками не достигло лимита");
                    lastCount = count;
                }
            }

            // This heartbeat must run on every loop pass; if it stops, WatchDogThread treats the
            // observer as hung.
            wdt.update();

            ThreadUtil.sleep(10000);
        }
    }

    private void stopPpp() {
        log.info("Останавливаем ppp-соединение");
        // Locking on the shared manager keeps this from overlapping other code that syncs on it.
        synchronized (manager) {
            Logger.getLogger("ppp").info("Останавливаем ppp-соединение");
            OperationResult or = manager.disconnectAll();
            log.info("Результат останова: " + or);
        }
    }

    private void reboot() {
        log.info("Связи нет слишком долго. Перезагружаем терминал");
        try {
            // The exit flag records why the terminal rebooted before the reboot is requested.
            DaemonUtil.createExitFlag("_flag_neterror");
            SafeReboot.getInstance().reboot();
        } catch (Exception ex) {
            log.error("Ошибка при перезагрузке системы", ex);
        }
    }

    //////////////////////////////////////////////////////////
    // Поток для слежения за исправностью самого наблюдателя.
    //////////////////////////////////////////////////////////

    private class WatchDogThread implements Runnable {

        private long lastNotify;
        private int counter;

        {
            lastNotify = System.currentTimeMillis();
            counter = 0;
        }

        public void update() {
            this.lastNotify = System.currentTimeMillis();
        }

        @Override
        public void run() {
            log.info("NetworkObserverThread start");
            // The initial 4-minute wait gives startup time before hang checks begin.
            ThreadUtil.sleep(4 * 60 * 1000);

            while (!Thread.currentThread().isInterrupted()) {
                ThreadUtil.sleep(60 * 1000);

                //если более 10 минут не менялся, то считаем, что поток блокировался.
                if (System.currentTimeMillis() - this.lastNotify > 10 * 60 * 1000) {
                    // counter is never reset, so three stale checks, even far apart, trigger a
                    // reboot.
                    counter++;
                } else {
                    continue;
                }

                //Если blocked 3 минуты не обнаруживает таймера, то рестартуем
                if (counter == 3) {
                    log.info("Поток наблюдателя блокирован. Перезагружаю терминал");
                    SafeReboot.getInstance().reboot();
                    break;
                }
            }

            log.info("NetworkObserverThread stop");
        }
    }
}

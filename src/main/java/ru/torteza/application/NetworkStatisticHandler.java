/*
 * Counts network status updates and how many of them failed, saving the counters to stat.obj under
 * the app's data/network directory after every change so they survive a restart. The constructor
 * loads the saved state, the network monitor calls update, and run sleeps until one day after the
 * period's start date, then swaps in a fresh period and sends the finished one to the server. The
 * update and resetStatistics methods lock on the instance, so no count is added while the object
 * to send is being swapped.
 */
package ru.torteza.application;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.apache.log4j.Logger;

import ru.torteza.srv.api.network.NetworkStatistics;
import ru.torteza.srv.connector.ClientInterface;
import ru.torteza.system.util.FileUtil;
import ru.torteza.system.util.FileUtilException;
import ru.torteza.system.util.PathUtils;
import ru.torteza.system.util.network.NetObserver;

/**
 * Класс отвечающий за локальный учет статистики связи<br>
 * Хранит локально количество отправленных обновлений статуса и количество
 * неудачных из них. По окончании суток отсылает информацию на сервер.
 *
 */
public class NetworkStatisticHandler implements NetObserver, Runnable {

    private NetworkStatistics stat;
    private ClientInterface server;
    private Logger log;
    private String dir;

    public NetworkStatisticHandler(ClientInterface server) {
        if (server == null) {
            throw new IllegalArgumentException("Нуждаюсь в ClientInterface");
        }
        this.server = server;
        log = Logger.getLogger("app");
        dir = PathUtils.getAppHome() + File.separator + "data" + File.separator + "network" + File.separator;
        // This must run before update or run can be used, because both read stat; readData always
        // leaves it non-null.
        readData();
    }

    /**
     * Слушатель для сетевого дежурного. Вызывается каждый раз после очередного
     * обновления статуса сети. Ведет учет общего количества событий и
     * неудачных из них и сохраняет полученное состояние на диске.
     *
     * @param netError true - если произошла ошибка
     */
    @Override
    public synchronized void update(boolean netError) {
        // Every call adds to the total and only failures add to the error count, so the error
        // count never exceeds the total.
        stat.setNetworkTotal(stat.getNetworkTotal() + 1);
        if (netError) {
            stat.setNetworkError(stat.getNetworkError() + 1);
        }
        // The file is rewritten on every update; any write failure is ignored and the in-memory
        // counts stay as they are.
        updateData();
    }

    /**
     * Сбрасывает текущую статистику и устанавливает свежую "от" текущего
     * момента времени.
     *
     * @return сформированный объект статистики
     */
    private synchronized NetworkStatistics resetStatistics() {
        // The finished period is stamped with its end time and returned, and a new object replaces
        // it, so later updates never change the object being sent.
        NetworkStatistics res = stat;
        res.setTo(new Date());
        stat = new NetworkStatistics();
        stat.setFrom(new Date());
        // The new empty period is saved at once, so a restart right after sending starts from it
        // and not from the counts already sent.
        updateData();
        return res;
    }

    /**
     * Сохраняет текущие результаты на диске
     */
    private void updateData() {
        ObjectOutputStream oos = null;
        try {
            oos = new ObjectOutputStream(new FileOutputStream(dir + "stat.obj"));
            oos.writeObject(stat);
        } catch (Exception e) {
        } finally {
            if (oos != null) {
                try {
                    oos.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Читает информацию о статистике с диска
     */
    private void readData() {
        // A failure to create the directory is ignored; the following read then fails and falls
        // through to a fresh period.
        try {
            FileUtil.checkDir(dir);
        } catch (FileUtilException e) {
        }
        ObjectInputStream ois = null;
        try {
            ois = new ObjectInputStream(new FileInputStream(dir + "stat.obj"));
            Object obj = ois.readObject();
            // A missing, unreadable or foreign file leaves stat null and is handled below.
            if (obj instanceof NetworkStatistics) {
                stat = (NetworkStatistics) obj;
            }
        } catch (Exception e) {
        } finally {
            if (ois != null) {
                try {
                    ois.close();
                } catch (IOException e) {
                }
            }
        }
        if (stat == null) {
            stat = new NetworkStatistics();
            stat.setFrom(new Date());
        }
    }

    @Override
    public void run() {
        log.info("*** Start NetworStatistics thread *************************");
        log.info(stat);
        while (!Thread.currentThread().isInterrupted()) {
            // The interval is taken from the stored start date, so after a restart the day still
            // counts from the original start, and a period older than a day gives a negative value
            // and is sent without waiting.
            long interval = getSleepInterval(stat.getFrom());
            log.info("Следующий запуск через " + interval / 1000 + " cекунд");
            try {
                if (interval > 0) {
                    Thread.sleep(interval);
                }
                NetworkStatistics ns = resetStatistics();
                log.info("send: " + ns);
                server.sendNetworStatistics(ns);
            } catch (InterruptedException ex) {
                // Setting the interrupt flag again ends the loop on its next check.
                Thread.currentThread().interrupt();
            }
        }
        log.info("*** Stop NetworStatistics thread **************************");
    }

    /**
     * For example, with a start at 10:00 and now at 16:00 the same day, the next start is 10:00
     * tomorrow and the result is 18 hours, 64,800,000 ms.
     */
    private long getSleepInterval(Date date) {
        Date now = new Date();
        Calendar c = new GregorianCalendar();
        c.setTime(date);
        c.add(Calendar.DAY_OF_MONTH, 1);
        Date next = c.getTime();
        return next.getTime() - now.getTime();
    }
}

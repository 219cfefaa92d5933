package ru.torteza.application;

import java.util.Calendar;
import java.util.Date;

import org.apache.log4j.Logger;

import ru.torteza.app.session.ServiceZReportStorage;
import ru.torteza.application.collection.MoneyCollectionHandler;
import ru.torteza.cash.Keeper;
import ru.torteza.reference.ReferenceException;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.system.util.TimeUtil;

/**
 * Фоновая служба сохранения сервисного z-отчета.
 * Срабатывает в соответствии с настройками точки: если задан атрибут zreport-service-interval
 * (больше 0), сохранение происходит через этот интервал, иначе в час суток, заданный атрибутом
 * zreport-service-time-snap (по умолчанию в 00:01).
 * Если фоновая служба сработала, а текущей смены не открыто (не было совершено платежей),
 * сервисный z-отчёт не сохраняется.
 */
public class ZReportServiceObserver implements Runnable {

    private Logger log;
    private MoneyCollectionHandler cashCollectionHandler;
    private MoneyCollectionHandler coinCollectionHandler;

    private static final long DAY = 60 * 60 * 1000 * 24;


    /**
     * ZReportServiceObserver
     * <br><br>
     * Принимает два хендлера для доступа к денежным коллекциям.
     * <br><br>
     * Класс реализует Runnable, является фоновым сервисом
     * Считывает из параметров точки интервал и нужное время сохранения сервисного z-отчёта.
     * Параметры хранятся в виде аттрибутов точки:
     * 1. zreport-service-interval -- интервал (используется, если он больше нуля)
     * 2. zreport-service-time-snap - час суток, в который следует формировать снапшот
     *
     * @param cashCollectionHandler
     * @param coinCollectionHandler
     */
    public ZReportServiceObserver(MoneyCollectionHandler cashCollectionHandler, MoneyCollectionHandler coinCollectionHandler) {
        // The log goes to the "print" logger only, without passing on to parent appenders.
        log = Logger.getLogger("print");
        log.setAdditivity(false);
        // A null handler is only logged, so the object is still created with the missing field
        // null; saveMoneyCollectionInfo checks for that.
        try {
            if (cashCollectionHandler == null) {
                throw new IllegalArgumentException("Нуждаюсь в cashCollectionHandler");
            }
            if (coinCollectionHandler == null) {
                throw new IllegalArgumentException("Нуждаюсь в coinCollectionHandler");
            }
            this.cashCollectionHandler = cashCollectionHandler;
            this.coinCollectionHandler = coinCollectionHandler;
            log.info("ZReportServiceObserver: success init");
        } catch (IllegalArgumentException ex) {
            log.error(ex, ex);
        }
    }

    @Override
    public void run() {
        try {
            // получаем из настроек точки необходимый интервал и точное время
            ReferenceManager rm = ReferenceManager.getInstance();
            // The wait loop ends when point settings appear or the thread is interrupted. An
            // interrupt during sleep exits run through the catch.
            while ((rm == null || rm.getPoint() == null) && !Thread.currentThread().isInterrupted()) {
                log.info("ZReportServiceObserver: Свойства точки ещё не загружены, спим 10секунд, и подгружаем снова");
                rm = ReferenceManager.getInstance();
                Thread.sleep(10 * 1000);
            }

            while (!Thread.currentThread().isInterrupted()) {
                rm = ReferenceManager.getInstance();
                log.info("ZReportServiceObserver: Получены свойства точки, ищем время формирования снэпшота z-отчёта или интервал цикла");

                ServiceZReportStorage szrs = ServiceZReportStorage.getInstance();

                if (rm != null && rm.getPoint() != null && rm.getPoint().getAttributes() != null) {
                    String zreportServiceTimeInterval = rm.getPoint().getAttributes().get("zreport-service-interval");
                    //проверяем задан ли нам интервал
                    if (zreportServiceTimeInterval != null && !zreportServiceTimeInterval.isEmpty() && Long.parseLong(zreportServiceTimeInterval) > 0L) {
                        log.info("ZReportServiceObserver: Интервал взятый из настроек точки: " + zreportServiceTimeInterval);
                        szrs.setTimeInterval(Long.parseLong(zreportServiceTimeInterval));
                    }
                    String zreportServiceSnapshotTime = rm.getPoint().getAttributes().get("zreport-service-time-snap");
                    //ищем на какой час суток назначено делать снапшот
                    if (zreportServiceSnapshotTime != null && !zreportServiceSnapshotTime.isEmpty()) {
                        log.info("ZReportServiceObserver: Время формирования снапшота(в течении дня) взятый из настроек точки: " + zreportServiceSnapshotTime);
                        szrs.setTimeSnapshot(Integer.parseInt(zreportServiceSnapshotTime));
                    }

                    // The settings are re-read on every cycle, so changes to the point attributes
                    // take effect at the next wake-up.
                    szrs.flushZReport();
                }

                long interval;
                // A positive interval from the settings takes priority over the hour-of-day
                // snapshot. Once set in the storage, it stays in use even if the attribute is
                // later removed.
                if (szrs.getTimeInterval() > 0L) {
                    interval =  szrs.getTimeInterval();
                } else {
                    Calendar c = Calendar.getInstance();
                    c.setTime(new Date());
                    long now = c.getTimeInMillis();

                    // Only hours 1..23 are used as given; 0, negatives and 24+ fall back to the
                    // default of 00:01.
                    if (szrs.getTimeSnapshot() > 0 && szrs.getTimeSnapshot() < 24) {
                        c.set(Calendar.HOUR_OF_DAY, szrs.getTimeSnapshot());
                    } else {
                        // устанавливаем новое время в конце суток (полночь и одна минута)
                        log.info("ZReportServiceObserver: Используем стандартное время формирования снэпшота z-отчёта - полночь и одна минута");
                        // Hour 0 or out-of-range values mean 00:01 of the next day, so the
                        // difference from now is always positive here.
                        c.add(Calendar.DATE, 1);
                        c.set(Calendar.HOUR_OF_DAY, 0);
                    }

                    c.set(Calendar.MINUTE, 1);
                    c.set(Calendar.SECOND, 0);
                    c.set(Calendar.MILLISECOND, 0);

                    // If the snapshot hour has already passed today, the difference is negative.
                    // For example, at 15:00 with hour 3, the target is 03:01 today, about -12h,
                    // and adding DAY gives about 12h, which is 03:01 tomorrow.
                    long nInterval = c.getTimeInMillis() - now;
                    if (nInterval < 0) {
                        // что бы получить положительное значение добавляем сутки
                        nInterval = nInterval + DAY;
                        // This is still non-positive only if the target was more than a day
                        // behind, so the fallback is to sleep until midnight.
                        if (nInterval > 0) {
                            interval = nInterval;
                        } else {
                            log.info("ZReportServiceObserver:Интервал меньше нуля. Засыпаем до конца суток");
                            interval = TimeUtil.untilMidnight();
                        }
                    } else {
                        interval = nInterval;
                    }
                }

                log.info("ZReportServiceObserver: Засыпаем на " + interval);
                // The report is saved after sleeping, so the first save happens one interval or
                // one snapshot time after start.
                Thread.sleep(interval);
                //сохраняем сервисный z-отчёт
                saveMoneyCollectionInfo();
            }
        } catch (ReferenceException | InterruptedException | NumberFormatException e) {
            // Any of these exceptions ends the service for good; the interrupt flag is restored
            // for the owner of the thread.
            Thread.currentThread().interrupt();
            log.error(e, e);
        }
    }


    /**
     * Метод производит сохранение снапшота фоновой служебной информации
     */
    public void saveMoneyCollectionInfo() {
        try {
            ServiceZReportStorage reportStorage = ServiceZReportStorage.getInstance();
            if (reportStorage != null) {
                //проверяем, идёт ли у нас смена
                if (reportStorage.getCurrentSnapshot().getAllCurrentCount() > 0) {

                    log.info("ZReportServiceObserver: Сервисный z-отчёт сохранён автоматически");

                    // проверяем есть ли у нас хендлеры для денежных коллекций
                    Keeper cashKeeper = null;
                    if (cashCollectionHandler != null
                            && cashCollectionHandler.getBox() != null
                            && cashCollectionHandler.getBox().getKeeper() != null) {
                        cashKeeper = cashCollectionHandler.getBox().getKeeper();
                    }

                    Keeper coinKeeper = null;
                    if (coinCollectionHandler != null
                            && coinCollectionHandler.getBox() != null
                            && coinCollectionHandler.getBox().getKeeper() != null) {
                        coinKeeper = coinCollectionHandler.getBox().getKeeper();
                    }

                    // The money sum must be set before saving so that the snapshot contains the
                    // current box contents.
                    reportStorage.setCurrentMCSum(cashKeeper, coinKeeper); //устанавливаем сумму собранных денег по состоянию заначек
                    reportStorage.saveCurrentSnapshot();
                } else {
                    log.info("ZReportServiceObserver: Смена не была открыта, так как не было совершено ни одного платежа");
                }
            }
        } catch (Exception ex) {
            log.error(ex, ex);
        }
    }
}

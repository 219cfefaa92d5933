/*
 * Builds sixteen-digit cheque numbers: four digits of point id, then eight of year, hour of year
 * and minute, then four random digits. Numbers issued under the current twelve-digit prefix are
 * kept in a static list, so a suffix is redrawn until it is new.
 */
package ru.torteza.app.context;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.Logger;

import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.point.Point;

/**
 * Класс для генерации уникальных номеров ЧЕКов
 */
public class ChequeGenerator {

    private static volatile ChequeGenerator instance;
    /**
     * Список номеров чеков с текущим префиксом
     */
    private static List<String> oldChequeNumbers = new ArrayList<String>();
    /**
     * Класс генерации псевдо-случайных чисел
     */
    private static final Random rand = new Random();
    private final Logger log = Logger.getLogger(ChequeGenerator.class);

    /**
     * Метод генерации номера чека.
     *
     * @return Номер чека
     */
    public String getChequeNumber() {

        //Время и дата
        final Calendar cal = Calendar.getInstance();
        // Hour 13 on day 45 gives 13 + 45 * 24 = 1093; the largest value, 8807, still fits four
        // digits.
        int hoursOfYear = cal.get(Calendar.HOUR_OF_DAY) + cal.get(Calendar.DAY_OF_YEAR) * 24;
        // Digits are literal in the pattern, so only yy and mm are formatted.
        String prefix = FastDateFormat.getInstance("yy" + String.format("%04d", hoursOfYear) + "mm").format(cal);

        //Получаем код пункта
        int pointId;

        try {
            Point point = ReferenceManager.getInstance().getPoint();
            // An id of 123456 keeps 3456; any failure uses 9999.
            pointId = point.getId() % 10000;
        } catch (Throwable ex) {
            log.error("Не могу получить PointId, устанавливаем префикс чека 9999", ex);
            pointId = 9999;
        }

        String chequePrefix = String.format("%04d", pointId) + prefix;

        //Очищаем список номеров, если префикс сменился
        if (!oldChequeNumbers.isEmpty()) {
            // A change of point, year, hour or minute within the first twelve characters clears
            // the list, so uniqueness holds only within one point's prefix for one minute.
            if (!oldChequeNumbers.get(oldChequeNumbers.size() - 1).regionMatches(0, chequePrefix, 0, 4 + 8)) {
                oldChequeNumbers.clear();
            }
        }

        String chequeNumber;

        //Генерация номера
        do {
            chequeNumber = chequePrefix + String.format("%04d", rand.nextInt(10000));
        } while (oldChequeNumbers.contains(chequeNumber));

        oldChequeNumbers.add(chequeNumber);
        return chequeNumber;
    }

    public static ChequeGenerator getInstance() {
        if (instance == null) {
            instance = new ChequeGenerator();
        }
        return instance;
    }
}

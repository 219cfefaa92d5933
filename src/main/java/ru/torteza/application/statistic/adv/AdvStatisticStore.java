/*
 * Keeps per-advert, per-event-type counters in a StoreData held in memory and mirrored to one file
 * by Java serialization. The constructor loads the file once; each counting call and each reset
 * rewrites the whole file. A reset swaps in a fresh StoreData whose creation time starts the next
 * period. Counting and reset are synchronized on the store, so a reset cannot interleave with an
 * update.
 */
package ru.torteza.application.statistic.adv;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.reference.adv.AdvStatistic;
import ru.torteza.reference.adv.AdvStatisticType;
import ru.torteza.system.util.FileUtil;
import ru.torteza.system.util.FileUtilException;

public class AdvStatisticStore {

    /* Файл в который пишется статистика */
    private File file;
    /* Хранилище статистики */
    private StoreData sd;

    private Logger log;

    /**
     * readData must run here so that sd is set before any other method uses it.
     */
    public AdvStatisticStore(String fileName) throws FileUtilException {
        file = FileUtil.checkFile(fileName);
        log = Logger.getLogger("app");
        // With additivity off, messages on the app logger go only to its own appenders, not to
        // parent loggers.
        log.setAdditivity(false);
        readData();
    }

    public synchronized void addStatistic(int id, AdvStatisticType type) {
        Map<String, AdvStatistic> stat = sd.getStat();
        // The key joins the id and the type's string form, e.g. id 12 and a type whose string form
        // is T give "12T".
        String key = "" + id + type;
        if (stat.get(key) == null) {
            AdvStatistic st = new AdvStatistic();
            st.setId(id);
            st.setType(type);
            st.setCount(1);
            stat.put(key, st);
        } else {
            stat.get(key).setCount(stat.get(key).getCount() + 1);
        }
        // The whole map is written out after every single event.
        saveData();
    }

    synchronized void addStatistic(List<Integer> ids, AdvStatisticType type) {
        if (ids != null && !ids.isEmpty()) {
            for (Integer id : ids) {
                Map<String, AdvStatistic> stat = sd.getStat();
                String key = "" + id + type;
                if (stat.get(key) == null) {
                    AdvStatistic st = new AdvStatistic();
                    st.setId(id);
                    st.setType(type);
                    st.setCount(1);
                    stat.put(key, st);
                } else {
                    stat.get(key).setCount(stat.get(key).getCount() + 1);
                }
            }
            // One write covers the whole list; a null or empty list changes nothing and writes
            // nothing.
            saveData();
        }
    }

    /**
     * Each returned entry is stamped with the old period start as from and the new StoreData's
     * creation time as to, then counting starts over; the returned objects are the same ones the
     * old map held.
     */
    public synchronized List<AdvStatistic> resetStatistics() {
        log.info("Обнуляю adv статистику");
        StoreData newSd = new StoreData();
        Map<String, AdvStatistic> stat = sd.getStat();
        List<AdvStatistic> st = new LinkedList<AdvStatistic>();
        for (AdvStatistic as : stat.values()) {
            as.setFrom(sd.getFrom());
            as.setTo(newSd.getFrom());
            st.add(as);
        }
        sd = newSd;
        saveData();
        return st;
    }

    /**
     * Creation time of the current StoreData, which each resetStatistics moves forward.
     */
    public Date getFrom() {
        return sd.getFrom();
    }

    private void readData() {
        ObjectInputStream ois = null;
        // An empty file raises EOFException, ignored without logging; other read failures are
        // logged. In those cases, or when the object is not a StoreData, sd stays null and is
        // replaced below.
        try {
            ois = new ObjectInputStream(new FileInputStream(file));
            Object obj = ois.readObject();
            if (obj instanceof StoreData) {
                sd = (StoreData) obj;
            }
        } catch (EOFException ex) {
        } catch (Exception ex) {
            log.error(ex, ex);
        } finally {
            if (ois != null) {
                try {
                    ois.close();
                } catch (Exception ex) {
                }
            }
        }
        if (sd == null) {
            sd = new StoreData();
        }
    }

    private void saveData() {
        ObjectOutputStream oos = null;
        log.debug("save new data: " + sd);
        try {
            // The file is truncated and rewritten with a single StoreData; a failure is only
            // logged and the in-memory counts stay as they are.
            oos = new ObjectOutputStream(new FileOutputStream(file));
            oos.writeObject(sd);
        } catch (Exception ex) {
            log.error(ex, ex);
        } finally {
            if (oos != null) {
                try {
                    oos.close();
                } catch (Exception ex) {
                }
            }
        }
    }
}

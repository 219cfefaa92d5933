/*
 * Keeps a network error time and a network error count, persisted as a serialized object in the
 * terminal data directory. The constructor restores both from that file. If reading fails, or the
 * file holds another type, it falls back to a null time and a zero count. Each setter rewrites the
 * whole object to the file at once, so the stored copy follows every change.
 */
package ru.torteza.app.state;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.apache.log4j.Logger;

import ru.torteza.app.configuration.SystemProp;
import ru.torteza.system.util.FileUtil;

class NetErrorStatistic implements Serializable {

    private static final long serialVersionUID = 5038805951073129562L;
    private static final transient String FILE = SystemProp.getTerminalDir() + File.separator + "data" + File.separator + "neterrors.obj";
    /**
     * Null means no error time is recorded; a failed read and a fresh start both leave it null.
     */
    private Long networkErrorTime;
    private long networkErrorCount;
    private final transient Logger log = Logger.getLogger("locker");

    public NetErrorStatistic() {
        // Чтение данных с диска
        try (final ObjectInputStream ois = new ObjectInputStream(new FileInputStream(FileUtil.checkFile(FILE)))) {
            final Object obj = ois.readObject();
            // Deserialization does not run this constructor, so loading the stored copy does not
            // start another file read; only its two values are copied from it.
            if (obj instanceof NetErrorStatistic) {
                final NetErrorStatistic stat = (NetErrorStatistic) obj;
                networkErrorTime = stat.getNetworkErrorTime();
                networkErrorCount = stat.getNetworkErrorCount();
                return;
            }
        } catch (Exception ex) {
            log.error("Ошибка при чтении статистики сетевых ошибок с диска. Создаю нулевую статистику", ex);
        }
        // Создаем нулевую статистику
        networkErrorCount = 0;
        networkErrorTime = null;
    }

    public Long getNetworkErrorTime() {
        return networkErrorTime;
    }

    public void setNetworkErrorTime(Long networkErrorTime) {
        this.networkErrorTime = networkErrorTime;
        saveData();
    }

    public long getNetworkErrorCount() {
        return networkErrorCount;
    }

    public void setNetworkErrorCount(long networkErrorCount) {
        this.networkErrorCount = networkErrorCount;
        saveData();
    }

    private void saveData() {
        // Write errors are logged and swallowed, so the in-memory value stays changed while the
        // file may still hold the previous values.
        try (final ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(FILE))) {
            oos.writeObject(this);
        } catch (Exception ex) {
            log.error("Ошибка при записи статистики сетевых ошибок на диск", ex);
        }
    }
}

/*
 * Runs as a background thread that keeps one PPP connection up. After a 15 second start delay it
 * polls the connection every two minutes and dials it whenever it is down. When the point's
 * configured disconnect timeout has passed, it instead forces all connections down. Repeated error
 * states or failed connect attempts make it request a terminal reboot. The module type reported
 * through onChange decides whether the forced disconnect may happen.
 */
package ru.torteza.application;

import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

import ru.torteza.module.ModuleTypeListener;
import ru.torteza.ppp.ConnectionManager;
import ru.torteza.ppp.ConnectionState;
import ru.torteza.ppp.ManagerFactory;
import ru.torteza.ppp.OperationResult;
import ru.torteza.reference.ReferenceException;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.point.PointOptions;
import ru.torteza.system.util.DaemonUtil;
import ru.torteza.system.util.ThreadUtil;

/**
 * Класс для проверки состояния PPP соединений
 */
public class PppWatcher implements Runnable, ModuleTypeListener {
    private String connectionName;
    private Logger log;

    /**
     * Time of the last forced disconnect in milliseconds; it starts at construction time, so the
     * first forced disconnect comes at least one full timeout after the watcher is created.
     */
    private long lastDisconnect;

    private ConnectionManager manager;

    private List<String> connections;

    /**
     * Last module type passed to onChange; it is zero until the first call, and forced disconnects
     * happen only while it equals 1.
     */
    private int currentModule;

    public PppWatcher(String connectionName) {
        this.connectionName = connectionName;
        this.manager = ManagerFactory.getInstance().getManager();
        this.lastDisconnect = System.currentTimeMillis();
        this.log = Logger.getLogger("ppp");
        // Keeps PPP messages in the ppp logger's own appenders instead of also passing them up to
        // parent loggers.
        this.log.setAdditivity(false);
    }

    @Override
    public void onChange(int moduleType) {
        currentModule = moduleType;
    }

    @Override
    public void run() {
        log.info("Thread start");

        connections = Arrays.asList(manager.getConnectionsList());

        log.info("Доступные ppp-соединения: " + connections);
        log.info("Соединение для работы ПО: " + connectionName);

        // An empty configured name is replaced from the available list; it becomes null when
        // nothing matches, and that null is then passed to every state query and connect call.
        connectionName = getConnectionName();

        log.info("Реальное соединение для работы ПО: " + connectionName);

        ThreadUtil.sleep(15000L);

        // Consecutive-failure counters; the first is reset by any connected or disconnected state,
        // the second by any connect result other than 756.
        int errCountRas = 0;
        int errCount756 = 0;

        while (!Thread.currentThread().isInterrupted()) {
            try {
                // Holds the manager's monitor for the whole check, so code synchronizing on the
                // same manager cannot interleave with this disconnect or connect.
                synchronized (manager) {
                    // Reread on every pass, so a changed disconnect timeout in the point options
                    // takes effect at the next poll.
                    long timeout = getTimeOut();
                    // периодический принудительный разрыв связи по таймауту из настроек точки
                    if (timeout > 0 && (System.currentTimeMillis() - lastDisconnect) > timeout && currentModule == 1) {
                        log.info("Не разрывали связь в течении заданного периода. Пробую разорвать");
                        lastDisconnect = System.currentTimeMillis();

                        log.info("Пытаюсь остановить все соединения");
                        OperationResult or = manager.disconnectAll();
                        log.info("Результат останова: " + or);
                        log.info("Сплю 20 секунд");
                        Thread.sleep(20000L);
                        log.info("Продолжаем опрос соединения");
                    } else {
                        log.info("Запрашиваю статус соединения: ");
                        int res = manager.getConnectionState(connectionName);

                        if (res == ConnectionState.ERROR) {
                            log.info("Ошибка при получении состояния соединения: " + res);

                            OperationResult lastError = manager.getLastError();
                            log.info("Расшифровка ошибки: " + lastError);
                            errCountRas++;

                            // Any ERROR state raises the count, but the reboot fires only when the
                            // last error is one of the three listed codes and the count is exactly
                            // 2; e.g. two ERROR polls in a row ending in 1722 trigger it, while
                            // later errors no longer match until a non-error state resets the
                            // count.
                            if ((lastError.getResult() == 1722 || lastError.getResult() == 1727 || lastError.getResult() == 1723) && errCountRas == 2) {
                                log.info("Более 2 последовательных ошибок с кодом 1722(отказ службы RPC). Подозрение на вирусы. Перезагружаю терминал");
                                DaemonUtil.createExitFlag("_flag_rpc");
                                SafeReboot.getInstance().reboot();
                            }

                        } else if (res == ConnectionState.OK_CONNECTED) {
                            errCountRas = 0;

                            log.info("Соединение уже установлено. Нет необходимости в запуске");
                        } else if (res == ConnectionState.OK_DISCONNECTED) {
                            errCountRas = 0;

                            log.info("Соединение не установлено. Запускаю");

                            OperationResult or = manager.connect(connectionName);
                            log.info("Запуск соединения завершился с результатом: " + or);

                            if (or.getResult() == 756) {
                                errCount756++;

                                // Equality gives one reboot request at the fifth 756 result in a
                                // row; any other connect result in between resets the count to 0.
                                if (errCount756 == 5) {
                                    log.info("Более 5 последовательных ошибок с кодом 756. Перезагружаю терминал");
                                    DaemonUtil.createExitFlag("_flag_neterror");
                                    SafeReboot.getInstance().reboot();
                                }
                            } else {
                                errCount756 = 0;
                            }
                        }
                    }
                }
            } catch (InterruptedException ex) {
                // Restores the interrupt flag cleared by sleep so that the while condition ends
                // the loop.
                Thread.currentThread().interrupt();
            } catch (Throwable ex) {
                // Any other failure is logged and polling continues on the next pass.
                log.error("Неизвестная ошибка", ex);
            }
            log.info("Список активных ppp соединений: " + Arrays.toString(manager.getActiveConnectionsList()));
            ThreadUtil.sleep(120000L);
        }
        log.info("Thread stop");
    }

    /**
     * Multiplies the point's disconnect timeout by 1000 to get milliseconds, e.g. 600 becomes
     * 600000; missing options or a ReferenceException yield 0, which turns the forced disconnect
     * off.
     */
    private long getTimeOut() {
        long timeout = 0;
        try {
            PointOptions po = ReferenceManager.getInstance().getPointOptions();
            if (po != null) {
                timeout = 1000L * po.getDisconnectTimeout();
            }
        } catch (ReferenceException ignore) {
        }
        return timeout;
    }

    /**
     * Returns the configured name unless it is null or empty; otherwise picks the first available
     * connection matching one of two fixed names, ignoring case, or null when none matches or the
     * list is empty.
     */
    private String getConnectionName() {
        if (connectionName == null || connectionName.isEmpty()) {
            if (connections != null && !connections.isEmpty()) {
                for (String name : connections) {
                    if (name.equalsIgnoreCase("paylogic") || name.equalsIgnoreCase("telepay")) {
                        return name;
                    }
                }
            }
            return null;
        }
        return connectionName;
    }
}

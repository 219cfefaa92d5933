/*
 * Runs as a background worker that repeatedly pushes everything waiting in the outbound Queue to
 * the server and pulls reference data back. Each cycle of run reloads scan and package settings
 * from point options and hands pending payments to listeners. It then syncs the clock once,
 * refreshes references through getRefs, sends every queued category through sendPackets, and
 * sleeps. The update callbacks registered with the ServerInterface store the remote status, last
 * contact time and server reference version, which run and getRefs read to decide whether to
 * exchange or fetch. checkResult and checkRejects share reject counters that add a growing pause
 * when the server keeps refusing data.
 */
package ru.torteza.application;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import org.apache.log4j.Logger;

import ru.torteza.app.TermEnv;
import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.app.configuration.ConfigurationSN;
import ru.torteza.app.configuration.SerialNumbersStore;
import ru.torteza.command.CommandStore;
import ru.torteza.encashment.EncashmentStore;
import ru.torteza.hardware.device.DeviceClass;
import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.cashin.MoneyCollection;
import ru.torteza.hardware.device.cashin.validator.statistics.Statistics;
import ru.torteza.module.card.CardModuleStore;
import ru.torteza.module.input.admin.UnloadSync;
import ru.torteza.operation.GroupOperation;
import ru.torteza.operation.Operation;
import ru.torteza.operation.OperationState;
import ru.torteza.reference.ReferenceException;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.adv.AdvStatistic;
import ru.torteza.reference.point.BINList;
import ru.torteza.reference.pos.CloseDayReport;
import ru.torteza.srv.api.card.SaleConfirm;
import ru.torteza.srv.api.cbc.CbcStatus;
import ru.torteza.srv.api.command.CommandResult;
import ru.torteza.srv.api.command.CommandResultType;
import ru.torteza.srv.api.event.Event;
import ru.torteza.srv.api.event.EventType;
import ru.torteza.srv.api.fcontroller.FiscalControllerState;
import ru.torteza.srv.api.fiscalinfo.FiscalInfo;
import ru.torteza.srv.api.iface.NetworkDevice;
import ru.torteza.srv.api.modem.ModemState;
import ru.torteza.srv.api.network.NetworkStatistics;
import ru.torteza.srv.api.oth.Demand;
import ru.torteza.srv.api.oth.JammInfo;
import ru.torteza.srv.api.oth.SystemInfo;
import ru.torteza.srv.api.refs.References;
import ru.torteza.srv.api.security.EnvRiskFactors;
import ru.torteza.srv.api.status.DeviceStatus;
import ru.torteza.srv.api.status.UpdateState;
import ru.torteza.srv.connector.ConnectorException;
import ru.torteza.srv.connector.ServerInterface;
import ru.torteza.srv.connector.ZReportInfo;
import ru.torteza.srv.connector.ws.stub.BoxAmount;
import ru.torteza.srv.connector.ws.stub.BoxInfo;
import ru.torteza.srv.connector.ws.stub.BoxStatus;
import ru.torteza.srv.connector.ws.stub.EncashmentResult;
import ru.torteza.srv.queue.Queue;
import ru.torteza.system.util.ThreadUtil;
import ru.torteza.system.util.network.RefVersionObserver;
import ru.torteza.system.util.network.RemoteStatusObserver;
import ru.torteza.system.util.os.OsApi;

/**
 * Serves as the thread body and as the observer for both remote status and reference version
 * pushed through the ServerInterface.
 */
public class QueueAgent implements Runnable, RemoteStatusObserver, RefVersionObserver {

    /**
     * Minimum gap, in minutes, between two reference checks in getRefs: 3 * 60 * 1000 = 180000 ms.
     */
    private static final int REFS_TIME_OUT = 3;
    /**
     * Minutes of server silence that trigger a reference fetch in daytime when the configured
     * connect timeout is outside 1..24.
     */
    private static final int DEFAULT_REFS_MAX_TIME_OUT = 20;
    /**
     * Silence limit in minutes used instead by calcTimeout between 23:00 and 06:59 when the point
     * has night mode on.
     */
    private static final int REFS_MAX_TIME_OUT_NIGHT = 60;
    private static final int SLEEP_ON_FAIL = 1;

    /**
     * Copied from the point options' connect timeout on every cycle; it stays 0 until options
     * load, so calcTimeout falls back to 20 minutes.
     */
    private int refsMaxTimeOut;

    private Queue queue;
    private CommandStore commandStore;
    private ServerInterface serverInterface;

    private Logger log;

    /**
     * Zero means no check has run yet, which forces the first check; getRefs updates it after
     * every check attempt, successful or not.
     */
    private long lastRefsRequest;
    /**
     * Set at construction and on each remote status update, so the silence measured by getRefs
     * starts when the agent is created.
     */
    private long lastConnect;
    /**
     * Bit flags from the server: value 1 marks a remote lock, and value 8 lets the exchange
     * continue while locked.
     */
    private int remoteStatus;
    /**
     * Zero means the server version is not known yet, and getRefs then ignores any difference from
     * the local version.
     */
    private long remoteRefVersion = 0;
    /**
     * Becomes true after the first ping in sync that returns without an exception, so the clock
     * check happens at most once per process.
     */
    private boolean syncTime;

    /**
     * Upper bound on operations per processWithResult call; zero or less disables the cap. The
     * value comes from point options each cycle.
     */
    private int maxPackageSize = 3;
    /**
     * Seconds to sleep between cycles; run replaces zero or negative values with 10.
     */
    private int timeout = 10;

    /**
     * Shared object through which an unload of unsent payments is requested; sendPackets serves
     * the request while holding its monitor.
     */
    private UnloadSync unloadSync;

    /**
     * A LinkedHashSet keeps listeners in registration order and ignores a second registration of
     * the same listener.
     */
    private Set<QueueAgentListener> agentListeners;

    /**
     * Rejections counted during the current sendPackets call; reset at its start.
     */
    private int currentRejects;
    /**
     * Sum of rejections over consecutive cycles that had any; one cycle without rejections resets
     * it to zero.
     */
    private int totalRejects;
    /**
     * Pause used by checkRejects, in ms; doubled on each backoff, capped at 20 minutes and reset
     * to 15 s once rejections stop piling up.
     */
    private long rejectSleep = 15 * 1000;

    /**
     * All three collaborators are required, and a null one is rejected at once rather than failing
     * later inside the worker thread.
     */
    public QueueAgent(Queue queue, CommandStore commandStore, ServerInterface serverInterface) {
        if (queue == null)
            throw new IllegalArgumentException("Нуждаюсь в Queue");
        if (commandStore == null)
            throw new IllegalArgumentException("Нуждаюсь в CommandStore");
        if (serverInterface == null)
            throw new IllegalArgumentException("Нуждаюсь в ServerInterface");

        this.queue = queue;
        this.commandStore = commandStore;
        this.serverInterface = serverInterface;

        // Registration makes the server connector call update(int) and update(long) on this
        // instance.
        serverInterface.addRemoteStatusObserver(this);
        serverInterface.addRefVersionObserver(this);

        // The "net" logger has additivity turned off, so its messages go only to its own appenders
        // and not to parent loggers.
        log = Logger.getLogger("net");
        log.setAdditivity(false);

        unloadSync = UnloadSync.getInstance();

        lastConnect = System.currentTimeMillis();
        agentListeners = new LinkedHashSet<>();
    }

    @Override
    public void update(int remoteStatus) {
        this.remoteStatus = remoteStatus;
        lastConnect = System.currentTimeMillis();
        log.debug("Получен новый удаленный статус: " + remoteStatus + ", обновлено время последнего доступа");
        //Бит 1 - удаленная блокировка
        queue.setRemoteLock((remoteStatus & 1) != 0);
    }

    @Override
    public void update(long version) {
        log.debug("Получена версия: " + version);
        remoteRefVersion = version;
    }

    @Override
    public void run() {
        // Waits 15 s before the first cycle. An interrupt during this wait restores the interrupt
        // flag, so the loop below never starts and the queue is closed at once.
        log.info("Start thread");
        try {
            Thread.sleep(15000);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }

        // Set after a cycle fails with an unexpected Throwable, so the next cycle pings the server
        // before doing anything else.
        boolean needPing = false;

        while (!Thread.currentThread().isInterrupted()) {
            try {
                // Reloads scan timeout, package size and connect timeout every cycle. A
                // ReferenceException is ignored, so the previous values stay in force.
                ReferenceManager rm = ReferenceManager.getInstance();
                if(rm.getPointOptions() != null){
                    timeout = ReferenceManager.getInstance().getPointOptions().getQueueScanTimeout();
                    maxPackageSize = ReferenceManager.getInstance().getPointOptions().getMaxPackageSize();
                    refsMaxTimeOut = ReferenceManager.getInstance().getPointOptions().getConnectTimeout();
                }
            } catch (ReferenceException e) {
            }

            try {
                // Listeners get a fresh snapshot of pending operations, group operations and
                // collections each cycle. A failure here is only logged and does not stop the
                // exchange below.
                Operation[] operations = queue.getOperations();
                GroupOperation[] groupOperations = queue.getGroupOperations();
                MoneyCollection[] moneyCollections = queue.getMoneyCollections();

                for (QueueAgentListener qal : agentListeners) {
                    qal.onPaymentsInfo(operations, groupOperations, moneyCollections);
                }
            } catch (Exception ex) {
                log.error(ex, ex);
            }

            try {
                //Синхронизировать время
                sync();

                if (needPing) {
                    log.info("Пингую сервер");
                    try {
                        serverInterface.ping();
                    } catch (ConnectorException ex) {
                        log.error("Ошибка при выполнении пинга", ex);
                    }
                }

                // Status 1 without bit 8 gives a locked point: the loop waits 420 s, pings once,
                // and skips references and packets. Statuses 9 or 0 both run the normal exchange.
                if ((remoteStatus & 1) != 0) { //если точка заблокирована удаленно и нет бита 8, то делаем паузу 7*60=420сек
                    if ((remoteStatus & 8) == 0) {
                        Thread.sleep(420000);
                        try {
                            serverInterface.ping();
                        } catch (ConnectorException ex) {
                            log.error("Ошибка при выполнении пинга", ex);
                        }
                    } else {
                        getRefs();
                        sendPackets();
                    }
                } else {
                    getRefs();
                    sendPackets();
                }
                // Example: a scan timeout of 0 gives a 10 s pause, and a scan timeout of 30 gives
                // 30000 ms.
                Thread.sleep((timeout <= 0 ? 10L : timeout) * 1000L);
                needPing = false;
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            } catch (Throwable ex) {
                needPing = true;
                log.error(ex, ex);
                ThreadUtil.sleep(30000);
            }
        }
        // Reached only after an interrupt; the queue is closed once the loop ends.
        queue.close();
        log.info("Stop thread");
    }

    /**
     * Null listeners are skipped; the set iterated by run is not synchronized here.
     */
    public void addAgentListener(QueueAgentListener listener) {
        if (listener != null) {
            agentListeners.add(listener);
        }
    }

    /**
     * Runs at most once every 3 minutes. It fetches only if the local version differs from a known
     * server version, if the local version is 0, or if no status came for calcTimeout minutes.
     * Example: daytime, options not loaded, last status 25 minutes ago, so 25 > 20 and a fetch
     * starts.
     */
    private void getRefs() {
        if (lastRefsRequest == 0 || (System.currentTimeMillis() - lastRefsRequest) > (REFS_TIME_OUT * 60 * 1000)) {
            ReferenceManager refMan = null;
            try {
                refMan = ReferenceManager.getInstance();
            } catch (ReferenceException ex) {
                log.error(ex, ex);
            }

            if (refMan != null) {
                boolean flag = false;
                // A known server version that differs, or a local version of 0 (nothing saved
                // yet), forces a fetch even if the server was heard from recently.
                if ((refMan.getVersion() != remoteRefVersion && remoteRefVersion > 0) || refMan.getVersion() == 0) {
                    log.info("Изменилась версия справочников на сервере: local=" + refMan.getVersion() + " remote=" + remoteRefVersion);
                    flag = true;
                } else if (System.currentTimeMillis() - lastConnect > (calcTimeout(refMan.getPointOptions().isUseNightMode()) * 60 * 1000)) {
                    log.info("Не соединялись с сервером более " + calcTimeout(refMan.getPointOptions().isUseNightMode()) + " минут");
                    flag = true;
                }

                if (!flag) {
                    return;
                }

                //Запросить справочники
                References references = null;
                try {
                    // On failure references stays null, so nothing is saved. A "Sign error"
                    // message also queues a SoftwareFault event, and the method then sleeps 60 s
                    // before continuing.
                    references = serverInterface.getReferences();
                } catch (ConnectorException ex) {
                    log.info("Добавляем событие: " + ex.getMessage());
                    if ("Sign error".equals(ex.getMessage())) {
                        log.info("Добавляем событие");
                        queue.putEvent(new Event(EventType.SoftwareFault, "references sign error"));
                    }
                    log.error("Ошибка при запросе справочников", ex);
                    sleepOnFail();
                }

                //Сохранить справочники
                if (references != null) {
                    // Each section is applied only when the server included it, so sections left
                    // out keep their local data untouched.
                    if (references.getDealer() != null) {
                        refMan.setDealer(references.getDealer());
                        log.info("Получена новая информация о дилере: " + references.getDealer());
                    }
                    if (references.getMenuItemStates() != null) {
                        refMan.setMenuItemStates(references.getMenuItemStates());
                        log.info("Получены новые состояния кнопок меню");
                    }
                    if (references.getMenu() != null) {
                        refMan.setMenu(references.getMenu());
                        log.info("Получено новое меню: " + references.getMenu());
                    }
                    if (references.getPoint() != null) {
                        refMan.setPoint(references.getPoint());

                        //Обновляем часовой пояс только при наличии соответствующей настройки
                        if (references.getPoint().getTimeZone() != null
                                && AppDefaults.getInstance().getBooleanProperty("timezone.update.enable", false)) {
                            try {
                                log.info("Результат установки часового пояса: " + OsApi.getInstance().setTimeZone(TimeZone.getTimeZone(references.getPoint().getTimeZone()).getRawOffset() / 3600000));
                                TimeZone.setDefault(TimeZone.getTimeZone(ReferenceManager.getInstance().getPoint().getTimeZone()));
                            } catch (Throwable e) {
                                log.error(e, e);
                            }
                        }
                        log.info("Получена новое информация о точке: " + references.getPoint());
                    }
                    if (references.getPointOptions() != null) {
                        refMan.setPointOptions(references.getPointOptions());
                        log.info("Получены новые параметры точки");
                    }
                    if (references.getServiceOptions() != null) {
                        refMan.setServiceOptions(references.getServiceOptions());
                        log.info("Получены опции по предзакупке карт");
                    }
                    if (references.getPersonalNumbers() != null) {
                        refMan.setPersonalNumbers(references.getPersonalNumbers());
                        log.info("Получены персональные номера");
                    }
                    if (references.getBanners() != null) {
                        refMan.setBanners(references.getBanners());
                        log.info("Получены рекламные баннеры: " + Arrays.toString(references.getBanners()));
                    }
                    if (references.getMovies() != null) {
                        refMan.setMovies(references.getMovies());
                        log.info("Получены рекламные ролики: " + Arrays.toString(references.getMovies()));
                    }
                    if (references.getCheckAdvs() != null) {
                        refMan.setCheckAdvs(references.getCheckAdvs());
                        log.info("Получена реклама на чеках: " + Arrays.toString(references.getCheckAdvs()));
                    }
                    if (references.getAuth() != null) {
                        refMan.setAuth(references.getAuth());
                        log.info("Получены данные почтового сервера");
                    }
                    if (references.getUpdateOptions() != null) {
                        refMan.setUpdateOptions(references.getUpdateOptions());
                        log.info("Получены данные для системы обновлений");
                    }
                    if (references.getCommands() != null) {
                        // Server commands are handed to the CommandStore, whose execution results
                        // later come back through the queue and commandConfirm.
                        commandStore.add(references.getCommands());
                    }
                    if (references.getPaymentSystem() != null) {
                        refMan.setPaymentSystem(references.getPaymentSystem());
                        log.info("Получены данные по платежной системе");
                    }
                    if (references.getBank() != null) {
                        refMan.setBank(references.getBank());
                        log.info("Получены данные по обслуживающему банку");
                    }
                    if (references.getServerAddresses() != null) {
                        refMan.setServerAddresses(references.getServerAddresses());
                        log.info("Получены данные по адресам сервера");
                    }
                    if (references.getServerUsers() != null) {
                        refMan.setServerUsers(references.getServerUsers());
                        log.info("Получены данные по доступу в секретное меню");
                    }
                    if (references.getPromos() != null) {
                        refMan.setPromos(references.getPromos());
                        log.info("Получена информация по промо акциям");
                    }
                    if (references.getBonuses() != null) {
                        refMan.setBonuses(references.getBonuses());
                        log.info("Получена информация по бонусам");
                    }
                    if (references.getCurrencyRates() != null) {
                        refMan.setCurrencyRates(references.getCurrencyRates());
                        log.info("Получена инфомация по курсам валют: " + Arrays.asList(references.getCurrencyRates()));
                    }
                    if (references.getProviderCurrencyRates() != null) {
                        refMan.setProviderCurrencyRates(references.getProviderCurrencyRates());
                        log.info("Получена инфомация по курсам валют провайдеров: " + Arrays.asList(references.getProviderCurrencyRates()));
                    }
                    if (references.getChanged() != null) {
                        refMan.updateChangedMenuItems(references.getChanged());
                        log.info("Получена инфомация по измененным пунктам меню: " + Arrays.asList(references.getChanged()));
                    }
                    if (references.getWeather() != null) {
                        refMan.setWeather(references.getWeather());
                        log.info("Получена инфомация о погоде: " + Arrays.asList(references.getWeather()));
                    }
                    // The BIN list is saved as a reference and also pushed into the card module's
                    // PAN filter. When that module is missing, the Throwable is only logged.
                    BINList binList = references.getBinList();
                    if (binList != null) {
                        refMan.setBinList(binList);
                        log.info("Получен PAN-фильтр: " + Arrays.asList(binList));
                        try {
                            CardModuleStore.getInstance().updatePanFilter(binList);
                        } catch (Throwable e) {
                            log.info("BankCard module is not available");
                        }
                    }
                    if (references.getFraudControlRules() != null) {
                        refMan.setFraudControlRules(references.getFraudControlRules());
                        log.info("Получена инфомация о правилах обнаружения мошенничества: " + Arrays.asList(references.getFraudControlRules()));
                    }
                    // Server-side encashments go to the EncashmentStore, and a RemoteCollection
                    // event is queued so the next sendPackets reports it.
                    if (references.getEncashments() != null) {
                        EncashmentStore.getInstance().add(references.getEncashments());
                        log.info("Получены серверные инкассации. Добавляю событие.");
                        queue.putEvent(new Event(EventType.RemoteCollection));
                    }
                    log.info("Новая версия справочников: " + references.getVersion());
                    // The version is stored after every section is saved, and the next check
                    // compares it with the server's version.
                    refMan.setVersion(references.getVersion());
                }
            }
            // The timestamp moves even when no fetch was needed or the fetch failed, so the next
            // attempt waits the full 3 minutes.
            lastRefsRequest = System.currentTimeMillis();
        }
    }

    /**
     * Clears the reject count, serves any pending unload request, then sends each queued category
     * in a fixed order. Data is deleted from the queue only after the server accepts it, and a
     * rejected batch stays for the next cycle. A ConnectorException stops the remaining
     * categories, skips checkRejects and sleeps 60 s.
     */
    private void sendPackets() {
        //0. Сбросить признак отказа
        currentRejects = 0;

        //- Если запрошена выгрузка неотправленных платежей, то я выгружаю
        synchronized (unloadSync) {
            if (unloadSync.getUnloader() != null) {
                log.info("Выгрузка неотправленных платежей");
                try {
                    List<Operation> ops = new LinkedList<>();
                    //- Получаем все операции из очереди
                    Operation[] operations = queue.getAllOperations();

                    if (operations != null) {
                        ops.addAll(Arrays.asList(operations));
                        log.info("Всего неотправленных платежей в очереди: " + ops.size());
                        //- Выгружаем все из очереди
                        Operation[] remOp = unloadSync.getUnloader().onUnload(ops.toArray(new Operation[ops.size()]));
                        log.info("Выгружено платежей: " + remOp.length + ", удаляю из очереди");
                        //Устанавливаем результат - выгруженное количество платежей
                        unloadSync.setResult(remOp.length);
                        //Удаляем как обычные так и групповые операции
                        ops.clear();
                        List<Operation> gops = new LinkedList<>();
                        // Plain operations go to one list, and group operations go to the other. A
                        // null element also lands in the group list because it fails the first
                        // test.
                        for (Operation o : remOp) {
                            if ((o != null) && !(o instanceof GroupOperation)) {
                                ops.add(o);
                            } else {
                                gops.add(o);
                            }
                        }

                        queue.deleteOperations(ops.toArray(new Operation[ops.size()]));
                        queue.deleteGroupOperations(gops.toArray(new GroupOperation[gops.size()]));
                    } else {
                        log.info("Нет платежей для выгрузки");
                        //Устанавливаем сигнал для backend что прошло
                        unloadSync.setResult(null);
                        //Удаляем сохраненный unloader
                        unloadSync.setUnloader(null);
                    }
                } catch (IOException ex) {
                    log.error(ex, ex);
                    //Возвращаем ошибку
                    unloadSync.setResult(ex);
                } finally {
                    // The unloader is cleared in every case, so each request is served by one
                    // cycle only.
                    unloadSync.setUnloader(null);
                }
            }
        }
        //1. Получить из очереди необходимые данные
        //2. Отправить пакеты
        //3. Обработать ответ
        try {
            // System info is a single pending item; it is cleared only after the server accepts
            // it.
            SystemInfo si = queue.getSystemInfo();
            if (si != null) {
                if (checkResult(serverInterface.sendSystemInfo(new SystemInfo[]{si}))) {
                    log.info("Посылаю SystemInfo");
                    queue.setSystemInfo(null);
                }
            }
            EnvRiskFactors erf = queue.getEnvRiskFactors();
            if(erf != null){
                log.info("Send EnvRiskFactors");
                if(checkResult(serverInterface.sendEnvRiskFactors(erf))){
                    queue.setEnvRiskFactors(null);
                }
            }

            // Events follow the common pattern: the same array that was sent is deleted after
            // acceptance, and a rejection is counted by checkResult.
            Event[] events = queue.getEvents();
            if (events != null && events.length > 0) {
                log.info("Всего событий в очереди: " + events.length);

                if (checkResult(serverInterface.sendEvents(events))) {
                    queue.deleteEvents(events);
                }
            }

            ZReportInfo[] zReportInfos = queue.getZReportInfos();
            if (zReportInfos != null && zReportInfos.length > 0) {
                // Z-report failures, including connector errors, are caught here, so they do not
                // abort the categories that follow.
                try{
                    log.info("Всего z-отчетов в очереди: " + zReportInfos.length);
                    if(checkResult(serverInterface.sendZReportInfos(zReportInfos))){
                        queue.deleteZReportInfo(zReportInfos);
                    }
                }catch(Exception ex){
                    log.error(ex, ex);
                }
            }

            DeviceInfo[] infos = queue.getDeviceInfo();
            if (infos != null && infos.length > 0) {
                log.info("Всего информации об устройствах: " + infos.length);
                log.info("Проверяем серийники у устройств. Если есть пустые при заданных вручную, проставляем");
                // Blank serials are filled in place on the DeviceInfo objects before sending, so
                // the server receives the manually configured values.
                checkDeviceSerialNumber(infos);

                if (checkResult(serverInterface.sendDeviceInfo(infos))) {
                    queue.deleteDeviceInfos(infos);
                }
            }

            DeviceStatus[] statuses = queue.getDeviceStatuses();
            if (statuses != null && statuses.length > 0) {
                log.info("Всего статусов в очереди: " + statuses.length);

                if (checkResult(serverInterface.sendStatuses(statuses))) {
                    queue.deleteDeviceStatuses(statuses);
                }
            }

            BoxInfo[] boxInfos = queue.getDispenserBoxInfos();
            if (boxInfos != null && boxInfos.length > 0) {
                log.info("Всего информации о боксах в очереди: " + boxInfos.length);

                if (checkResult(serverInterface.sendBoxInfos(boxInfos))) {
                    queue.deleteDispenserBoxInfos(boxInfos);
                }
            }

            BoxStatus[] boxStatuses = queue.getDispenserBoxStatuses();
            if (boxStatuses != null && boxStatuses.length > 0) {
                log.info("Всего статусов боксов в очереди: " + boxStatuses.length);

                if (checkResult(serverInterface.sendBoxStatuses(boxStatuses))) {
                    queue.deleteDispenserBoxStatuses(boxStatuses);
                }
            }

            BoxAmount[] boxAmounts = queue.getDispenserBoxAmounts();
            if (boxAmounts != null && boxAmounts.length > 0) {
                log.info("Всего информации о заполненности боксов в очереди: " + boxAmounts.length);

                if (checkResult(serverInterface.sendBoxAmounts(boxAmounts))) {
                    queue.deleteDispenserBoxAmounts(boxAmounts);
                }
            }

            // An operation is eligible if it was never tried, if its last try was more than 420000
            // ms (7 min) ago, or if that time lies in the future after a clock change. Example:
            // now 1000000 and last try 700000 give 300000, so it is skipped.
            Operation[] operations = queue.getOperations();
            if (operations != null && operations.length > 0) {
                log.info("Всего операций в очереди: " + operations.length + " фильтрую подходящие");
                List<Operation> fl = new LinkedList<>();
                //Выбираем операции, которые еще не отправлялись или отправлялись более 7 минут назад
                long now = System.currentTimeMillis();
                for (Operation op : operations) {
                    if (op.getLastProcess() == 0 || ((now - op.getLastProcess() > 420000) || op.getLastProcess() > now)) {
                        fl.add(op);
                    }
                }

                if (!fl.isEmpty()) {
                    //Получаем статусы операций
                    operations = fl.toArray(new Operation[fl.size()]);
                    // Example: 5 eligible operations with a limit of 3 send the first three; the
                    // other two wait for later cycles.
                    if ((this.maxPackageSize > 0) && (operations.length > this.maxPackageSize)) {
                        log.info("Ограничение на размер пакета платежей: " + this.maxPackageSize);
                        operations = Arrays.copyOf(operations, this.maxPackageSize);
                    }

                    // This result bypasses checkResult, so rejected operations never add to the
                    // reject backoff.
                    OperationState[] states = serverInterface.processWithResult(operations);

                    log.info("Result: " + Arrays.toString(states));
                    //Сопоставление статусов и операций
                    List<Operation> remOp = new LinkedList<>();
                    now = System.currentTimeMillis();
                    // States are matched to operations by position. A mismatch in check number or
                    // operation id leaves the operation untouched, so it stays eligible right
                    // away.
                    for (int i = 0; i < states.length; i++) {
                        OperationState os = states[i];
                        Operation op = operations[i];
                        log.info("Op: " + op + "->" + os);
                        if (os.getCheck() != op.getCheckNumber() || os.getIdOperation() != op.getIdOperation()) {
                            log.error("Wrong result metrics");
                        } else if (os.getError() == 0) {
                            log.info("Success state, remove");
                            //Если не возникало ошибок, то удаляем из очереди
                            remOp.add(op);
                        } else if (os.getError() == 6) { //нет купюр номиналом
                            //Удаляем платеж, о чем предупреждаем
                            log.info("Error in cash units, remove");
                            remOp.add(op);
                        } else {
                            log.info("Other error, operation will send later");
                            //Делаем выставление последней обработки
                            op.setLastProcess(now);
                        }
                    }
                    if (remOp.size() > 0) {
                        log.info("Delete " + remOp.size() + " operations");
                        queue.deleteOperations(remOp.toArray(new Operation[remOp.size()]));
                    } else {
                        log.info("Nothing to delete");
                    }
                }
            }

            // Group operations are sent and deleted as one batch with no age filter.
            GroupOperation[] groupOperations = queue.getGroupOperations();
            if (groupOperations != null && groupOperations.length > 0) {
                log.info("Всего групповых операций в очереди: " + groupOperations.length);

                if (checkResult(serverInterface.processGroup(groupOperations))) {
                    queue.deleteGroupOperations(groupOperations);
                }
            }

            MoneyCollection[] moneyCollections = queue.getMoneyCollections();
            if (moneyCollections != null && moneyCollections.length > 0) {
                log.info("Всего инкассаций в очереди: " + moneyCollections.length);

                if (checkResult(serverInterface.sendMoneyCollection(moneyCollections))) {
                    queue.deleteMoneyCollections(moneyCollections);
                }
            }

            Statistics[] stats = queue.getStatistics();
            if (stats != null && stats.length > 0) {
                log.info("Всего записей статистики в очереди: " + stats.length);

                if (checkResult(serverInterface.sendStatistics(stats))) {
                    queue.deleteStatistics(stats);
                }
            }

            AdvStatistic[] advStats = queue.getAdvStatistics();
            if (advStats != null && advStats.length > 0) {
                log.info("Всего записей adv статистики в очереди: " + advStats.length);

                if (checkResult(serverInterface.sendAdvStatistics(advStats))) {
                    queue.deleteAdvStatistics(advStats);
                }
            }

            SaleConfirm[] confirms = queue.getSaleConfirms();
            if (confirms != null && confirms.length > 0) {
                log.info("Всего подтверждений продаж: " + confirms.length);

                if (checkResult(serverInterface.registerSales(confirms))) {
                    queue.deleteSaleConfirms(confirms);
                }
            }

            ModemState state = queue.getModemState();
            if (state != null) {
                log.info("Отправляю данные по модему: " + state);

                if (checkResult(serverInterface.sendModemState(state))) {
                    queue.deleteModemState(state);
                }
            }

            FiscalControllerState fstate = queue.getFiscalControllerState();
            if (fstate != null) {
                log.info("Отправляю данные по фискальному контроллеру: " + fstate);

                if (checkResult(serverInterface.sendFiscalControllerState(fstate))) {
                    queue.deleteFiscalControllerState(fstate);
                }
            }

            FiscalInfo fiscalInfoState = queue.getFiscalInfo();
            if (fiscalInfoState != null) {
                log.info("Отправляю данные по фискальному регистратору: " + fiscalInfoState);

                if (checkResult(serverInterface.sendFiscalInfoState(fiscalInfoState))) {
                    queue.deleteFiscalInfo(fiscalInfoState);
                }
            }

            NetworkDevice[] devices = queue.getNetworkDevices();
            if (devices != null && devices.length > 0) {
                log.info("Отправляю данные по сетевым интерфейсам");

                if (checkResult(serverInterface.sendNetworkDevices(devices))) {
                    queue.deleteNetworkDevices(devices);
                }
            }

            // Results created more than 10 days ago are deleted and replaced with Timeout results
            // under the same ids. The queue is then read again, so the replacements go out in this
            // same confirmation. Example: a result created 12 days ago is replaced with a Timeout
            // result.
            CommandResult[] commandResults = queue.getCommandResults();
            if (commandResults != null && commandResults.length > 0) {

                //создаем список результатов, где дата создания раньше 10 дней назад
                List<CommandResult> toRemove = new ArrayList<>();
                Calendar c = Calendar.getInstance();
                c.add(Calendar.DAY_OF_MONTH, -10);
                Date threshold = c.getTime();

                for(CommandResult cr : commandResults){
                    if(cr.getCreateDate().before(threshold)){
                        toRemove.add(cr);
                    }
                }

                if(!toRemove.isEmpty()){
                    //убираем эти результаты из очереди
                    log.info("Удаляю из очереди устаревшие подтверждения исполнения команд: " + toRemove);
                    queue.deleteCommandResults(toRemove.toArray(new CommandResult[0]));
                    //и помещаем результат - протухла.
                    for (CommandResult cr : toRemove) {
                        queue.putCommandResult(new CommandResult(cr.getId(), CommandResultType.Timeout));
                    }
                }

                commandResults = queue.getCommandResults(); // если был добавлен результат, пусть отправляется

                //и, наконец, отправляем итоговое подтверждение
                log.info("Отправляю подтверждения исполнения комманд");

                if (checkResult(serverInterface.commandConfirm(commandResults))) {
                    queue.deleteCommandResults(commandResults);
                }
            }

            // Each encashment result is sent on its own, so each rejection counts separately and
            // accepted ones are removed one by one.
            EncashmentResult[] encashmentResults = queue.getEncashmentResults();
            if (encashmentResults != null && encashmentResults.length != 0) {
                log.info("Отправляю результаты серверной инкассации");
                for (EncashmentResult res : encashmentResults) {
                    if (checkResult(serverInterface.sendEncashmentResult(res))) {
                        queue.deleteEncashmentResult(res);
                    }
                }
            }

            // The disk space value, in megabytes, is a single pending value; it is cleared only
            // after the server accepts it.
            if (queue.getDiskSpace() != null) {
                log.info("Отправляю свободное место на диске на сервер: " + queue.getDiskSpace() + " Mb");
                if (checkResult(serverInterface.sendSpace(queue.getDiskSpace()))) {
                    queue.setDiskSpace(null);
                }
            }

            JammInfo[] jammInfos = queue.getJamms();
            if (jammInfos != null && jammInfos.length > 0) {
                log.info("Отправляю информацию о зажевывании");
                if (checkResult(serverInterface.sendJamm(jammInfos))) {
                    queue.deleteJamm(jammInfos);
                }
            }

            NetworkStatistics[] nses = queue.getNetworkStatistics();
            if (nses != null && nses.length > 0) {
                log.info("Отправляю статистику сетевых соединений");
                if (checkResult(serverInterface.sendNetworkStatistics(nses))) {
                    queue.deleteNetworkStatistics(nses);
                }
            }

            // A status is held back while its send timeout lies in the future. Example: a timeout
            // of now+5000 ms delays it by about 5 s, while a null timeout sends it at once.
            CbcStatus[] csrs = queue.getCbcStates();
            if (csrs != null && csrs.length > 0) {
                List<CbcStatus> list = new LinkedList<>();
                for (CbcStatus cs : csrs) {
                    if (cs.getSendTimeout() == null || cs.getSendTimeout() < System.currentTimeMillis()) {
                        list.add(cs);
                    }
                }
                csrs = list.toArray(new CbcStatus[list.size()]);
                if (csrs.length > 0) {
                    log.info("Отправляю результат гашения карты сдачи");
                    if (checkResult(serverInterface.sendActivateStatus(csrs))) {
                        queue.deleteCbcStates(csrs);
                    }
                }
            }

            // Update states are sent one at a time, with separate acceptance and deletion for
            // each.
            UpdateState[] updateStates = queue.getUpdateStates();
            if (updateStates != null && updateStates.length > 0) {
                log.info("Отправляю статус обновления: " + Arrays.toString(updateStates));
                for (UpdateState status : updateStates) {
                    if (checkResult(serverInterface.sendUpdateState(status))) {
                        queue.deleteUpdateStatus(status);
                    }
                }
            }

            Demand[] demands = queue.getDemands();
            if (demands != null && demands.length > 0) {
                log.info("Отправляю запросы: " + Arrays.toString(demands));
                if (checkResult(serverInterface.demand(demands))) {
                    queue.deleteDemand(demands);
                }
            }

            // Close-day reports follow the same send-then-delete pattern as the other batches.
            CloseDayReport[] closeDayReports = queue.getCloseDayReports();
            if (closeDayReports.length > 0) {
                log.info("Отправляю отчеты о закрытии дня: " + Arrays.toString(closeDayReports));
                if (checkResult(serverInterface.sendCloseDayReports(closeDayReports))) {
                    queue.deleteCloseDayReports(closeDayReports);
                }
            }

            // Reached only when no ConnectorException occurred, so backoff reflects rejections and
            // not transport failures.
            checkRejects();

        } catch (ConnectorException ex) {
            log.error("Сбой при отсылке пакетов", ex);
            sleepOnFail();
        }
    }

    /**
     * Passes the server's answer through unchanged and counts each false answer as a rejection for
     * checkRejects.
     */
    private boolean checkResult(boolean res) {
        if (res) {
            log.info("Done, remove from queue");
        } else {
            log.error("Request rejected");
            //Индикация отказа
            currentRejects++;
        }
        return res;
    }

    /**
     * Rejections add up across consecutive cycles until a clean cycle. Example: 2 rejects per
     * cycle give totals 2 and then 4, so the pause becomes 30 s, then 60 s and so on up to the
     * 1200000 ms cap. Four or more in a row are needed before any pause.
     */
    private void checkRejects() {
        totalRejects = currentRejects > 0 ? totalRejects + currentRejects : 0;
        if (totalRejects > 3) {
            //Удваиваем время сна
            rejectSleep *= 2;
            if (rejectSleep > 20 * 60 * 1000) {
                rejectSleep = 20 * 60 * 1000;
            }
            log.info("Too many rejects, sleep " + rejectSleep / 1000 + " sec");
            ThreadUtil.sleep(rejectSleep);
        } else {
            rejectSleep = 15 * 1000;
        }
    }

    /**
     * Runs only when the serial store holds numbers. For cash acceptors, modems and the three
     * printer classes, a null or empty serial is replaced by the manual serial of the matching
     * type. Existing serials and empty manual values never cause a change.
     */
    private void checkDeviceSerialNumber(DeviceInfo[] infos) {
        SerialNumbersStore store = ConfigurationSN.getInstance().getStore();
        if (store.getNumbers() != null) {
            String serialManual = "";
            //Получаем серийник, заданный вручную
            for (DeviceInfo info : infos) {
                short deviceClass = info.getDeviceClass();
                String serial = info.getSerial();
                if (deviceClass == DeviceClass.CashAcceptor.getCode()
                        && (serial == null || serial.isEmpty())) { //Если задан вручную, то подставляем
                    serialManual = store.getSerial(SerialNumbersStore.Type.VALIDATOR);
                    if (serialManual != null && !serialManual.isEmpty()) {
                        info.setSerial(serialManual);
                    } //Если не задан вручную, то оставляем, как есть
                } else if (deviceClass == DeviceClass.Modem.getCode()
                        && (serial == null || serial.isEmpty())) { //Если задан вручную, то подставляем
                    serialManual = store.getSerial(SerialNumbersStore.Type.MODEM);
                    if (serialManual != null && !serialManual.isEmpty()) {
                        info.setSerial(serialManual);
                    } //Если не задан вручную, то оставляем, как есть
                } else if ((deviceClass == DeviceClass.PosPrinter.getCode()
                        || deviceClass == DeviceClass.IppPrinter.getCode()
                        || deviceClass == DeviceClass.FiscalPrinter.getCode())
                        && (serial == null || serial.isEmpty())) { //Если задан вручную, то подставляем
                    serialManual = store.getSerial(SerialNumbersStore.Type.PRINTER);
                    if (serialManual != null && !serialManual.isEmpty()) {
                        info.setSerial(serialManual);
                    } //Если не задан вручную, то оставляем, как есть
                }
            }
        }
    }

    /**
     * Shared 60 s pause after a failed reference request, a failed send or a failed clock sync.
     */
    private void sleepOnFail() {
        log.error("Произошла ошибка при взаимодействии с сервером. Спим 1 минуты");
        ThreadUtil.sleep(60000);
    }

    /**
     * Night hours are 23 and 0 to 6, since 22 does not satisfy hour > 22. Outside them, or without
     * night mode, the configured timeout is used only when it lies within 1..24; otherwise 20 is
     * used. The hour comes from the default zone, which getRefs may change.
     */
    private int calcTimeout(boolean useNightMode) {
        Calendar calendar = new GregorianCalendar();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        if ((hour < 7 || hour > 22) && useNightMode) {
            return REFS_MAX_TIME_OUT_NIGHT; //Ночной режим
        } else {
            return refsMaxTimeOut > 0 && refsMaxTimeOut < 25 ? refsMaxTimeOut : DEFAULT_REFS_MAX_TIME_OUT;
        }
    }

    /**
     * Runs until a ping succeeds, then never again. A null server date still sets syncTime, so no
     * later attempt is made. The clock is reset when it differs by more than 5 minutes. Beyond 30
     * minutes, the software restarts only if the local clock visibly jumped by more than 10 s.
     */
    private void sync() {
        if (!syncTime) { //Если еще не было синхронизации
            log.info("Пробую синхронизировать время");
            try {
                Date date = serverInterface.ping();
                syncTime = true;
                // After the first successful ping, the printer queue is allowed to correct time.
                if (TermEnv.getBasePrinterQueue() != null) {
                    TermEnv.getBasePrinterQueue().setMayCorrectTime(true);
                }
                if (date != null) { //Если было подключение
                    Date now = new Date();
                    log.info("Время сервера: " + date + ", время автомата: " + now);
                    if (Math.abs(now.getTime() - date.getTime()) > 5 * 60 * 1000) { //Если отличается более чем на 5 минут
                        log.info("Время отличается более чем на 5 минут. Синхронизирую");
                        int res = OsApi.getInstance().setLocalTime(date);
                        if (res == 0) {
                            log.info("Время успешно установлено, новое время: " + new Date());
                            // Example: the server is 40 minutes ahead. After a successful set, the
                            // new reading is about 40 minutes past now, well over 10 s, so the
                            // software restarts. If the reading barely moved, a zone problem is
                            // logged instead.
                            if (Math.abs(now.getTime() - date.getTime()) > 30 * 60 * 1000) {
                                //Проверяем, что локальное время действительно изменилось
                                Date now2 = new Date();
                                if (Math.abs(now2.getTime() - now.getTime()) > 1000 * 10) {
                                    log.info("Время сильно отличается от локального. Перезапускаю ПО");
                                    SafeReboot.getInstance().restart(0);
                                } else {
                                    log.error("Проблема с часовыми поясами. Ничего не делаю");
                                }
                            }
                        } else {
                            log.info("Время НЕ установлено, текущее время: " + new Date() + ", ошибка=" + res);
                        }
                    }
                } else {
                    log.info("Нет доступа к серверу");
                }
            } catch (ConnectorException ex) {
                log.error("Ошибка при запросе времени", ex);
                sleepOnFail();
            } catch (Throwable ex) {
                log.error("Сбой при синхронизации", ex);
            }
        }
    }

}

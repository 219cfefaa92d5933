package ru.torteza.app.html;

import i18n.B;
import java.io.File;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import ru.torteza.app.context.ApplicationContext;
import ru.torteza.app.html.connector.InterfaceNotifier;
import ru.torteza.application.SafeReboot;
import ru.torteza.application.collection.MoneyCollectionHandler;
import ru.torteza.application.collection.MoneyCollectionInitiator;
import ru.torteza.cash.Keeper;
import ru.torteza.gui.useraction.UserAction;
import ru.torteza.hardware.device.DeviceClass;
import ru.torteza.hardware.device.cashin.CashBox;
import ru.torteza.hardware.device.cashin.MoneyCollection;
import ru.torteza.hardware.device.cashin.validator.status.ValidatorStatus;
import ru.torteza.hardware.device.cashin.validator.status.ValidatorStatusListener;
import ru.torteza.hardware.device.print.kkm.KkmOperation;
import ru.torteza.hardware.device.print.queue.PrinterQueue;
import ru.torteza.hardware.device.print.queue.ReportRequest;
import ru.torteza.hardware.device.print.status.PrinterStatus;
import ru.torteza.hardware.device.print.status.PrinterStatusObserver;
import ru.torteza.module.input.admin.AdminListener;
import ru.torteza.operation.GroupOperation;
import ru.torteza.operation.Operation;
import ru.torteza.reference.point.ServerUser;
import ru.torteza.sequence.Sequence;
import ru.torteza.sequence.SequenceManager;
import ru.torteza.srv.api.event.Event;
import ru.torteza.srv.api.event.EventType;
import ru.torteza.srv.connector.ClientInterface;
import ru.torteza.system.util.DaemonUtil;
import ru.torteza.system.util.PathUtils;
import ru.torteza.system.util.network.NetObserver;
import ru.torteza.system.util.network.RemoteStatusObserver;

/**
 * Контекст коннектора приложения.
 */
public class HtmlConnectorApplicationContext
        implements ApplicationContext, NetObserver, RemoteStatusObserver, PrinterStatusObserver,
        ValidatorStatusListener {

    private Logger log;

    private PrinterQueue printerQueue;
    private ClientInterface clientInterface;
    private InterfaceNotifier notifier;
    private MoneyCollectionHandler cashCollectionHandler;
    private MoneyCollectionHandler coinCollectionHandler;
    private ServerUser menuUser;
    private ValidatorStatus validatorStatus;
    private Integer remoteStatus;
    private PrinterStatus printerStatus;

    private Date lastConnect;
    private Integer errCount;

    private class ServiceMenuConnector implements AdminListener {

        /**
         * Guards incass() against a second collection starting while one is in progress. Nothing
         * shown here sets it to true, so the else branch in incass() is reached only if other code
         * sets it.
         */
        private boolean busy = false;
        private NetworkConnectorUpdater ncu = new NetworkConnectorUpdater();

        public void getStatus() {
            JSONObject o = new JSONObject();
            try {
                //проверим состояние купюроприемника:
                String validatorState = null;
                if (validatorStatus == null)
                    validatorState = "-";
                else if (validatorStatus.isError())
                    validatorState = B.get("ServiceMenu.status.error");
                else
                    validatorState = B.get("ServiceMenu.status.ok");
                o.put("validatorstatus", validatorState);

                String printerState = null;
                if (printerStatus == null)
                    printerState = "-";
                else if (!printerStatus.isWork())
                    printerState = B.get("ServiceMenu.status.error");
                else
                    printerState = B.get("ServiceMenu.status.ok");
                o.put("printerstatus", printerState);

                String remoteState = null;
                // A null status means no remote status has arrived yet. The value is treated as a
                // bit mask, and only bit 0 is checked.
                if (remoteStatus == null)
                    remoteState = "-";
                else if ((remoteStatus & 1) != 0) // bit 0: terminal locked remotely
                    remoteState = B.get("ServiceMenu.status.lock");
                else
                    remoteState = B.get("ServiceMenu.status.ok");
                o.put("remotestatus", remoteState);

                // Free space on the application home volume in whole megabytes, rounded down. For
                // example, 5368709120 bytes / 1048576 = 5120.
                String diskSpace = "" + (int) (new File(PathUtils.getAppHome()).getUsableSpace() / (1024 * 1024));
                o.put("diskspace", diskSpace);

                String conn = null;
                String lastconn = null;
                // A null errCount means no network result has arrived yet. When errCount is 0,
                // lastConnect is read without a null check, so a zero count needs a recorded
                // connect time.
                if (errCount == null) {
                    conn = "-";
                    lastconn = "-";
                } else if (errCount == 0) {
                    conn = B.get("ServiceMenu.status.ok");
                    // Minutes since the last successful connect, rounded down. For example, 150000
                    // ms / 60000 = 2.
                    lastconn = "" + ((new Date().getTime() - lastConnect.getTime()) / (60 * 1000));
                } else {
                    conn = MessageFormat.format(B.get("ServiceMenu.status.net-error"), errCount);
                    if (lastConnect != null)
                        lastconn = "" + ((new Date().getTime() - lastConnect.getTime()) / (60 * 1000));
                    else
                        lastconn = "-";
                }
                o.put("connect", conn);
                o.put("lastconnect", lastconn);

                String queue = "";
                Operation[] ops = clientInterface.getQueue().getOperations();
                GroupOperation[] gops = clientInterface.getQueue().getGroupOperations();
                // The queue size is plain operations plus group operations, with a null array
                // counted as 0. For example, 3 plus a null array gives "3".
                queue = "" + ((ops == null ? 0 : ops.length) + (gops == null ? 0 : gops.length));
                o.put("queue", queue);
                // Sent only if every put succeeded. A JSONException skips the status message and
                // reports error 30583 instead.
                notifier.onServiceMenu("status", o);
            } catch (JSONException ex) {
                log.error("Ошибка при запросе статуса", ex);
                notifier.onError(30583, "Error requesting status: " + ex.getMessage());
            }
        }

        @Override
        public void onCashMoneyCollection() {
            if (cashCollectionHandler != null) {
                incass(cashCollectionHandler.getBox());
                log.info("Проведина инкасация купюроприемника");
            }
        }

        @Override
        public void onCoinMoneyCollection() {
            if (coinCollectionHandler != null) {
                incass(coinCollectionHandler.getBox());
                log.info("Проведина инкасация монетоприемника");
            }
        }

        /**
         * Synchronized so that cash and coin collection requests arriving together run one after
         * the other. Steps run in a fixed order: report user activity, send the MoneyCollection
         * event, empty the box, then print and send the receipt.
         */
        private synchronized void incass(CashBox box) {
            if (!busy) {
                UserAction.getInstance().update();
                log.info("Запрос на инкассацию, инициатор: " + MoneyCollectionInitiator.CashInPerson);
                log.info("Инкассируем " + box);
                clientInterface.sendEvent(new Event(EventType.MoneyCollection, "" + MoneyCollectionInitiator.CashInPerson + "," + box.getDeviceClass()));
                // If collect() returns null, nothing is printed or sent, but the event above has
                // already gone out and "Проинкассировано" is still logged.
                Keeper keeper = box.collect();
                if (keeper != null) {
                    // If the sequence cannot be read, the collection keeps id 0 and is still
                    // printed and sent, so a 0 id marks a collection whose number was not
                    // obtained.
                    int id = 0;
                    try {
                        Sequence seq = SequenceManager.getInstance().getSequence("collection-id");
                        id = seq.next();
                    } catch (Exception ex) {
                        log.error("Ошибка при получении номера инкассации: ", ex);
                    }

                    MoneyCollection mc = new MoneyCollection(
                            id,
                            keeper,
                            box.getDeviceClass(),
                            keeper.getCreated(),
                            menuUser
                    );
                    printerQueue.print(mc);
                    clientInterface.sendMoneyCollection(mc);
                }
                log.info("Проинкассировано");
                // Reached only on the normal path. An exception thrown from collect(), print() or
                // sendMoneyCollection() propagates out of incass() without passing this line.
                busy = false;
            } else {
                log.error("Обрабатывается предыдущая инкассация");
            }
        }

        @Override
        public void onRebootTerminal() {
            log.info("Производим перезагрузку терминала");
            SafeReboot.getInstance().reboot();
        }

        @Override
        public void onPowerOffTerminal() {
            log.info("Выключение терминала");
            SafeReboot.getInstance().poweroff();
        }

        @Override
        public void onRestartSoftware() {
            log.info("Произвожу перезапуск ПО");
            // The flag file is written before exit so the next start can tell that the restart
            // came from the service menu.
            DaemonUtil.createExitFlag("_flag_servmenu"); //считаем, что рестарт вызывается из сервис-меню
            System.exit(0);
        }

        @Override
        public void onMinimizeSoftware() {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        public void onCloseSoftware() {
            log.info("Полный останов ПО");
            // Each exit code tells the outside launcher what to do: 0 means restart, 15 means full
            // stop and 16 means start the configurator.
            System.exit(15);
        }

        @Override
        public void onTestPrinter() {
            log.info("Тестирую принтер");
            // The test receipt uses id -1, an empty Keeper, the cash acceptor class and a null
            // date. This lets it go through the normal collection print path without touching any
            // box or sequence.
            MoneyCollection mc = new MoneyCollection(
                    -1,
                    new Keeper(),
                    DeviceClass.CashAcceptor,
                    null,
                    menuUser
            );
            printerQueue.print(mc);
        }

        @Override
        public void onTestNetwork() {
            try {
                clientInterface.ping();
                // The result text is sent only when ping() returns without throwing. A failure is
                // only logged, and no reply goes to the menu.
                String text = B.get("ServiceMenu.network-test.result", null);
                notifier.onServiceMenu("testnetwork", new JSONObject().put("test", text));
            } catch (Exception ex) {
                log.error("Ошибка при проверке связи", ex);
            }
        }

        @Override
        public void onStartConfig() {
            log.info("Запускаю конфигуратор.");
            // Exit code 16 is the one the launcher maps to starting the configurator. Nothing
            // after this line runs.
            System.exit(16);
        }

        @Override
        public void onCheckDealerBalance() {
            try {
                notifier.onServiceMenu(
                        "checkdealerbalance",
                        new JSONObject().put("balance", clientInterface.getBalance(menuUser.getId()))
                );
            } catch (Exception ex) {
                log.error("Ошибка запроса баланса агента", ex);
            }
        }

        @Override
        public void onExitConfigurator() {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        public void onNetworkUpdate() {
            try {
                log.info("Проверяем сетевые обновления из меню");
                // Each request gets a new single-thread executor. shutdown() lets the submitted
                // update run to the end while this method returns at once and accepts no further
                // tasks.
                ExecutorService service = Executors.newSingleThreadExecutor();
                // The same ncu instance is reused on every request, so two quick requests can run
                // it in two threads at once.
                service.execute(ncu);
                service.shutdown();
            } catch (Exception ex) {
                notifier.onError(30583, ex.getMessage());
                log.error("Ошибка при выполнении сетевого обновления", ex);
            }
        }

        @Override
        public void onLocalUpdate() {
        }

        private void localupdate(String filename) {
            try {
                log.info("Проверяем локальные обновления из меню");
                // A missing file is reported through the same error path as a failed update, with
                // code 30583 and the file name in the message.
                if (new File(filename).exists()) {
                    LocalConnectorUpdater updater = new LocalConnectorUpdater();
                    updater.checkUpdate(new File(filename));
                } else {
                    throw new Exception("File " + filename + " not found");
                }
            } catch (Exception ex) {
                notifier.onError(30583, ex.getMessage());
                log.error("Ошибка при выполнении локального обновления", ex);
            }
        }

        @Override
        public void onReportX() {
            try {
                // reportAndWait blocks the calling thread until the fiscal report finishes. Any
                // failure goes to the menu as error 30583.
                getPrinterQueue().reportAndWait(new ReportRequest(KkmOperation.FormReportX));
            } catch (Exception ex) {
                notifier.onError(30583, ex.getMessage());
            }
        }

        @Override
        public void onReportZ() {
            try {
                getPrinterQueue().reportAndWait(new ReportRequest(KkmOperation.FormReportZ));
            } catch (Exception ex) {
                notifier.onError(30583, ex.getMessage());
            }
        }

        @Override
        public void onReportZService() {
            try {
                getPrinterQueue().reportAndWait(new ReportRequest(KkmOperation.FormReportZService));
            } catch (Exception ex) {
                notifier.onError(30583, ex.getMessage());
            }
        }

        @Override
        public void onReportZMem() {
            try {
                getPrinterQueue().reportAndWait(new ReportRequest(KkmOperation.FormReportZMem));
            } catch (Exception ex) {
                notifier.onError(30583, ex.getMessage());
            }
        }

        @Override
        public void onReportByRange(Date start, Date end, boolean detailed) {
        }

        @Override
        public void onRequestMoneyCollections() {

            log.info("Запрашиваю инкассации с сервера");
            try {
                MoneyCollection[] mcs = clientInterface.getCollections();
                JSONArray mas = new JSONArray();
                // A null or empty server list still produces a reply, with an empty "mmc" array.
                if (mcs != null && mcs.length != 0) {
                    for (MoneyCollection mc : mcs) {
                        JSONObject o = new JSONObject();
                        o.put("id", mc.getId());
                        // A new SimpleDateFormat is made on each pass because the class is not
                        // thread-safe. Dates are rendered in the JVM default time zone.
                        o.put("date", new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(mc.getDate()));
                        o.put("sum", mc.getKeeper().getSum().getSum());
                        mas.put(o);
                    }
                }
                log.info("Отпраляю ответ");
                notifier.onServiceMenu("requestmoneycollections", new JSONObject().put("mmc", mas));

            } catch (Exception ex) {
                log.error("Ошибка запроса баланса агента", ex);
            }
        }

        public void onPrintMoneyCollections(int n) {
            log.info("Запрошена печать инкасации id= " + n);
            try {
                MoneyCollection[] mcs = clientInterface.getCollections();
                // Prints only the first collection whose id matches n. If there is no match,
                // nothing is printed and only the log line is written.
                if(mcs!= null && mcs.length!=0)
                for (MoneyCollection mc : mcs) {
                    if (mc.getId() == n) {
                        onPrintMoneyCollections(mc);
                        break;
                    }
                }
                log.info("Отпраляю ответ");
            } catch (Exception ex) {
                log.error("Ошибка печати инкасации", ex);
            }
        }

        @Override
        public void onPrintMoneyCollections(MoneyCollection mc) {
            log.info("Печатаю дубль инкассации: " + mc);
            printerQueue.print(mc);
        }

        @Override
        public void onConnect() {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        public void onRefreshNetworkInfo() {
        }

        @Override
        public void onSignalModemUpdate() {
        }
    }
}

package ru.torteza.app.html;

import i18n.B;
import java.io.File;
import java.text.MessageFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Set;
import org.apache.log4j.Logger;
import org.json.JSONObject;
import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.app.configuration.SystemProp;
import ru.torteza.app.context.ApplicationContext;
import ru.torteza.app.html.connector.InterfaceNotifier;
import ru.torteza.app.html.connector.model.ConnectorState;
import ru.torteza.app.html.connector.utils.ConnectorStateController;
import ru.torteza.app.task.TaskExecutor;
import ru.torteza.application.collection.MoneyCollectionHandler;
import ru.torteza.gui.screen.content.ContentScreen;
import ru.torteza.gui.screen.popup.dialog.DialogInterface;
import ru.torteza.gui.screen.popup.wait.WaitScreen;
import ru.torteza.gui.screen.shell.Shell;
import ru.torteza.hardware.device.cashin.validator.status.ValidatorStatusListener;
import ru.torteza.hardware.device.print.PrinterType;
import ru.torteza.hardware.device.print.kkm.LastReportsReqest;
import ru.torteza.hardware.device.print.kkm.ReportByDate;
import ru.torteza.hardware.device.print.kkm.ReportResult;
import ru.torteza.hardware.device.print.queue.PrinterQueue;
import ru.torteza.hardware.device.print.status.PrinterStatusObserver;
import ru.torteza.hardware.device.watchdog.WatchDog;
import ru.torteza.intent.Intent;
import ru.torteza.module.ModuleTypeListener;
import ru.torteza.module.input.admin.AdminListener;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.point.Point;
import ru.torteza.reference.updater.UpdateOptions;
import ru.torteza.srv.api.event.Event;
import ru.torteza.srv.api.event.EventType;
import ru.torteza.srv.connector.ClientInterface;
import ru.torteza.system.util.OsDetector;
import ru.torteza.system.util.PathUtils;
import ru.torteza.system.util.fraud.FraudQueue;
import ru.torteza.system.util.network.NetObserver;
import ru.torteza.system.util.network.RemoteStatusObserver;
import ru.torteza.update.updater.AutoUpdateControl;
import ru.torteza.update.updater.FileUpdateStore;
import ru.torteza.update.updater.HttpUpdateStore;
import ru.torteza.update.updater.StateListener;
import ru.torteza.update.updater.UpdateControl;
import ru.torteza.update.updater.UpdateMetric;
import ru.torteza.update.updater.UpdateRequest;
import ru.torteza.update.updater.UpdateSize;
import ru.torteza.update.updater.UpdateSystem;

public class HtmlConnectorApplicationContext implements ApplicationContext,
        NetObserver, RemoteStatusObserver, PrinterStatusObserver, ValidatorStatusListener {

    private Logger log;
    private PrinterQueue printerQueue;
    private ClientInterface clientInterface;
    private WatchDog watchDog;
    private InterfaceNotifier notifier;
    private MoneyCollectionHandler cashCollectionHandler;
    private MoneyCollectionHandler coinCollectionHandler;
    private Set<ModuleTypeListener> moduleTypeListeners;

    private class ServiceMenuConnector implements AdminListener {

        /**
         * This updater is used only to receive the confirm answer; run() is never called on it
         * here, so the update it answers for may have been started on another instance.
         */
        private NetworkConnectorUpdater ncu = new NetworkConnectorUpdater();

        public void onReportByRange(Date start, Date end, boolean detailed, String passwd) {
            try {
                // Range reports exist only on fiscal printers; both KKM kinds pass, and any other
                // type goes to the catch below and is reported as an error.
                if (getPrinterQueue().getPrinterType() != PrinterType.Kkm && getPrinterQueue().getPrinterType() != PrinterType.KkmOnline) {
                    log.error("Принтер не KKM");
                    throw new Exception("Printer is not KKM");
                }
                log.info("Отчет по периоду: с " + start + " по " + end);
                ReportResult reportResult = getPrinterQueue().reportAndWait(new ReportByDate(start, end, detailed, passwd));
                notifier.onServiceMenu("reportbyrange", new JSONObject().put("report",
                        MessageFormat.format(B.get("ServiceMenu.report.result"), reportResult.getMessage(), reportResult.getResult())));
            } catch (Exception ex) {
                log.error(ex);
                // The failure text is built in English whatever the current locale.
                notifier.onError(0x7777, MessageFormat.format(B.get("ServiceMenu.report.failure", Locale.ENGLISH), ex));
            }
        }

        @Override
        public void onCashManagerControl(boolean enable) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        public void onCalibrate() {
            try {
                String cPath = null;
                // Looks for the calibration tool in a fixed order: the application's bin, then the
                // user's bin, then xic in the user home; the first one found runs.
                if (new File(PathUtils.getAppHome() + "/bin/calib").exists()) {
                    cPath = PathUtils.getAppHome() + "/bin/calib";
                } else if (new File(SystemProp.getUserHome() + "/bin/calib").exists()) {
                    cPath = SystemProp.getUserHome() + "/bin/calib";
                } else if (new File(SystemProp.getUserHome() + "/xic").exists()) {
                    cPath = SystemProp.getUserHome() + "/xic";
                }
                if (cPath == null) {
                    throw new Exception(B.get("Provider.admin.nocalib", Locale.ENGLISH));
                } else {
                    // The tool is started without waiting, so a failure inside it is not reported
                    // here; only a failure to start it is.
                    Runtime.getRuntime().exec(cPath);
                }
            } catch (Exception ex) {
                log.error("Ошибка калибровки", ex);
                notifier.onError(0x7777, ex.getMessage());
            }
        }

        @Override
        public void onOpenControlPanel() {
            try {
                log.info("Открываю панель управления");
                // Errors from starting the control panel are only logged, never shown to the user.
                Runtime.getRuntime().exec("control panel");
            } catch (Exception ex) {
                log.error(ex);
            }
        }

        @Override
        public void onStartGSM() {
        }

        @Override
        public void onFillCoinHopper() {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        public void onPrintCoffeeFullness() {
        }

        @Override
        public void onUpdateCoffeeFullness() {
        }

        @Override
        public void onUnloadPayments() {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        public void onMakeCoffeeDrink() {
        }

        @Override
        public void onSwitchCoffeeMode() {
        }

        @Override
        public void onFlowDownCoinMoneyCollection() {
        }

        @Override
        public void onDispenserMoneyCollection() {
        }

        @Override
        public void onCoinMoneyCollectionNominal() {
        }

        @Override
        public void onStartCMSetup() {
        }

        @Override
        public void onTestFiscalClient() {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        public void onReportZCopy(int copyCount) {
            try {
                // The result of the copy request is ignored; only an exception reaches the user.
                getPrinterQueue().reportAndWait(new LastReportsReqest(copyCount));
            } catch (Exception ex) {
                notifier.onError(0x7777, ex.getMessage());
            }
        }

        /**
         * Maps the user's answer onto the codes polled by confirmUpdate: 1 accepts, 2 declines.
         * Any call ends that wait, since it only runs while the code is 0.
         */
        public void confirm(boolean flag) {
            log.info("Ответ согласия на обновление: " + flag);
            if (flag) {
                ncu.setConfirm(1);
            } else {
                ncu.setConfirm(2);
            }
        }
    }

    public class LocalConnectorUpdater {

        public void checkUpdate(File file) throws Exception {
            // A local file update confirms on its own through AutoUpdateControl and writes into
            // the update folder under the application home.
            UpdateRequest ur = new UpdateRequest(new FileUpdateStore(file),
                    new AutoUpdateControl(1), new File(PathUtils.getAppHome()),
                    new File(PathUtils.getAppHome(), "/update/"), new LocalUpdateStateListener());
            if (!UpdateSystem.getUpdateHandler().addUpdateRequest(ur)) {
                throw new Exception("update request reject");
            }
        }

        private class LocalUpdateStateListener implements StateListener {

            public void onStart() {
            }

            public void onSkip() {
                log.debug("Пропустить обноновление");
                notifier.onUpdate("skip", null);
            }

            public void onConfirm(UpdateSize updateSize) {
            }

            public void onProgress(String fileName, int total, int progress) {
            }

            public void onSuccess(UpdateMetric updateMetric) {
                log.debug("Обновление успешно");
                notifier.onUpdate("success", null);
            }

            public void onCancel() {
            }

            public void onLocalError(Exception ex, UpdateMetric updateMetric) {
                try {
                    log.error("Локальная ошибка обновлений", ex);
                    // JSONObject built from the metric reads its bean getters; any error while
                    // building the payload is logged rather than passed on to the update system.
                    notifier.onUpdate("localerror", new JSONObject().put("message",
                            ex.getMessage()).put("updatemetric", new JSONObject(updateMetric)));
                } catch (Exception ex1) {
                    log.error(ex1);
                }
            }

            public void onGlobalError(Exception ex) {
                try {
                    log.error("Глобальная ошибка обновлений", ex);
                    notifier.onUpdate("globalerror", new JSONObject().put("message", ex.getMessage()));
                } catch (Exception ex1) {
                    log.error(ex1);
                }
            }
        }
    }

    public class NetworkConnectorUpdater implements Runnable {

        private int confirm;

        public int getConfirm() {
            return confirm;
        }

        public void setConfirm(int confirm) {
            this.confirm = confirm;
        }

        @Override
        public void run() {
            try {
                // Both the point and its update options are needed: the point id names this
                // terminal to the HTTP store, and the options carry the URL and credentials.
                Point point = ReferenceManager.getInstance().getPoint();
                UpdateOptions uo = ReferenceManager.getInstance().getUpdateOptions();
                if (point == null || uo == null) {
                    throw new Exception("point not found");
                }
                // A missing or empty URL is rejected here so no request with an unusable address
                // reaches the update handler.
                if (uo.getUpdateUrl() == null || uo.getUpdateUrl().isEmpty()) {
                    throw new Exception("update url is empty ");
                }
                UpdateRequest ur = new UpdateRequest(
                        new HttpUpdateStore(updateUrl(uo.getUpdateUrl()),
                        uo.getUpdateLogin(), uo.getUpdatePassword(), point.getId(), AppDefaults.getInstance().getIntegerValue("system.update.socket.timeout")),
                        new LocalGuiUpdateControl(), new File(PathUtils.getAppHome()),
                        new File(PathUtils.getAppHome(), "/update/"), new LocalUpdateStateListener());
                // addUpdateRequest returns false when the handler will not accept the request;
                // that is turned into an exception so the user sees an error and it is logged like
                // any other failure.
                if (!UpdateSystem.getUpdateHandler().addUpdateRequest(ur)) {
                    throw new Exception("update request reject");
                }

            } catch (Exception ex) {
                // Every failure in this method, from a missing point to a refused request, reaches
                // the interface under the same code 0x7777.
                notifier.onError(0x7777, ex.getMessage());
                log.error("Ошибка при выполнении сетевого обновления", ex);
            }

        }

        private String updateUrl(String url) {
            String version = "v5";
            String v = SystemProp.getUpdateVersion();
            if (v != null && !v.isEmpty()) {
                version = v;
            }
            // 1 is the Linux code returned by OsDetector
            if (OsDetector.current() == 1) {
                return url + "/" + version + "/linux/";
            }
            return url + "/" + version + "/windows/";
        }

        private class LocalUpdateStateListener implements StateListener {

            public void onStart() {
                log.debug("Начало обноновлений");
                notifier.onUpdate("start", null);
            }

            public void onSkip() {
                log.debug("Пропустить обноновление");
                notifier.onUpdate("skip", null);
            }

            public void onConfirm(UpdateSize updateSize) {
                try {
                    log.debug("Согласие на обновление: " + updateSize);
                    // The first character of this event name is a Cyrillic letter written as a
                    // Unicode escape, not the Latin "c", so a listener matching the ASCII
                    // "confirm" will never see it.
                    notifier.onUpdate("\u0441onfirm", new JSONObject().put("updatesize", updateSize));
                } catch (Exception ex) {
                    log.error(ex);
                }
            }

            public void onProgress(String fileName, int total, int progress) {
                try {
                    log.debug("Прогресс обновления: fileName <" + fileName + "> total <" + total
                            + "> progress <" + progress + ">");
                    notifier.onUpdate("progress", new JSONObject().put("filename", fileName).put(
                            "total", total).put("progress", progress));
                } catch (Exception ex) {
                    log.error(ex);
                }
            }

            public void onSuccess(UpdateMetric updateMetric) {
                log.debug("Обновление успешно");
                notifier.onUpdate("success", null);
            }

            public void onCancel() {
                log.debug("Обновление отменино");
                notifier.onUpdate("cancel", null);
            }

            public void onLocalError(Exception ex, UpdateMetric updateMetric) {
                try {
                    log.error("Локальная ошибка обновлений", ex);
                    notifier.onUpdate("localerror", new JSONObject().put("message",
                            ex.getMessage()).put("updatemetric", new JSONObject(updateMetric)));
                } catch (Exception ex1) {
                    log.error(ex1);
                }
            }

            public void onGlobalError(Exception ex) {
                try {
                    log.error("Глобальная ошибка обновлений", ex);
                    notifier.onUpdate("globalerror", new JSONObject().put("message", ex.getMessage()));
                } catch (Exception ex1) {
                    log.error(ex1);
                }
            }
        }

        private class LocalGuiUpdateControl implements UpdateControl {

            public boolean confirmUpdate(int size) {
                try {
                    log.info("Update size=" + size + ", needs to confirm");
                    // Resetting to 0 before showing the prompt keeps an answer left over from an
                    // earlier update from being taken as consent for this one.
                    confirm = 0;
                    int time = 0;
                    notifier.onUpdate("showconfirmupdate", new JSONObject().put("size", size));
                    // wait up to 10 seconds for the user's answer
                    while (confirm == 0 && time < 10000) {
                        time += 100;
                        Thread.currentThread().sleep(100);
                    }
                    // Only 1 counts as consent; 2 (a decline), a timeout that leaves 0, or any
                    // other value refuses the update.
                    if (confirm != 1) {
                        return false;
                    } else {
                        return true;
                    }
                } catch (Exception ex) {
                    log.error(ex);
                    return false;
                }
            }

            public boolean confirmRetry(int errorCount, Exception ex) {
                // Lets the update system retry after each failure until errorCount reaches 5; the
                // exception itself plays no part in the choice.
                if (errorCount < 5) {
                    return true;
                }
                return false;
            }

            /**
             * Restart after an update is always allowed without asking the user.
             */
            public boolean confirmRestart() {
                return true;
            }
        }
    }

    @Override
    public void toMainMenu() {
    }

    @Override
    public ClientInterface getServerConnector() {

        return clientInterface;
    }

    @Override
    public PrinterQueue getPrinterQueue() {
        return printerQueue;
    }

    @Override
    public FraudQueue getFraudQueue() {
        return null;
    }

    @Override
    public Shell getShell() {

        return null;
    }

    @Override
    public WatchDog getWatchDog() {
        return watchDog;
    }

    @Override
    public TaskExecutor getTaskExecutor() {
        return null;
    }

    @Override
    public void showScreen(ContentScreen screen) {
    }

    @Override
    public void showWait(WaitScreen waitScreen) {
    }

    @Override
    public void showDialog(DialogInterface dialogScreen) {
    }

    public void setCollectionHandlers(MoneyCollectionHandler cashCollectionHandler, MoneyCollectionHandler coinCollectionHandler) {
        this.cashCollectionHandler = cashCollectionHandler;
        this.coinCollectionHandler = coinCollectionHandler;
    }

    public void addModuleTyteListener(ModuleTypeListener listener) {

        // The listener set is not created in this class, so this call depends on
        // moduleTypeListeners being set first.
        moduleTypeListeners.add(listener);
    }

    private void notifyModuleTypeListeners(int moduleType) {
        for (ModuleTypeListener mtl : moduleTypeListeners) {
            mtl.onChange(moduleType);
        }
    }

    private class LocalExitIntent implements Intent {

        private final int errorCode;
        private final String method;
        ConnectorStateController csController;

        public LocalExitIntent(int errorCode, String method,
                ConnectorStateController csController) {
            this.errorCode = errorCode;
            this.method = method;
            this.csController = csController;
        }

        @Override
        public void process() {
            log.info("*  Возвращаю ошибку: " + errorCode);
            try {
                // The result code goes out before the state change; if the move to the load state
                // is refused, the fault is reported to the server and to the interface as well.
                notifier.onlyResultCode(errorCode, method);
                csController.go2NewState(ConnectorState.load);
            } catch (ConnectorStateController.WrongMethodInvocation ex) {
                log.error("Не удалось изменить состояние коннектора."
                        + ex.getMessage());
                clientInterface.sendEvent(new Event(
                        EventType.SoftwareFault, ex.getMessage()));
                notifier.onError(0x1111, ex.getMessage());
            }
        }

        @Override
        public int getType() {
            // Intent type 2 marks this as the exit intent for whoever processes intents.
            return 2;
        }
    }
}

/*
 * Runs the money-collection sequence when the cash validator reports a removed stacker. update
 * reacts to StackOut and ignores a StackOut that is the very first status received. It also
 * refuses to start while the session keeper holds money. Otherwise it logs the box contents,
 * reports them to the server and reads a strategy bit mask from the point options. From there a
 * chain of private steps runs: calibration check, collector password, note collection, coin
 * collection, Z report, then the service menu or the main menu; each step ends in a callback or a
 * direct call to the next. The busy flag and serverUser are shared across these asynchronous
 * steps, and setContext must be called before any StackOut arrives.
 */
package ru.torteza.application.collection;

import i18n.B;

import java.io.IOException;
import java.text.MessageFormat;

import org.apache.log4j.Logger;

import ru.torteza.app.AppEnvironment;
import ru.torteza.app.DeviceSummary;
import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.app.configuration.SystemProp;
import ru.torteza.app.context.BaseApplicationContext;
import ru.torteza.app.session.Session;
import ru.torteza.cash.Keeper;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.gui.useraction.UserAction;
import ru.torteza.hardware.device.cashin.CashDeviceManager;
import ru.torteza.hardware.device.cashin.validator.status.ValidatorStatus;
import ru.torteza.hardware.device.cashin.validator.status.ValidatorStatusListener;
import ru.torteza.hardware.device.print.PrinterType;
import ru.torteza.hardware.device.print.kkm.KkmOperation;
import ru.torteza.hardware.device.print.kkm.LastReportsReqest;
import ru.torteza.hardware.device.print.kkm.ReportResult;
import ru.torteza.hardware.device.print.queue.ReportRequest;
import ru.torteza.hardware.device.print.queue.ReportResultListener;
import ru.torteza.io.utils.BU;
import ru.torteza.module.ModuleHelper;
import ru.torteza.provider.ProviderType;
import ru.torteza.reference.ReferenceException;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.point.PointOptions;
import ru.torteza.reference.point.ServerUser;
import ru.torteza.srv.api.event.Event;
import ru.torteza.srv.api.event.EventType;
import ru.torteza.system.util.CalibrationHelper;
import ru.torteza.system.util.CheckCollectorPwdHelper;
import ru.torteza.system.util.ThreadUtil;
import ru.torteza.system.util.network.Ping;

/**
 * Наблюдатель "Stack Out"
 */
public class MoneyCollectionObserver implements ValidatorStatusListener {

    /**
     * Handler for the note box; its box keeper supplies the logged note totals and the question
     * details, and it receives onMoneyCollection when note collection runs.
     */
    private MoneyCollectionHandler cashHandler;
    private MoneyCollectionHandler coinHandler;

    /**
     * Supplies dialogs, navigation, the server connector and the printer queue to every step; it
     * is never null-checked, so it must be set through setContext before update is called.
     */
    private BaseApplicationContext context;
    private Logger log; //логировалка
    /**
     * Set true when a collection sequence starts and cleared only at the final service or
     * main-menu step, so a second StackOut arriving mid-sequence is logged and ignored.
     */
    private boolean busy; //инкассация в работе
    /**
     * Null until the first status arrives, which lets update tell a stacker already removed at
     * start-up from one removed later; it is also shown in the hardware details of the note
     * question.
     */
    private ValidatorStatus lastStatus;
    /**
     * Optional; when set, it is told about each StackOut that gets past the start-up check, before
     * the session keeper is checked.
     */
    private ValidatorStatusListener facadeListener; //фасад для уведомить подписчиков о наступлении статуса
    /**
     * Cleared at the start of each password step and filled only after a correct password, so
     * collections carry a user only in that case.
     */
    private ServerUser serverUser; //пользователь, введший пароль

    /**
     * Для инкассации купюр и монет должны подаватся соотвутствующие обработчики
     * банкнот и монет
     *
     * @param cashHandler
     * @param coinHandler
     */
    public MoneyCollectionObserver(MoneyCollectionHandler cashHandler, MoneyCollectionHandler coinHandler) {
        // Both handlers are dereferenced later without null checks, so nulls are rejected at
        // construction.
        if (cashHandler == null || coinHandler == null) {
            throw new IllegalArgumentException("Нуждаюсь в MoneyCollectionHandler");
        }
        this.cashHandler = cashHandler;
        this.coinHandler = coinHandler;
        log = Logger.getLogger("maintenance");
    }

    /**
     *
     * @param status - текущий статус StackOut - сигнал на инкассацию данных
     */
    @Override
    public void update(ValidatorStatus status) {
        // Any other status just falls through to the lastStatus update at the end.
        if (status == ValidatorStatus.StackOut) {
            // A StackOut as the first status ever seen means the stacker was already out at
            // start-up: after a short pause the screen returns to the main menu and no collection
            // starts.
            if (lastStatus == null) { //первый полученный статус - StackOut при старте, инкассацию не проводим
                log.info("Старт со снятым стекером");
                ThreadUtil.sleep(200);
                toMainMenu();

                lastStatus = status;
                return;
            }

            if (facadeListener != null) { //1. Уведомляем слушателей
                facadeListener.update(ValidatorStatus.StackOut);
            }

            // Money still in the session keeper stops the sequence before it starts; an error
            // dialog is shown instead. This early return also leaves lastStatus unchanged.
            Keeper keeper = Session.getInstance().getCurrentKeeper(); //2. проверяем нет ли уже инкассации в сессии
            if (keeper != null && !keeper.getSum().isEmpty()) {

                DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Error, B.get("Collection.keeper.notempty"), 20, DC.cases(8), UserCase.Ok);
                dialog.addListener(new DialogListener() {

                    public void dialogClosed(UserCase userCase) {
                        // When the dialog closes, the screen returns to the main menu unless the
                        // current module's type is 3, in which case it is left as is.
                        if (context.getModuleStore().getModule().getType() != 3) {
                            toMainMenu();
                        }
                    }
                });
                context.showDialog(dialog);

                return; //дальше ничего не делаем
            }

            // busy is set before any dialog is shown, so StackOut signals arriving while the
            // sequence waits on the user fall into the else branch.
            if (!busy) {
                busy = true; //инкассация начата
                // Each part of the message is appended only when the formatted keeper text is
                // non-empty; with only notes present the result is "StackOut. Notes: <list>,
                // Total: <sum>".
                String notes = ModuleHelper.formatKeeper(cashHandler.getBox().getKeeper()); //логируем информацию об инкасситруемых средствах
                String coins = ModuleHelper.formatKeeper(coinHandler.getBox().getKeeper());
                String message = "StackOut.";
                if (!notes.isEmpty()) {
                    message += " Notes: " + notes + ", Total: " + cashHandler.getBox().getKeeper().getCashSum();
                }
                if (!coins.isEmpty()) {
                    message += "; Coins: " + coins + ", Total: " + coinHandler.getBox().getKeeper().getCashSum();
                }
                log.info(message);
                // The same text goes to the log and, as a Warning event, to the server; the
                // user-action timer is then reset so the idle timeout starts counting anew.
                context.getServerConnector().sendEvent(new Event(EventType.Warning, message)); //отправляем событие на сервер
                UserAction.getInstance().update(); //сбрасываем таймаут бездействия

                //Стратегия для инкассации
                int strategy = 0;
                // If point options are missing or reading them throws, the strategy stays 0 and no
                // calibration runs. Every bit test below then fails, so the sequence goes from the
                // password step to the main menu without collecting anything.
                boolean checkColibration = false;
                try {
                    PointOptions pointOptions = ReferenceManager.getInstance().getPointOptions();
                    if (pointOptions != null) {
                        strategy = pointOptions.getCollectionStrategy2();
                        checkColibration = pointOptions.isCheckTouchScreen();
                    }
                } catch (ReferenceException ex) {
                }
                log.info("Strategy: " + BU.toHex(strategy));

                // When enabled, the calibration check runs first and hands over to the password
                // step from its callback.
                if (checkColibration) { //нужно сперва запросить проверку калибровки
                    toCheckColibration(strategy);
                } else {
                    toCheckCollectorPassword(strategy); //запрашиваем пароль, даже если стратегия не проверяет наличие пароля (если пароль не введен, то производится void)
                }
            } else { //если при инкассации пришел следующий StackOut
                log.error("Обрабатывается предыдущая stack инкассация ");
            }
        }

        // Reached for every status except the two early returns; the start-up branch sets
        // lastStatus itself, while the non-empty keeper branch does not.
        lastStatus = status;
    }

    /**
     * Must be called before the first status update, since every step uses the context.
     */
    public void setContext(BaseApplicationContext context) {
        this.context = context;
    }

    /**
     * With null, StackOut notices are simply not forwarded.
     */
    public void setFacadeListener(ValidatorStatusListener facadeListener) {
        this.facadeListener = facadeListener;
    }

    /**
     * Вернуться в главное меню
     */
    private void toMainMenu() {
        context.toMainMenu();
    }


    /**
     * Процедура инкассации
     */

    //шаг проверки калибровки
    private void toCheckColibration(int strategy) {
        log.info("Шаг проверки калибровки");
        // The Runnable is the continuation: when the calibration helper runs it, the sequence
        // moves on to the password step. No server user is passed, because none has been
        // identified yet.
        CalibrationHelper.checkCalibrate(context, strategy, (ServerUser) null, new Runnable() {
            @Override
            public void run() {
                toCheckCollectorPassword(strategy);
            }
        });
    }

    //шаг проверки пароля инкассатора
    private void toCheckCollectorPassword(final int strategy) {
        log.info("Шаг проверки пароля инкассатора");
        // Reset so that a user from an earlier sequence is not attached to this sequence's
        // collections.
        serverUser = null; //обнуляем пока
        // The Runnable is the continuation; inside it, the helper's static queries (isPasswordSet,
        // isCorrectPassword, isTimeout, isCancel) pick the branch.
        CheckCollectorPwdHelper.checkPassword(context, new Runnable() {
            @Override
            public void run() {
                // No password configured, a correct password and a timeout all lead on to note
                // collection, and only the correct password attaches serverUser. Cancel or a wrong
                // password sends a void collection event and skips every collection and Z-report
                // step, going straight to the service step.
                if (CheckCollectorPwdHelper.isPasswordSet()) { //пароль был задан
                    if (CheckCollectorPwdHelper.isCorrectPassword()) { //был введен правильный пароль
                        serverUser = CheckCollectorPwdHelper.getServerUser();
                        toCollectCashinStep(strategy);
                    } else { //таймаут или отказ или неверный пароль
                        if (CheckCollectorPwdHelper.isTimeout()) { //просто таймаут - продолжаем инкассацию
                            toCollectCashinStep(strategy);
                        } else { //отказ или неверный пароль - делаем void инкассации!
                            log.info("Отправляем пустую инкассацию");
                            // The void event payload is the initiator and the note box device
                            // class joined by a comma.
                            context.getServerConnector().sendEvent(new Event(EventType.VoidMoneyCollection, "" + MoneyCollectionInitiator.CashInHardware + "," + cashHandler.getBox().getDeviceClass()));
                            // Cancel goes straight to the service step; a wrong password first
                            // shows an error dialog and goes there once it closes.
                            if (CheckCollectorPwdHelper.isCancel()) {
                                toGoToServiceStep(strategy);
                            } else {
                                log.info("Говорим пользователю, что введен неверный пароль");
                                DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Error, B.get("Collection.password.fail"), 23, DC.cases(1), UserCase.Ok);
                                dialog.addListener(new DialogListener() {

                                    public void dialogClosed(UserCase userCase) {
                                        toGoToServiceStep(strategy);
                                    }
                                });
                                context.showDialog(dialog);
                            }
                        }
                    }
                } else { //пароль не был задан, поэтому идем дальше
                    toCollectCashinStep(strategy);
                }
            }
        }, 0);
    }

    /**
     * Null handlers are ignored. With a user from a correct password, the handler gets the
     * initiator and that user; otherwise the no-argument form is called.
     */
    private void onMoneyCollection(MoneyCollectionHandler mch) {
        if (mch != null) {
            if (serverUser != null) {
                mch.onMoneyCollection(MoneyCollectionInitiator.CashInHardware, serverUser); //вызываем инкассацию с указанием пользователя
            } else {
                mch.onMoneyCollection();
            }
        }
    }

    //шаг инкассации для купюросборника
    private void toCollectCashinStep(int strategy) {
        log.info("Шаг инкассации купюроприемника");
        // Bit 0x01 enables note collection and bit 0x02 asks first; without confirmation the
        // handler runs and the coin step follows at once. Example: strategy 0x55
        // (0x01|0x04|0x10|0x40) collects notes and coins without asking, prints the Z report
        // directly on a fiscal printer, and then opens the admin provider without a question.
        if ((strategy & 1) > 0) { //инкассация купюроприемника включена
            if ((strategy & 2) > 0) { //спрашиваем подтверждение
                toCollectCashinQuestion(strategy);
            } else {
                onMoneyCollection(cashHandler);
                toCollectCoinStep(strategy);
            }
        } else {
            toCollectCoinStep(strategy);
        }
    }

    //шаг инкасации для монетоприемника
    private void toCollectCoinStep(int strategy) {
        log.info("Шаг инкассации монетоприемника");
        // With no default coin validator and an empty coin keeper there is nothing to collect, so
        // the coin bits are not consulted at all.
        if (CashDeviceManager.getInstance().getDefaultCoinValidator() == null && coinHandler.getBox().getKeeper().getSum().isEmpty()) { //нет ни монетника, ни средств для инкассации - ничего не делаем дальше
            toPrintZReportStep(strategy);
        } else {
            // Bit 0x04 enables coin collection and bit 0x08 asks first; each branch ends in the
            // Z-report step.
            if ((strategy & 4) > 0) { //инкассация монетоприемника включена
                if ((strategy & 8) > 0) { //спрашиваем подтверждение
                    toCollectCoinQuestion(strategy);
                } else {
                    onMoneyCollection(coinHandler);
                    toPrintZReportStep(strategy);
                }
            } else {
                toPrintZReportStep(strategy);
            }
        }
    }

    private void toPrintZReportStep(int strategy) {
        PrinterType printerType = context.getPrinterQueue().getPrinterType();
        log.info("Шаг запроса печати Zотчета, Тип принтера: " + printerType);
        // Bit 0x10 requests a Z report, which is attempted only with a Kkm or KkmOnline printer;
        // any other printer goes straight to the service step. Bit 0x20 asks first whether to take
        // the stored Z report.
        if ((strategy & 0x10) > 0 && (printerType == PrinterType.Kkm || printerType == PrinterType.KkmOnline)) { //Z-отчет возможен только на кассе
            if ((strategy & 0x20) > 0) { //спрашиваем прежде о снятии Z из памяти
                toZrepotMemQuestion(strategy);
            } else { //спрашивать не нужно - делаем отчет
                // A KkmOnline printer is asked for its last Z report (count 1); other fiscal
                // printers form the report from memory. Both results go to
                // LocalZReportResultListener, which continues the sequence.
                if (printerType == PrinterType.KkmOnline) {
                    context.getPrinterQueue().printLastZreports(new LastReportsReqest(1, new LocalZReportResultListener(strategy)));
                } else {
                    context.getPrinterQueue().report(new ReportRequest(KkmOperation.FormReportZMem, new LocalZReportResultListener(strategy)));
                }
            }
        } else {
            toGoToServiceStep(strategy);
        }
    }

    //переход в служебное меню
    private void toGoToServiceStep(int strategy) {
        log.info("Шаг перехода в сервис");
        // Bit 0x40 leads to the admin provider, with a question first when bit 0x80 is set;
        // without 0x40 the sequence ends at the main menu. busy is cleared on each direct exit
        // here, and on the question path the dialog callback clears it.
        if ((strategy & 0x40) > 0) {
            if ((strategy & 0x80) > 0) {
                toServiceMenuQuestion();
            } else {
                busy = false;
                AppEnvironment.getInstance().open(ProviderType.AdminProvider);
            }
        } else {
            busy = false;
            toMainMenu();

        }
    }

    //спрашивает о том, что нужно подтвердить выделение инкассации для купюриоприемника
    private void toCollectCashinQuestion(final int strategy) {
        // printerOk stays false when reading the printer status throws; the exception is only
        // logged.
        boolean printerOk = false;
        String modemStatus = "";
        try {
            printerOk = DeviceSummary.getPrinter().getStatus().isWork();
        } catch (IOException ex) {
            log.error(ex, ex);
        }
        if (DeviceSummary.getModemState() != null) {
            int signal = DeviceSummary.getModemState().getSignalLevel();
            modemStatus = (signal > 0 ? "Ok" : "Нет сети") + " (" + signal + ")";
        } else {
            modemStatus = "Нет данных о модеме";
        }

        log.info("Задаем вопрос про инкассированию стекера");
        // Hardware details are added to the question only when the collection.dialog.show.hwinfo
        // property is true; it defaults to false.
        boolean showHWInfo = AppDefaults.getInstance().getBooleanProperty("collection.dialog.show.hwinfo", false);
        String msg;
        if (!showHWInfo) {
            msg = B.get("Collection.question");
        }
        else {
            // Placeholders {0} to {4} receive: the last validator status with its vendor and
            // model, the note box sum, the printer state, network reachability from a ping check,
            // and the note keeper's creation date (or a no-data text when it is null).
            msg = MessageFormat.format(B.get("Collection.question") + "<p aligng='left'><br/><br/>Купюроприёмник: {0}<br/>Сумма в купюроприёмнике: {1}<br/>Термопринтер: {2}<br/>Сеть: {3}<br/>Дата последней инкассации: {4}</p>",
                    lastStatus + " (" + CashDeviceManager.getInstance().getDefaultCashValidator().getInfo().getVendor() + " " + CashDeviceManager.getInstance().getDefaultCashValidator().getInfo().getModel() + ")",
                    cashHandler.getBox().getKeeper().getCashSum(),
                    printerOk ? "Ok" : "Error", Ping.isNetworkAlive() ? "Ok" : "Нет сети", cashHandler.getBox().getKeeper().getCreated() == null ? "Нет данных" : cashHandler.getBox().getKeeper().getCreated());
        }
        DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Info, msg, 23, DC.cases(2), UserCase.Ok);
        dialog.addListener(new DialogListener() {

            public void dialogClosed(UserCase userCase) {
                // Collection runs on Ok, or on a timeout when automatic collection is enabled; any
                // other close sends a void event for the note box. Either way, the coin step
                // follows.
                if (userCase == UserCase.Ok || (userCase == UserCase.Timeout && SystemProp.isUseCollectionAuto())) { //если подтверждено, либо таймаут с установленным флагом collection.auto
                    log.info("Пользователь подтвердил проведение инкассации или кончился таймаут с флагом collection.auto");
                    onMoneyCollection(cashHandler);
                } else { //void инкассации
                    context.getServerConnector().sendEvent(new Event(EventType.VoidMoneyCollection, "" + MoneyCollectionInitiator.CashInHardware + "," + cashHandler.getBox().getDeviceClass()));
                }
                toCollectCoinStep(strategy);
            }
        });
        context.showDialog(dialog);
    }

    //спрашивает о том, что нужно подтвердить выделение инкассации для монетоприемника
    private void toCollectCoinQuestion(final int strategy) {
        log.info("Задаем вопрос по инкассированию монетоприемника");
        DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Question, B.get("Collection.coin.question"), 23, DC.cases(2), UserCase.Ok);
        dialog.addListener(new DialogListener() {

            public void dialogClosed(UserCase userCase) {
                // Same rule as the note question but for the coin handler and its device class;
                // the Z-report step follows either way.
                if (userCase == UserCase.Ok || (userCase == UserCase.Timeout && SystemProp.isUseCollectionAuto())) { //если подтверждено, либо таймаут с установленным флагом collection.auto
                    log.info("Пользователь подтвердил проведение инкассации или кончился таймаут с флагом collection.auto");
                    onMoneyCollection(coinHandler);
                } else { //void инкассации
                    context.getServerConnector().sendEvent(new Event(EventType.VoidMoneyCollection, "" + MoneyCollectionInitiator.CashInHardware + "," + coinHandler.getBox().getDeviceClass()));
                }
                toPrintZReportStep(strategy);
            }
        });
        context.showDialog(dialog);
    }

    //спрашивает пользователя над снятием отчета
    private void toZrepotMemQuestion(final int strategy) {
        log.info("Задаем вопрос по снятию Z-отчета из памяти");
        DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Question, B.get("Collection.z-mem.question"), 23, DC.cases(2), UserCase.Ok);
        dialog.addListener(new DialogListener() {

            public void dialogClosed(UserCase userCase) {
                // Only Ok prints; any other close, timeouts included, skips the report and goes to
                // the service step.
                if (userCase == UserCase.Ok) {
                    log.info("Пользователь подтвердил снятие Z-отчетов из памяти");
                    if (context.getPrinterQueue().getPrinterType() == PrinterType.KkmOnline) {
                        context.getPrinterQueue().printLastZreports(new LastReportsReqest(1, new LocalZReportResultListener(strategy)));
                    } else {
                        context.getPrinterQueue().report(new ReportRequest(KkmOperation.FormReportZMem, new LocalZReportResultListener(strategy)));
                    }
                } else {
                    toGoToServiceStep(strategy);
                }
            }
            
        });
        context.showDialog(dialog);
    }

    //задает вопрос о переходе в сервисное меню
    private void toServiceMenuQuestion() {
        UserAction.getInstance().update(); //сбрасываем таймаут бездействия
        log.info("Задаем вопрос на вход в сервисное меню");
        DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Question, B.get("Collection.service"), 15, DC.cases(2), UserCase.Cancel);
        dialog.addListener(new DialogListener() {

            public void dialogClosed(UserCase userCase) {
                log.info("Пользователь выбрал " + userCase);
                // busy is cleared on any close. Ok opens the admin provider; anything else,
                // including a timeout, returns to the main menu.
                busy = false; //инкассация окончена
                if (userCase == UserCase.Ok) {
                    AppEnvironment.getInstance().open(ProviderType.AdminProvider);
                } else { //отказ или таймаут
                    toMainMenu();
                }
            }
        });
        context.showDialog(dialog);
    }

    /**
     * Listens for the closing Z report (FormReportZ) requested after the first report succeeded.
     * Every outcome ends in the service step, and errors, failures and unsupported operations show
     * an error dialog first.
     */
    private class LocalZReportCloseResultListener implements ReportResultListener {

        private int strategy;

        public LocalZReportCloseResultListener(int strategy) {
            this.strategy = strategy;
        }

        public void onResult(ReportResult result) {
            // The error dialog shows the result message and result value; the service step runs
            // once it closes.
            if (result.isError()) {
                DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Error, MessageFormat.format(B.get("Collection.report.result"), result.getMessage(), result.getResult()), 15, DC.cases(1), UserCase.Ok);
                dialog.addListener(new DialogListener() {

                    public void dialogClosed(UserCase userCase) {
                        toGoToServiceStep(strategy); //пытаемся идти дальше
                    }
                });
                context.showDialog(dialog);
            } else { //нет ошибки
                toGoToServiceStep(strategy); //идем в сервис все работает
            }
        }

        /**
         * The exception is formatted into the message text; the service step still follows once
         * the dialog closes.
         */
        public void onFailure(Exception ex) {
            DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Error, MessageFormat.format(B.get("Collection.report.failure"), ex), 15, DC.cases(1), UserCase.Ok);
                dialog.addListener(new DialogListener() {

                    public void dialogClosed(UserCase userCase) {
                        toGoToServiceStep(strategy); //пытаемся идти дальше
                    }
                });
            context.showDialog(dialog);
        }

        /**
         * The printer cannot perform the operation; after the dialog the sequence carries on to
         * the service step.
         */
        public void onUnsupport() {
            DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Error, B.get("Collection.report.unsupport"), 15, DC.cases(1), UserCase.Ok);
                dialog.addListener(new DialogListener() {

                    public void dialogClosed(UserCase userCase) {
                        toGoToServiceStep(strategy); //пытаемся идти дальше
                    }
                });
            context.showDialog(dialog);
        }
    }

    /**
     * Listens for the first report request, either the stored Z report or the last Z reports. On
     * success it asks whether to run a Z report; on error, failure or an unsupported operation it
     * shows a dialog and moves on to the service step.
     */
    private class LocalZReportResultListener implements ReportResultListener {

        private int strategy;

        public LocalZReportResultListener(int strategy) {
            this.strategy = strategy;
        }

        public void onResult(ReportResult result) {
            if (result.isError()) {
                DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Error, MessageFormat.format(B.get("Collection.report.result"), result.getMessage(), result.getResult()), 15, DC.cases(1), UserCase.Ok);
                dialog.addListener(new DialogListener() {

                    public void dialogClosed(UserCase userCase) {
                        toGoToServiceStep(strategy); //пытаемся идти дальше
                    }
                });
                context.showDialog(dialog);
            } else { //нет ошибки
                // The result message and value are shown in a question. Ok requests FormReportZ
                // with the closing listener; any other answer skips it and goes to the service
                // step.
                DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Question, MessageFormat.format(B.get("Collection.z.question"), result.getMessage(), result.getResult()), 23, DC.cases(2), UserCase.Ok);
                dialog.addListener(new DialogListener() {

                    public void dialogClosed(UserCase userCase) {
                        if (userCase == UserCase.Ok) {
                            context.getPrinterQueue().report(new ReportRequest(KkmOperation.FormReportZ, new LocalZReportCloseResultListener(strategy)));
                        } else {
                            toGoToServiceStep(strategy); //пытаемся идти дальше
                        }
                    }
                });
                context.showDialog(dialog);
            }
        }

        /**
         * The exception is formatted into the message text; the service step still follows once
         * the dialog closes.
         */
        public void onFailure(Exception ex) {
            DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Error, MessageFormat.format(B.get("Collection.report.failure"), ex), 15, DC.cases(1), UserCase.Ok);
                dialog.addListener(new DialogListener() {

                    public void dialogClosed(UserCase userCase) {
                        toGoToServiceStep(strategy); //пытаемся идти дальше
                    }
                });
            context.showDialog(dialog);
        }

        /**
         * The printer cannot perform the operation; after the dialog the sequence carries on to
         * the service step.
         */
        public void onUnsupport() {
            DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Error, B.get("Collection.report.unsupport"), 15, DC.cases(1), UserCase.Ok);
                dialog.addListener(new DialogListener() {

                    public void dialogClosed(UserCase userCase) {
                        toGoToServiceStep(strategy); //пытаемся идти дальше
                    }
                });
            context.showDialog(dialog);
        }

    }

}

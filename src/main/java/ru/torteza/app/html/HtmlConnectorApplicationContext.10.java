package ru.torteza.app.html;

import i18n.B;
import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import org.apache.log4j.Appender;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.torteza.app.CommissionCalculator;
import ru.torteza.app.context.ApplicationContext;
import ru.torteza.app.context.PaymentHelper;
import ru.torteza.app.html.connector.InterfaceNotifier;
import ru.torteza.app.html.connector.model.Connector;
import ru.torteza.app.html.connector.utils.UssdChecker4Connector;
import ru.torteza.app.html.connector.websocket.WebSocketConnectListener;
import ru.torteza.app.session.Session;
import ru.torteza.app.state.StateFacade;
import ru.torteza.app.state.TerminalState;
import ru.torteza.cash.CashFactory;
import ru.torteza.cash.Keeper;
import ru.torteza.cash.Sum;
import ru.torteza.cash.manager.observer.KeeperObserver;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.hardware.device.cashin.CashBox;
import ru.torteza.hardware.device.cashin.validator.status.ValidatorStatusListener;
import ru.torteza.hardware.device.print.PrinterType;
import ru.torteza.hardware.device.print.queue.PrinterQueue;
import ru.torteza.hardware.device.print.status.PrinterStatusObserver;
import ru.torteza.hardware.device.scanner.BarcodeScannerListener;
import ru.torteza.module.input.admin.AdminListener;
import ru.torteza.module.input.admin.CashBoxModel;
import ru.torteza.module.input.admin.LogListener4Connector;
import ru.torteza.module.input.admin.log.ViewAppender;
import ru.torteza.operation.Operation;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.point.Dealer;
import ru.torteza.reference.point.Point;
import ru.torteza.reference.point.ServerUser;
import ru.torteza.reference.service.Service;
import ru.torteza.sequence.Sequence;
import ru.torteza.sequence.SequenceManager;
import ru.torteza.service.comission.Commission;
import ru.torteza.service.comission.CommissionType;
import ru.torteza.service.comission.SumResult;
import ru.torteza.system.util.UsersUtil;
import ru.torteza.system.util.network.NetObserver;
import ru.torteza.system.util.network.RemoteStatusObserver;

public class HtmlConnectorApplicationContext
        implements ApplicationContext, NetObserver, RemoteStatusObserver, PrinterStatusObserver, ValidatorStatusListener {

    private Logger log;
    private PrinterQueue printerQueue;
    private InterfaceNotifier notifier;

    private TerminalState currentState;
    private MenuItem menuItem;
    private Sum sumPurchase;
    private Sum smsCost;
    private ServerUser menuUser;
    private LogListener4Connector logListener;

    private UssdChecker4Connector ussdChecker;
    private int currentModule;

    private class LocalConnector implements Connector, WebSocketConnectListener {

        /**
         * Проверяет, остаются ли внесенные средства неиспользованными
         * с учетом минимальной суммы, комиссии и лимита.
         *
         * @param keeper
         * @return boolean
         */
        private boolean isUndrawnFunds(Keeper keeper) {

            Sum min;
            // A missing minimum sum is treated as zero, so the later comparisons and the limit
            // check against min.getBasicSum() never see null.
            if (menuItem.getService().getMinSum() == null) {
                min = new Sum(0);
            } else {
                min = menuItem.getService().getMinSum();
            }
            Sum max = menuItem.getService().getMaxSum();
            Sum minSumComm;
            minSumComm = CommissionCalculator.calculateCommission(keeper
                            .getSum(), keeper, menuItem.getCommission(),
                    menuItem.getService().getMinComm(), menuItem.getService()
                            .getCommission(), min, max, null, new Date(),
                    "CASH", menuItem.isIgnoreMinMaxCommission(), Session
                            .getInstance().getPack().getProviderFee(), smsCost);
            // Payment is below the service minimum once commission is added; for example min 100
            // and commission 5 against 103 inserted gives 105 > 103, so the money counts as
            // undrawn.
            if (min.add(minSumComm).compareTo(keeper.getSum()) > 0) {
                log.info("isUndrawnFunds:(min+minSumComm > sumIn) result = true");
                return true;
            }
            // The purchase check runs only when a fixed purchase sum is set; without one, passing
            // the minimum is enough to return false.
            if (sumPurchase != null) {
                Sum operationSumComm;
                // Commission is recomputed with sumPurchase in the minimum's place, so the check
                // is against the fixed amount plus its own commission, not the service minimum.
                operationSumComm = CommissionCalculator.calculateCommission(keeper
                                .getSum(), keeper, menuItem.getCommission(),
                        menuItem.getService().getMinComm(), menuItem.getService()
                                .getCommission(), sumPurchase, max, null, new Date(),
                        "CASH", menuItem.isIgnoreMinMaxCommission(), Session
                                .getInstance().getPack().getProviderFee(), smsCost);
                if (sumPurchase.add(operationSumComm).compareTo(keeper.getSum()) > 0) {
                    //если сумма которую ввел клиент не достаточно чтобы оплатить сумму из ограничения
                    if (menuItem.getService().getLimitForUndrawnFunds() <= min.getBasicSum()) {
                        log.info("isUndrawnFunds: (limit не задан && fixedSum > sumIn) result = true");
                        return true;
                    } else {
                        // A group of more than one payment, or a divide sum set and below the
                        // inserted amount, rules out partial payment, so the shortfall counts as
                        // undrawn regardless of the limit.
                        if ((Session.getInstance().getPack().getPayments() != null
                                && Session.getInstance().getPack().getPayments().size() > 1)
                                || (!menuItem.getService().getDivideSum().isEmpty() && menuItem.getService().getDivideSum().compareTo(keeper.getSum()) < 0)) {
                            log.info("isUndrawnFunds:(fixedSum > sumIn && isGroupPay) result = true");
                            return true;
                        } else if (keeper.getSum().getBasicSum() < menuItem.getService().getLimitForUndrawnFunds()) {
                            log.info("isUndrawnFunds: (fixedSum > sumIn && sumIn < limit) result = true");
                            return true;
                        } else {
                            log.info("isUndrawnFunds:(sumIn < fixedSum) result = false");
                            return false;
                        }
                    }
                }
            }
            log.info("isUndrawnFunds: result = false");
            return false;
        }

        /**
         * Mirrors isUndrawnFunds: true only when a limit above the minimum is set, the minimum
         * plus commission is covered, no grouping or division applies, a fixed purchase sum is set
         * and not yet covered, and the inserted amount has reached the limit.
         */
        private boolean canPayPart(Keeper keeper) {

            Sum min;
            if (menuItem.getService().getMinSum() == null) {
                min = new Sum(0);
            } else {
                min = menuItem.getService().getMinSum();
            }
            Sum max = menuItem.getService().getMaxSum();
            // Without a limit above the minimum, partial payment is never allowed and the method
            // falls through to false.
            if (menuItem.getService().getLimitForUndrawnFunds() > min.getBasicSum()) {
                Sum minSumComm;
                minSumComm = CommissionCalculator.calculateCommission(keeper
                                .getSum(), keeper, menuItem.getCommission(),
                        menuItem.getService().getMinComm(), menuItem.getService()
                                .getCommission(), min, max, null, new Date(),
                        "CASH", menuItem.isIgnoreMinMaxCommission(), Session
                                .getInstance().getPack().getProviderFee(), smsCost);
                if (min.add(minSumComm).compareTo(keeper.getSum()) > 0) {
                    log.info("canPayPart:(sumIn < min) result = false");
                    return false;
                }
                else {
                    //Ограничение на дробление платежа
                    if ((Session.getInstance().getPack().getPayments() != null &&
                            Session.getInstance().getPack().getPayments().size() > 1) ||
                            (!menuItem.getService().getDivideSum().isEmpty() && menuItem.getService().getDivideSum().compareTo(keeper.getSum()) < 0)) {
                        log.info("canPayPart:(fixedSum > sumIn && groupPayment) result = false");
                        return false;
                    } else if (sumPurchase != null) {
                        Sum operationSumComm;
                        operationSumComm = CommissionCalculator.calculateCommission(keeper
                                        .getSum(), keeper, menuItem.getCommission(),
                                menuItem.getService().getMinComm(), menuItem.getService()
                                        .getCommission(), sumPurchase, max, null, new Date(),
                                "CASH", menuItem.isIgnoreMinMaxCommission(), Session
                                        .getInstance().getPack().getProviderFee(), smsCost);
                        if (sumPurchase.add(operationSumComm).compareTo(keeper.getSum()) > 0) {
                            // Inclusive bound: an inserted amount exactly equal to the limit is
                            // already enough to pay part.
                            if (keeper.getSum().getBasicSum() >= menuItem.getService().getLimitForUndrawnFunds()) {
                                log.info("canPayPart:(fixedSum > sumIn && timeout && sumIn >= limit) result = true");
                                return true;
                            } else {
                                log.info("canPayPart:(fixedSum > sumIn) result = false");
                                return false;
                            }
                        }
                    }
                }
            }
            log.info("canPayPart: result = false");
            return false;
        }

        private class HtmlHelper {

            /**
             * Returns the next operation id folded into 0..15999, for example 32005 gives 5. If
             * the sequence lookup fails, the exception is swallowed and 0 is returned.
             */
            public int getIdOperation() {
                int id = 0;
                try {
                    Sequence seq = SequenceManager.getInstance().getSequence("operation-id");
                    id = seq.next();
                } catch (Exception ignored) {
                }
                // With a negative sequence value, Java's remainder stays negative, so the result
                // would fall below zero.
                return id % 16000;
            }

        }

        /**
         * Polls the terminal state every 10 seconds on its own single-thread scheduler, starting
         * at once; each instance of this class starts another scheduler that is never shut down.
         */
        public class ContextTerminalStateListener {

            public ContextTerminalStateListener() {
                ScheduledExecutorService service = Executors.newSingleThreadScheduledExecutor();
                service.scheduleAtFixedRate(new Runnable() {
                    @Override
                    public void run() {
                        // State changes are reported only while module 0 or 1 is current; in other
                        // modules the cached state is left untouched.
                        if (currentModule == 0 || currentModule == 1) {
                            // The first tick only captures the baseline state, so nothing is
                            // reported until a later tick sees a difference.
                            if (currentState == null) {
                                currentState = StateFacade.getState();
                            }
                            // currentState is not updated here, so once it differs, onState() is
                            // called every tick until something else changes currentState.
                            if (!currentState.equals(StateFacade.getState())) {
                                log.info("Состояние терминала изменилось : " + currentState);
                                LocalConnector.this.onState();
                            }
                        }
                    }

                }, 0, 10, TimeUnit.SECONDS);
            }

        }

        public class ContextKeeperListener implements KeeperObserver {

            @Override
            public void update(Keeper keeper, Sum summ) {
                // The session's current keeper is replaced on every update, before sums are
                // recalculated, so updateSums reads the new keeper.
                Session.getInstance().setCurrentKeeper(keeper);
                // An empty keeper is not logged, but the sums are still refreshed.
                if (!keeper.getSum().isEmpty()) {
                    log.info("*  Новое состояние кошелька: " + keeper);
                }
                LocalConnector.this.updateSums();
            }

            @Override
            public void notifyNoMoreNeed() {
            }
        }
    }

    private class LocalBarcodeScannerListener implements BarcodeScannerListener {

        @Override
        public void onData(String data) {
            log.info("Отправляю данные от сканера штрихкода: " + data);
            notifier.onBarcodeScanner(data);
        }

        @Override
        public void scanningProcess(boolean runProcess) {
        }
    }

    private class ServiceMenuConnector implements AdminListener {

        private boolean busy = false;
        private NetworkConnectorUpdater ncu = new NetworkConnectorUpdater();

        public ServiceMenuConnector() {
            // Log lines reach the service menu only if the "netview" appender on the "net" logger
            // is a ViewAppender; otherwise logListener stays empty and onLogs returns no lines.
            Appender appender = Logger.getLogger("net").getAppender("netview");
            // This constructor also replaces the outer class's logListener, so a second
            // ServiceMenuConnector would detach onLogs from the first listener.
            logListener = new LogListener4Connector(500, 200);
            if (appender instanceof ViewAppender) {
                ViewAppender app = (ViewAppender) appender;
                app.addListener(logListener);
            }
        }



        @Override
        public void validUser(String log, String pass) throws Exception {
            // 1. Проверяем пользователя
            menuUser = UsersUtil.authenticationByMD5(log, pass);
            // A user with no access rights is rejected just like a failed login, and menuUser then
            // keeps the rejected value.
            if (menuUser == null || menuUser.getAccessList() == null || menuUser.getAccessList().isEmpty()) {
                throw new Exception("Authorisation Error");
            }
            // 2. Логируем вход
            HtmlConnectorApplicationContext.this.log.info("Аутентификация пройдена успешно");
            HtmlConnectorApplicationContext.this.log.info("Права пользователя: " + menuUser.getAccessList());
        }

        @Override
        public void visibleKKMPanel(String log, String pass) {
            try {
                ServerUser user = null;
                user = UsersUtil.authenticationByMD5(log,pass);
                // The KKM tab is shown only if the user may see it and the printer is a fiscal Kkm
                // or KkmOnline type; any failure is logged and no notification is sent.
                boolean visible = UsersUtil.canShowTab(user, "kkm") &&
                        (getPrinterQueue().getPrinterType() == PrinterType.Kkm ||
                                getPrinterQueue().getPrinterType() == PrinterType.KkmOnline);
                HtmlConnectorApplicationContext.this.log.info("Видимость вкладки KKM = " + visible);
                notifier.onServiceMenu("visiblekkm", new JSONObject().put("visible",visible));
            } catch (Exception ex) {
                HtmlConnectorApplicationContext.this.log.error(ex);
            }
        }

        @Override
        public void onTestPay() {
            try {
                // The test receipt is printed only on a fiscal printer; for other types the
                // localized error is reported through notifier.onError with code 0x7777.
                if(printerQueue == null || (printerQueue.getPrinterType() != PrinterType.Kkm &&
                 printerQueue.getPrinterType() != PrinterType.KkmOnline))
                throw new Exception(B.get("listener.printer.kkm.error"));
                // Builds a fixed sample operation with a 0.01 amount, a zero commission result,
                // check number 9999 and id 123456, so nothing from the session or the real
                // sequence is used.
                Operation operation = new Operation();
                operation.setFeHash(PaymentHelper.getFeHash());
                operation.setCheckNumber(9999);
                operation.setCommission(new Commission(0, "5%", CommissionType.Direct, 5.0, new Sum(0)));
                operation.setIdOperation(123456);
                //Добавляем кошелек
                Keeper keeper = new Keeper();
                // One unit of 0.01 matches the 0.01 totals in the SumResult below, so the receipt
                // adds up.
                keeper.addCash(new CashUnit(0, new Sum(0.01),3));
                operation.setKeeper(keeper);
                //Создаем сервис
                Service service = new Service();
                service.setId(0);
                service.setName(B.get("listener.printer.doc.service"));
                service.setPrintName(B.get("listener.printer.doc.service"));
                service.setPrintText(B.get("listener.printer.doc.text"));
                service.setProvider(new Dealer(B.get("listener.printer.doc.agent"), B.get("listener.printer.doc.agent.inn"),
                        B.get("listener.printer.doc.agent.address"), B.get("listener.printer.doc.agent.support"), B.get("listener.printer.doc.agent.support-work-time")));
                operation.setService(service);
                //Добавляем сумму результат
                operation.setSumResult(new SumResult(new Sum(0.01), new Sum(0.0), new Sum(0.01), new Sum(0.0), new Sum(0.0), new Sum(0), null, null));
                //Добавляем номер
                operation.getForm().put("id1", B.get("listener.printer.doc.number"));
                operation.getTitles().put("id1", B.get("listener.printer.doc.number.title"));
                operation.getViews().put("id1", B.get("listener.printer.doc.number.view"));
                //Добавляем дилера
                operation.setDealer(new Dealer(B.get("listener.printer.doc.agent"), B.get("listener.printer.doc.agent.inn"),
                        B.get("listener.printer.doc.agent.address"), B.get("listener.printer.doc.agent.support"), B.get("listener.printer.doc.agent.support-work-time")));
                //Добавляем точку
                operation.setPoint(new Point(1, B.get("listener.printer.doc.point"), B.get("listener.printer.doc.point.address")));
                printerQueue.print(operation);
            } catch (Exception e) {
                log.error(e.getMessage(), e);
                notifier.onError(0x7777, e.getMessage());
            }
        }

        @Override
        public void onLogs() {
            try {
                JSONObject o = new JSONObject();
                // The JSON array is built from the listener's current snapshot; a JSON error is
                // reported through notifier.onError with code 0x7777.
                JSONArray logs = new JSONArray(logListener.getLogs());
                o.put("logs", logs);
                notifier.onServiceMenu("logs", o);
            } catch (JSONException ex) {
                log.error("Ошибка при запросе логов", ex);
                notifier.onError(0x7777, "Error requesting logs: " + ex.getMessage());
            }
        }

        @Override
        public void onModemInfo() {
            try {
                // Without a configured USSD checker, the request fails at once with an error
                // notification instead of calling the modem.
                if (ussdChecker == null) throw new Exception("The modem configuration is not set");
                JSONObject o = ussdChecker.call();
                notifier.onServiceMenu("modeminfo", o);
            } catch (Exception ex) {
                log.error("Ошибка при запросе информации о модеме", ex);
                notifier.onError(0x7777, "An error occurred while requesting information about the modem: " + ex.getMessage());
            }
        }

        @Override
        public void getCash(CashBox box, CashBox coinBox) {
            try {
                // Both tables share the same four localized column headers; every row is sent as
                // col1..col4 in that column order.
                CashBoxModel cbm1 = new CashBoxModel(CashFactory.getDefaultInstance().getCashUnits(), box.
                        getKeeper(), new String[]{B.get("AdminPanel.cashPanel.table.nominal"),
                            B.get("AdminPanel.cashPanel.table.count"), B.get("AdminPanel.cashPanel.table.sum"),
                            B.get("AdminPanel.cashPanel.table.total")});

                CashBoxModel cbm2 = new CashBoxModel(CashFactory.getDefaultInstance().getCoinUnits(), coinBox.
                        getKeeper(), new String[]{B.get("AdminPanel.cashPanel.table.nominal"),
                            B.get("AdminPanel.cashPanel.table.count"), B.get("AdminPanel.cashPanel.table.sum"),
                            B.get("AdminPanel.cashPanel.table.total")});
                // The counter is shared by both loops and reset by each loop header.
                int i;
                JSONObject result = new JSONObject();
                JSONArray casharr = new JSONArray(), coinarr = new JSONArray();
                for (i = 0; i < cbm1.getRowCount(); i++) {
                    JSONObject row = new JSONObject();
                    row.put("col1", cbm1.getValueAt(i, 0));
                    row.put("col2", cbm1.getValueAt(i, 1));
                    row.put("col3", cbm1.getValueAt(i, 2));
                    row.put("col4", cbm1.getValueAt(i, 3));
                    casharr.put(row);
                }
                for (i = 0; i < cbm2.getRowCount(); i++) {
                    JSONObject row = new JSONObject();
                    row.put("col1", cbm2.getValueAt(i, 0));
                    row.put("col2", cbm2.getValueAt(i, 1));
                    row.put("col3", cbm2.getValueAt(i, 2));
                    row.put("col4", cbm2.getValueAt(i, 3));
                    coinarr.put(row);
                }
                result.put("cash", casharr);
                result.put("coin", coinarr);
                notifier.onServiceMenu("getcash", result);
            } catch (Exception ex) {
                log.error("Ошибка при получении информации о наличности", ex);
                // Any failure, including a null box or coinBox, sends only a fixed message and no
                // partial result.
                notifier.onError(0x7777, "An error occurred while obtaining information about cash");
            }
        }

    }
}

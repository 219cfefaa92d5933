package ru.torteza.app.html;

import i18n.B;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.Set;
import org.apache.log4j.Logger;
import ru.torteza.app.context.ApplicationContext;
import ru.torteza.app.html.connector.InterfaceNotifier;
import ru.torteza.app.html.connector.model.Connector;
import ru.torteza.app.html.connector.model.ConnectorState;
import ru.torteza.app.html.connector.utils.ConnectorStateController;
import ru.torteza.app.html.connector.websocket.WebSocketConnectListener;
import ru.torteza.app.session.Session;
import ru.torteza.application.collection.MoneyCollectionHandler;
import ru.torteza.cash.Keeper;
import ru.torteza.cash.Sum;
import ru.torteza.cash.acceptor.cbc.HtmlCbcModule;
import ru.torteza.cash.manager.CashManager;
import ru.torteza.cash.manager.observer.KeeperObserver;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.hardware.device.cashin.validator.status.ValidatorStatusListener;
import ru.torteza.hardware.device.print.kkm.KkmOperation;
import ru.torteza.hardware.device.print.kkm.ReportResult;
import ru.torteza.hardware.device.print.queue.ReportRequest;
import ru.torteza.hardware.device.print.queue.ReportResultListener;
import ru.torteza.hardware.device.print.status.PrinterStatusObserver;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.point.ServerUser;
import ru.torteza.srv.api.cbc.ActivationResult;
import ru.torteza.srv.api.event.Event;
import ru.torteza.srv.api.event.EventType;
import ru.torteza.srv.connector.ClientInterface;
import ru.torteza.system.util.CheckCollectorPwdHelper;
import ru.torteza.system.util.network.NetObserver;
import ru.torteza.system.util.network.RemoteStatusObserver;

public class HtmlConnectorApplicationContext implements ApplicationContext, NetObserver, RemoteStatusObserver, PrinterStatusObserver, ValidatorStatusListener {
    private Logger log;
    private ClientInterface clientInterface;
    private InterfaceNotifier notifier;
    private MenuItem menuItem;
    private Sum sumPurchase;
    private Keeper currentKeeper;
    private Set<CashUnit> cashUnits, coinUnits;
    private CashManager cashManager;
    private HtmlCbcModule cbcModule;
    private MoneyCollectionHandler cashCollectionHandler, coinCollectionHandler;
    private boolean enableCashManager;
    private ServerUser collectorUser;

    private class LocalConnector implements Connector, WebSocketConnectListener {

        ConnectorStateController csController;

        LocalConnector() {
            csController = new ConnectorStateController(notifier, connector, clientInterface, log);
        }


        /**
         * Метод отмены оплаты. В действительности он реализует запрос команды закрытия формы
         *
         * @param Status Код отмены платежа
         * @return Код результата отмены
         */
        @Override
        public int onCancel(int Status) {
            try {
                csController.getPrevios();
                csController.go2NewState(ConnectorState.cancel);

                log.info("*  Отмена платежа с кодом: " + Status);
                log.info("*  Текущее состояние кошелька: " + currentKeeper);

                if (enableCashManager) {
                    currentKeeper = cashManager.current();
                    Session.getInstance().setCurrentKeeper(currentKeeper);
                }

                if (Status == 0) { // Диалог с клиентом так и не появился.
                    log.info("*  Диалога с пользователем еще не было");
                    if (currentKeeper == null || currentKeeper.getSum().isEmpty()) { // Деньги не вносились
                        log.info("*  Проверяем налицие внесенных средств");

                        Keeper nk = currentKeeper;
                        if (enableCashManager) {
                            nk = cashManager.disable();
                            enableCashManager = false;
                        }

                        if (nk == null || nk.getSum().isEmpty()) {
                            log.info("*  Кошелек пуст. Завершаем сессию");
                            csController.rollback(ConnectorState.load);
                            log.info("<======================================================");
                            menuItemRevert();
                            notifier.onCancel(Status, 0);
                            return 0;
                        } else { // Были внесены деньги
                            log.info("*  Кошелек непуст. Возобновляем сессию");
                            currentKeeper = nk;
                            Session.getInstance().setCurrentKeeper(currentKeeper);
                            cashManager.enable(currentKeeper, menuItem.getService().getMaxSum(),
                                cashUnits, coinUnits, new ContextKeeperListener(), 65535, false);

                            enableCashManager = true;

                            // Необходимо проверить минимум
                            if ((menuItem.getService().getMinSum() != null && !menuItem.getService().getMinSum().isEmpty()) &&
                                !canPay(currentKeeper, menuItem.getService(), menuItem.getCommission(), menuItem.getService().getMinSum(),
                                    sumPurchase, menuItem.isIgnoreMinMaxCommission())) {
                                log.info("*  Вложенная сумма меньше минимально допустимой. " +
                                    "Возвращаю CANCEL_SUM_NOT_ENOUGH");
                                csController.rollback(ConnectorState.payment);
                                notifier.onCancel(Status, 2);
                                return 2;
                            } else {
                                log.info("*  Вложенная сумма достаточна для оплаты сервиса. " +
                                    "Возвращаю CANCEL_SUM_ENOUGH");
                                csController.rollback(ConnectorState.payment);
                                notifier.onCancel(Status, 3);
                                return 3;
                            }
                        }
                    } else { // Деньги все таки вносились
                        // Необходимо проверить минимум
                        if ((menuItem.getService().getMinSum() != null && !menuItem.getService().getMinSum().isEmpty()) &&
                            !canPay(currentKeeper, menuItem.getService(), menuItem.getCommission(), menuItem.getService().getMinSum(),
                                sumPurchase, menuItem.isIgnoreMinMaxCommission())) {
                            log.info("*  Вложенная сумма меньше минимально допустимой. " +
                                "Возвращаю CANCEL_SUM_NOT_ENOUGH");
                            csController.rollback(ConnectorState.payment);
                            notifier.onCancel(Status, 2);
                            return 2;
                        } else {
                            log.info("*  Вложенная сумма достаточна для оплаты сервиса. " +
                                "Возвращаю CANCEL_SUM_ENOUGH");
                            csController.rollback(ConnectorState.payment);
                            notifier.onCancel(Status, 3);
                            return 3;
                        }
                    }
                } else { // Диалог с пользователем был. Он подтвердил отмену платежа.
                    log.info("*  Диалог с пользователем был. Он подтвердил отмену платежа");

                    int result;
                    Keeper nk = null;
                    if (enableCashManager) {
                        nk = cashManager.disable();
                        currentKeeper = nk;
                        Session.getInstance().setCurrentKeeper(currentKeeper);
                        enableCashManager = false;
                    }

                    if (currentKeeper == null)
                        currentKeeper = new Keeper();
                    if (currentKeeper.getSum().isEmpty()) {
                        log.info("*  Состояние кошелька: " + currentKeeper.getCashSum().getSum());
                        log.info("*  Кошелек пуст. Карта сдачи не будет выдана. Завершаем сессию");
                        result = 0;
                        notifier.onCancel(Status, result);
                        csController.go2NewState(ConnectorState.load);
                        log.info("<======================================================");
                        menuItemRevert();
                        return result;
                    }

                    result = processPayment(true, false);

                    notifier.onCancel(Status, result);
                    csController.go2NewState(ConnectorState.load);
                    return result;
                }
            } catch (ConnectorStateController.WrongMethodInvocation ex) {
                log.error("Не удалось изменить состояние коннектора." + ex.getMessage());
                clientInterface.sendEvent(new Event(EventType.SoftwareFault, ex.getMessage()));
                notifier.onError(0x1111, ex.getMessage());
                return 0x1111;
            }
        }

        /**
         * Процедура активации карты сдачи
         *
         * @param pincode PIN-код
         */
        @Override
        public void onCbcActivate(String pincode) {
            try {
                csController.getPrevios();
                csController.go2NewState(ConnectorState.cbcactivate);
            } catch (ConnectorStateController.WrongMethodInvocation ex) {
                log.error("Не удалось изменить состояние коннектора." + ex.getMessage());
                clientInterface.sendEvent(new Event(EventType.SoftwareFault, ex.getMessage()));
                notifier.onError(0x1111, ex.getMessage());
                return;
            }
            log.info("*  Выполняю активацию карты сдач    и");
            ActivationResult ar = cbcModule.activate(pincode, new Sum(0));
            log.info("*  Результат: " + ar);
            notifier.onlyResultCode(ar.getError().getCode(), "cbcActivate");
        }

        /**
         * Отчет о количестве выданных банкнот и монет. Диалог
         *
         * @param Password 0 - 'Укажите пароль и нажмите', 1 - 'Вы ввели правильный пароль'
         * @param Cash     Количество выданных банкнот
         * @param Coin     Количество выданных монет
         * @param Report   0 - 'Вид отчета:', 1 - 'Отсутствует'
         * @param Menu     0 - 'Нажмите и распечатайте'
         */
        @Override
        public void onStackOut(int Password, int Cash, int Coin, int Report, int Menu) {
            log.info("Была выдернута кассета. Отправляю уведомление: Password = "+Password+", Cash = "
                +Cash+", Coin = "+Coin+", Report = "+Report+", Menu = "+Menu);
            collectorUser = null;
            notifier.onStackOut(Password, Cash, Coin, Report, Menu);
        }

        /**
         * Проверка пароля инкассатора
         *
         * @param password Пароль, введенный пользователем
         */
        @Override
        public void onCollectorPassword(String password) {
            collectorUser = CheckCollectorPwdHelper.getServerUser(password);
            if (collectorUser == null && !CheckCollectorPwdHelper.checkPwdPoint(
                password))
            {
                log.info("Пароль инкассатора неверный");
                notifier.onError(0xAAAA, B.get("Collection.password.fail", Locale.ENGLISH));
            } else {
                log.info("Пароль инкассатора верный");
                notifier.onlyResultCode(0, "collectorpassword");
            }
        }

        /**
         * Процедура инкассации или отчета. Диалог
         *
         * @param Step - 0 - Стекер банкнот
         *             - 1 - Стекер монет
         *             - 2 - Печать отчета
         *             - 3 - Закрытие сессии (Z-отчет)
         */
        @Override
        public void onStackOutCompletion(int Step) {
            ReportResultListener RRL = new ReportResultListener() {
                @Override
                public void onResult(ReportResult result) {
                    if (!result.isError())
                        notifier.onlyResultCode(0, "stackoutcompletion");
                    else
                        notifier.onError(0x8888,
                            MessageFormat.format(B.get("Collection.report.result", Locale.ENGLISH), result.getMessage(), result.getResult()));
                }

                @Override
                public void onFailure(Exception ex) {
                    notifier.onError(0x8888, MessageFormat.format(B.get("Collection.report.failure", Locale.ENGLISH), ex));
                }

                @Override
                public void onUnsupport() {
                    notifier.onError(0x8888, B.get("Collection.report.unsupport", Locale.ENGLISH));
                }
            };
            if (Step == 0) {
                log.info("Шаг инкассации купюроприемника");
                cashCollectionHandler.onMoneyCollection();
                notifier.onlyResultCode(0, "stackoutcompletion");
            } else if (Step == 1) {
                log.info("Шаг инкассации монетоприемника");
                coinCollectionHandler.onMoneyCollection();
                notifier.onlyResultCode(0, "stackoutcompletion");
            } else if (Step == 2) {
                log.info("Шаг печати отчета");
                getPrinterQueue().report(new ReportRequest(KkmOperation.FormReportZMem, RRL));
            } else if (Step == 3) {
                log.info("Шаг закрытия сессии");
                getPrinterQueue().report(new ReportRequest(KkmOperation.FormReportZ, RRL));
            }
        }

        public class ContextKeeperListener implements KeeperObserver {

            @Override
            public void update(Keeper newVertion, Sum actualChange) {
                Session.getInstance().setCurrentKeeper(newVertion);
                if (!newVertion.getSum().isEmpty())
                    log.info("*  Новое состояние кошелька: " + newVertion);
                updateSums();
            }

            @Override
            public void notifyNoMoreNeed() {
            }

        }
    }

}

package ru.torteza.app.html;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import org.apache.log4j.Logger;

import ru.torteza.app.CommissionCalculator;
import ru.torteza.app.context.ApplicationContext;
import ru.torteza.app.context.PaymentHelper;
import ru.torteza.app.html.connector.InterfaceNotifier;
import ru.torteza.app.html.connector.card.ConnectorListener;
import ru.torteza.app.html.connector.model.Connector;
import ru.torteza.app.html.connector.model.ConnectorState;
import ru.torteza.app.html.connector.model.PaymentData;
import ru.torteza.app.html.connector.model.Payments;
import ru.torteza.app.html.connector.utils.ConnectorStateController;
import ru.torteza.app.html.connector.websocket.WebSocketConnectListener;
import ru.torteza.app.session.Pack;
import ru.torteza.app.session.Payment;
import ru.torteza.app.session.Session;
import ru.torteza.cash.Keeper;
import ru.torteza.cash.Sum;
import ru.torteza.cash.manager.CashManager;
import ru.torteza.cash.manager.observer.KeeperObserver;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.gui.utils.menu.MenuByServiceIdVisitor;
import ru.torteza.gui.utils.menu.MenuUtils;
import ru.torteza.hardware.device.cashin.validator.status.ValidatorStatusListener;
import ru.torteza.hardware.device.print.status.PrinterStatusObserver;
import ru.torteza.input.model.StoreHelper;
import ru.torteza.provider.ProviderHelper;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.service.Service;
import ru.torteza.service.comission.Commission;
import ru.torteza.srv.api.event.Event;
import ru.torteza.srv.api.event.EventType;
import ru.torteza.srv.connector.ClientInterface;
import ru.torteza.system.util.network.NetObserver;
import ru.torteza.system.util.network.RemoteStatusObserver;

public class HtmlConnectorApplicationContext
        implements
        ApplicationContext,
        NetObserver,
        RemoteStatusObserver,
        PrinterStatusObserver,
        ValidatorStatusListener {

    private Logger log;

    private ClientInterface clientInterface;

    private InterfaceNotifier notifier;

    // параметры платежа
    private Payments payments;

    // выбранный пункт электронного меню
    private MenuItem menuItem;

    // устанавливаемая сумма покупки
    private Sum sumPurchase;

    // текущее состояние купюроприемника
    private Keeper currentKeeper;

    // список аппаратных ячеек приема купюр
    private Set<CashUnit> cashUnits;

    // список аппаратных ячеек приема монет
    private Set<CashUnit> coinUnits;

    private CashManager cashManager;

    private Sum sumRequired;

    private boolean enableCashManager;
    
    //признак того что была использована персональная комиссия
    private boolean setPersonalComm;

    /**
     * Connector used by the HTML interface. It drives the payment flow through the
     * ConnectorStateController and writes its results back into the outer context's fields.
     */
    private class LocalConnector implements Connector, WebSocketConnectListener {

        private class LocalConnectorListener implements ConnectorListener {

            @Override
            public int onCancel(int nextState) {
                return LocalConnector.this.onCancel(nextState);
            }

            @Override
            public void menuItemRevert() {
                LocalConnector.this.menuItemRevert();
            }
        }
        
        ConnectorStateController csController =
                new ConnectorStateController(notifier, connector, clientInterface, log);

        @Override
        public void onPayment(Payments payments) {
            // Контролируем переход в состояние "payment"
            try {
                // The payment state must be entered before anything else. If the transition is
                // refused, the error is reported to the server and the interface, and no payment
                // fields are touched.
                csController.getPrevios();
                csController.go2NewState(ConnectorState.payment);
            } catch (ConnectorStateController.WrongMethodInvocation e) {
                String errMess = "Не удалось изменить состояние коннектора."+e.getMessage();
                log.error(errMess);
                clientInterface.sendEvent(new Event(EventType.SoftwareFault, e.getMessage()));
                notifier.onError(0x1111, e.getMessage());
                return;
            }


            log.info("*  Начало платежа: "+payments);

            // The payments are stored before the service check so that the later steps
            // (commission, pack, required sum) all read the same data.
            HtmlConnectorApplicationContext.this.payments = payments;

            // проверяем номер услуги, если изменился, то изведем соответствующие нотификации.
            if (payments.getIdService() != menuItem.getService().getId()) {

                // The entered service id differs from the selected menu item. The item for that id
                // is looked up across the whole menu.
                log.info("*  Введенный номер принадлежит дочернему сервису выбранного пункта меню. Подменяю сервис. Новый сервис: "+payments.getIdService());
                MenuByServiceIdVisitor mv = new MenuByServiceIdVisitor(payments.getIdService());
                MenuUtils.processMenu(mv);

                // If no menu item holds this service, result code 1 is returned and the state goes
                // back to begin. menuItem keeps the old selection.
                if (mv.getMenuItem() == null) {
                    clientInterface.sendEvent(
                            new Event(
                            EventType.SoftwareFault,
                            "html,begin,id-servide=" + payments.getIdService() + " - not found"));
                    log.info("*  Возвращаю ошибку: "+1);
                    notifier.onlyResultCode(1, "payment");
                    csController.rollback(ConnectorState.begin);
                    return;
                }

                // The service is swapped only when the found item lists the id among its child
                // services. Otherwise menuItem stays as it was.
                if ( 
                        mv.getMenuItem().getService().getChildServices() != null
                        && 
                        mv.getMenuItem().getService().getChildServices().contains(payments.getIdService()) 
                        ) {

                    // Copies are edited so that the menu item and service held by the menu are not
                    // changed by this payment.
                    Service currentService = new Service(mv.getMenuItem().getService());
                    MenuItem newMenuItem = new MenuItem(mv.getMenuItem());
                    currentService.setId(payments.getIdService());
                    newMenuItem.setService(currentService);
                    menuItem = newMenuItem;
                    log.info("*  Подмена успешна. Новый сервис: " + menuItem.getService().getId());
                }
            }
            //установка персональной комиссии.
            setPersonalComm = false;
            // The item is backed up before a personal commission may be put on it, so that a
            // revert can restore the plain commission.
            menuItemBackUp();
            if ("single".equals(payments.getDistributionType())) {
                // A personal commission is looked up only for the "single" distribution type. It
                // is keyed on the data of the first payment only.
                Commission personal = ProviderHelper.getPersonalCommission(
                    StoreHelper.convertObj(HtmlConnectorApplicationContext.this.payments.getPayments().get(0).getData()),
                    menuItem.getService().getId(),
                    menuItem.getService().getServiceTypeId());
                if (personal != null) {
                    log.info("*  Устанавливаю персональную комиссию: "+personal);
                    setPersonalComm = true;
                    // The same commission is put on both the menu item and its service, because
                    // the calculations below read both.
                    menuItem.setCommission(personal);
                    menuItem.getService().setCommission(personal);
                }
            }
            log.info("Комиссия по данному пункту меню: "+menuItem.getCommission());
            log.info("Комиссия по данному сервису: "+menuItem.getService().getCommission());

            processSumPurchase(payments.getSum());

            log.info("*  Флаги схемы оплаты для сервиса =  " + menuItem.getService().getPaymentSchemaFlags());

            // Card payment is possible only while no money has been put into the keeper yet.
            boolean canCard = true;
            if (
                    currentKeeper != null
                    && !currentKeeper.getSum().isEmpty()
                    ) {
                canCard = false;
            }
            log.info("*  Возможность оплаты картой: "+canCard);

            log.info("*  Перехожу к экрану оплаты");
            onContinuePayment();
        }

        /**
         * Stores the purchase sum, raising it to the service minimum when it is below it. For
         * example, a purchase of 50 with a minimum of 100 becomes 100. A null or empty purchase is
         * kept as it is.
         */
        private void processSumPurchase(Sum sumPurch) {
            // устанавливаем локальное значение мин. суммы (если нужно)
            Sum minSum = menuItem.getService().getMinSum();
            sumPurchase = sumPurch;
            log.info("*  SumPurchase ="+(sumPurchase==null?"<не задана>":sumPurchase.toString())+", minimal="+((minSum==null||minSum.isEmpty())?"<не задана>":minSum.toString()));
            if (minSum != null
                    && sumPurchase != null
                    && !sumPurchase.isEmpty()
                    && sumPurchase.compareTo(minSum) < 0) {
                log.info("*  Исправляю минимальную сумму платежа");
                sumPurchase = minSum;
                log.info("*  SumPurchase ="+sumPurchase.toString()+", minimal="+(minSum.isEmpty()?"<не задана>":minSum.toString()));
            }
        }

        /**
         * Picks the first matching rule. First: divided commission over the pack sums, when there
         * is no purchase sum or the source is BANKCARD. Second: divided commission over the
         * minimum and the divide sum, when there is no purchase sum. Third: commission on the
         * purchase sum. If none of these gives a result, the commission on the minimum sum is
         * used. The result may be null, and it is also kept in sumRequired.
         */
        private Sum processSumRequire(String paymentSource) {
            // расчитываем минимально необходимую сумму с учетом комиссии
            Sum minSum = menuItem.getService().getMinSum();
            sumRequired = null;
            List<Sum> packSums = getPackSums(payments.getPayments());
            if (    menuItem.getService().isGroupPaymentDividedCommission()
                    &&
                    packSums != null
                    &&
                    (
                        sumPurchase == null
                        ||
                        sumPurchase.isEmpty()
                        ||
                        "BANKCARD".equals( paymentSource )
                    )
                )
            {
            	sumRequired =
                        CommissionCalculator.calculate(
                            packSums,
                            menuItem.getCommission(),
                            menuItem.getService().getCommission(),
                            new Date(),
                            paymentSource,
                            menuItem.isIgnoreMinMaxCommission(),
                            null ) ;
            } else if (    menuItem.getService().isGroupPaymentDividedCommission()
                    &&
                    menuItem.getService().getDivideSum() != null
                    &&
                    !menuItem.getService().getDivideSum().isEmpty()
                    &&
                    (
                        sumPurchase == null
                        ||
                        sumPurchase.isEmpty()
                    )
                ) {
                sumRequired =
                        CommissionCalculator.calculate(
                            minSum,
                            menuItem.getService().getDivideSum(),
                            menuItem.getCommission(),
                            menuItem.getService().getCommission(),
                            new Date(),
                            paymentSource,
                            menuItem.isIgnoreMinMaxCommission(),
                            null ) ;
            } else if (
                    sumPurchase != null
                    &&
                    !sumPurchase.isEmpty()
                ) {
                sumRequired =
                        CommissionCalculator.calculate(
                            sumPurchase,
                            menuItem.getCommission(),
                            menuItem.getService().getCommission(),
                            new Date(),
                            paymentSource,
                            menuItem.isIgnoreMinMaxCommission(),
                            null ) ;
            }
            // Fallback applies only when no branch above produced a sum and a non-empty minimum
            // exists.
            if (sumRequired == null && minSum!=null&&!minSum.isEmpty())
            {
                sumRequired =
                        CommissionCalculator.calculate(
                            minSum,
                            menuItem.getCommission(),
                            menuItem.getService().getCommission(),
                            new Date(),
                            paymentSource,
                            menuItem.isIgnoreMinMaxCommission(),
                            null ) ;
            }
            if (sumRequired != null) {
                log.info("*  Сумма необходимая к внесению: "+sumRequired);
            }
            return sumRequired;
        }
        
        @Override
        public void onContinuePayment() {

            // Continuing is allowed only right after a successful move into the payment state.
            // From any other state, error 4 is returned.
            if (!ConnectorState.payment.equals(csController.getPrevios())) {
                notifier.onError(4,
                        "Выполнение метода ContinuePayment невозможно из текущего состояния");
                return;
            }

            // The required sum is always calculated here for the CASH source.
            processSumRequire("CASH");

            // One timestamp is shared by both unit queries so that they agree on the moment they
            // check.
            Date now = new Date();

            // список разрешенных ячейнок для купюр и монет
            cashUnits = PaymentHelper.getAllowedUnits(menuItem, 3, now);
            coinUnits = PaymentHelper.getAllowedUnits(menuItem, 4, now);

            notifier.onlyResultCode(0, "payment");
            // A null required sum is sent to the interface as "0".
            notifier.onSumRequired(sumRequired == null ? "0" : sumRequired.toString());
            // Начинаю прием купюр
            if (currentKeeper == null) {
                currentKeeper = new Keeper();
            }
            // The session gets the pack and the keeper before acceptance is enabled. This way the
            // first keeper update already finds them in place.
            Session.getInstance().setCorrectPack(createPaymentsPack());
            Session.getInstance().setCurrentKeeper(currentKeeper);

            log.info("Влключаем прием купюр. Текущее состояние кошелька: "+currentKeeper);
            cashManager.enable(
                    currentKeeper,
                    menuItem.getService().getMaxSum(),
                    cashUnits,
                    coinUnits,
                    new ContextKeeperListener(),
                    0xFFFF,
                    false);
            // Records that the cash manager was enabled by this connector.
            enableCashManager = true;
        }

        /**
         * Receives every change of the keeper from the cash manager. The session copy is refreshed
         * on each update, and the sums are recalculated afterwards.
         */
        public class ContextKeeperListener implements KeeperObserver {

            @Override
            public void update(Keeper keeper, Sum dispenseSum) {
                Session.getInstance().setCurrentKeeper(keeper);

                // Only a non-empty keeper is logged. Empty updates still refresh the session and
                // the sums.
                if (!keeper.getSum().isEmpty()) {
                    log.info("*  Новое состояние кошелька: "+keeper);
                }
                LocalConnector.this.updateSums();
            }

            @Override
            public void notifyNoMoreNeed() {
            }

        }

        @Override
        public void onCheckDispenser() {
            log.info("* Работа с диспенсером недоступна. отправляю false");
            // The dispenser is always reported as unavailable.
            notifier.onDispenserAvailable(false);
        }

        @Override
        public void onCardPayment(Sum sumPurch) {
        	log.info("*  Выбрана оплата картой");
        }

        private void beginBankOperation() {
        }

        /**
         * Builds the session pack from the current menu item, which may be the substituted one.
         * That item carries the service and commission, possibly the personal commission. One
         * Payment is created per PaymentData, in input order, with its data and sum.
         */
        private Pack createPaymentsPack() {
            Pack p = new Pack();
            p.setService(menuItem.getService());
            p.setCommission(menuItem.getCommission());
            List<Payment> ps = new LinkedList<>();
            for (PaymentData pd : payments.getPayments()) {
                Payment pmt = new Payment();
                pmt.setData(StoreHelper.convertObj(pd.getData()));
                pmt.setOperationSum(pd.getSum());
                ps.add(pmt);
            }
            p.setPayments(ps);
            return p;
        }

    }
}

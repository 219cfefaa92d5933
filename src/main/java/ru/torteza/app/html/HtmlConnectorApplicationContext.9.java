package ru.torteza.app.html;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import org.apache.log4j.Logger;

import ru.torteza.app.CommissionCalculator;
import ru.torteza.app.context.ApplicationContext;
import ru.torteza.app.html.connector.InterfaceNotifier;
import ru.torteza.app.html.connector.model.Connector;
import ru.torteza.app.html.connector.model.ConnectorState;
import ru.torteza.app.html.connector.model.Payments;
import ru.torteza.app.html.connector.model.ReferencesAdapter;
import ru.torteza.app.html.connector.utils.ConnectorStateController;
import ru.torteza.app.html.connector.websocket.WebSocketConnectListener;
import ru.torteza.app.session.Session;
import ru.torteza.cash.Keeper;
import ru.torteza.cash.Sum;
import ru.torteza.gui.utils.SmsSuccessVerifier;
import ru.torteza.hardware.device.cashin.validator.status.ValidatorStatusListener;
import ru.torteza.hardware.device.print.status.PrinterStatusObserver;
import ru.torteza.input.model.InputElement;
import ru.torteza.module.ModuleHelper;
import ru.torteza.module.input.mobile.FederalNumberValidator;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.point.Point;
import ru.torteza.reference.service.Service;
import ru.torteza.reference.service.ServiceType;
import ru.torteza.service.comission.Commission;
import ru.torteza.service.comission.SumResult;
import ru.torteza.srv.connector.ws.stub.MenuItemStub;
import ru.torteza.srv.connector.ws.stub.MenuStub;
import ru.torteza.srv.connector.ws.stub.PointOptionsStub;
import ru.torteza.srv.connector.ws.stub.ReferencesStub;
import ru.torteza.srv.connector.ws.stub.ServiceTypeStub;
import ru.torteza.system.util.network.NetObserver;
import ru.torteza.system.util.network.RemoteStatusObserver;

public class HtmlConnectorApplicationContext implements ApplicationContext,
    NetObserver, RemoteStatusObserver, PrinterStatusObserver,
    ValidatorStatusListener {

    private Logger log;
    private InterfaceNotifier notifier;

    private Payments payments;
    private MenuItem menuItem;

    private Sum sumPurchase;
    private Sum smsCost;

    private Keeper currentKeeper;


    private class LocalConnector implements Connector, WebSocketConnectListener {
        ConnectorStateController csController = new ConnectorStateController(notifier, connector, clientInterface, log);

        /**
         * Removes the service part of the commission from the total commission, so the result
         * reports commission without it. Does nothing when no service commission is set.
         */
        private void subSmsCommission(SumResult sumResult) {
            Sum commService = sumResult.getCommService();

            if (commService != null) {
                Sum commission = sumResult.getCommission();
                sumResult.setCommission(commission.sub(commService));
            }
        }

        @Override
        public void onCanDistribute(int sum) {
            Sum distribute = new Sum(sum);

            boolean canPay = canPay(currentKeeper, menuItem.getService(), menuItem.getCommission(), menuItem.getService().getMinSum(), distribute, menuItem.isIgnoreMinMaxCommission());
            SumResult sr = resultPay(currentKeeper, menuItem.getService(), menuItem.getCommission(), menuItem.getService().getMinSum(), distribute, menuItem.isIgnoreMinMaxCommission());

            if (sr != null){
                notifier.onCanDistribute(
                    canPay,
                    currentKeeper.getSum().getBasicSum(),
                    sr.getOut().getBasicSum(),
                    sr.getCommission().getBasicSum(),
                    sr.getChange().getBasicSum()
                );
            } else {
                log.error("SumResult is null.");
            }
        }

        @Override
        public void getMobileProvider(String number) {
            Integer serviceId = FederalNumberValidator.getInstance().getProvider(number);

            log.info("Номер сервиса по емкостям: " + serviceId);
            notifier.onMobileService(serviceId);
        }

        /**
         * Only true when the result has a non-empty output sum of at least min. A null keeper
         * always yields false, before resultPay is asked, because resultPay would return null
         * there.
         */
        private boolean canPay(Keeper keeper, Service service, Commission commission, Sum min, Sum operationSum, boolean ignoreMMC) {
            if (keeper == null) {
                return false;
            }
            SumResult sr = resultPay(keeper, service, commission, min, operationSum, ignoreMMC);

            return !sr.getOut().isEmpty() && sr.getOut().compareTo(min) >= 0;
        }

        /**
         * Checks whether a partial payment capped at max still leaves an output of at least min.
         * False when the keeper is null or pay-part is not allowed for it.
         */
        private boolean canPayPart(Keeper keeper, Service service, Commission commission, Sum min, Sum max, boolean ignoreMMC) {
            if (keeper == null) {
                return false;
            }

            boolean canPayPart = canCalculatePayPartSumResult(keeper);

            if (!canPayPart) {
                return false;
            }
            SumResult sr = CommissionCalculator.calculatePayPart(keeper.getSum(), keeper, commission, service.getMinComm(), service.getCommission(), max, new Date(), "CASH", ignoreMMC, Session.getInstance().getPack().getProviderFee());
            return !sr.getOut().isEmpty() && sr.getOut().compareTo(min) >= 0;
        }

        private boolean isUndrawnFundsSum(Keeper keeper) {
            return ModuleHelper.getPaymentSystem().isProcessLessMinimumPayments() && isUndrawnFunds(keeper);
        }

        /**
         * Picks one of three calculations in priority order: pay-part when allowed, then a pack
         * split when the service divides commission across a group and no operation sum was given,
         * else the plain calculation. Returns null only for a null keeper.
         */
        private SumResult resultPay(Keeper keeper, Service service, Commission commission, Sum min, Sum operationSum, boolean ignoreMMC) {
            if (keeper == null) {
                return null;
            }

            boolean canPayPart = canCalculatePayPartSumResult(keeper);

            // The pay-part branch ignores operationSum and min and always caps at the service
            // maximum.
            if (canPayPart) {
                return CommissionCalculator.calculatePayPart(keeper.getSum(), keeper, commission, service.getMinComm(), service.getCommission(), service.getMaxSum(), new Date(), "CASH", ignoreMMC, Session.getInstance().getPack().getProviderFee());

            }
            // An empty or null operationSum means the whole inserted amount is spread across the
            // pack payments instead of one target sum.
            if (service.isGroupPaymentDividedCommission() && (operationSum == null || operationSum.isEmpty())) {
                // The divide sum falls back to the service maximum when it is unset or empty.
                Sum divSum = (service.getDivideSum() != null && !service.getDivideSum().isEmpty()) ? service.getDivideSum() : service.getMaxSum();
                return CommissionCalculator.calculatePack(keeper.getSum(), keeper, commission,
                        service.getMinComm(), service.getCommission(), getPackSums(payments.getPayments()), divSum, service.getMaxSum(), null, new Date(), "CASH", ignoreMMC, smsCost);
            }

            // The ignore flag here comes from the current menu item, not from the ignoreMMC
            // argument.
            return CommissionCalculator.calculate(keeper.getSum(), keeper, commission,
                    service.getMinComm(), service.getCommission(), operationSum, service.getMaxSum(), null, new Date(), "CASH", menuItem.isIgnoreMinMaxCommission(), Session.getInstance().getPack().getProviderFee(), smsCost);

        }

        /**
         * Same branching as resultPay without the pay-part case: a pack yields one result per
         * split, and otherwise the single result is wrapped in a one-element list.
         */
        private List<SumResult> calculateList(Keeper keeper, Service service, Commission commission, Sum operationSum, boolean ignoreMMC) {
            if (service.isGroupPaymentDividedCommission() && (operationSum == null || operationSum.isEmpty())) {
                Sum divSum = (service.getDivideSum() != null && !service.getDivideSum().isEmpty()) ? service.getDivideSum() : service.getMaxSum();
                return CommissionCalculator.calculatePackForList(keeper.getSum(), keeper, commission,
                        service.getMinComm(), service.getCommission(), getPackSums(payments.getPayments()), divSum, service.getMaxSum(), null, new Date(), "CASH", ignoreMMC, smsCost);
            }

            return Collections.singletonList(CommissionCalculator.calculate(keeper.getSum(), keeper, commission,
                    service.getMinComm(), service.getCommission(), operationSum, service.getMaxSum(), null, new Date(), "CASH", menuItem.isIgnoreMinMaxCommission(), Session.getInstance().getPack().getProviderFee(), smsCost));
        }

        /**
         * Copies the reference manager into a stub the connector can send. Returns null for null
         * input. The point options and menu are copied only when present.
         */
        private ReferencesAdapter convert(ReferenceManager refs) {
            if (refs == null) {
                return null;
            }

            ReferencesStub rs = new ReferencesStub();

            rs.setVersion(refs.getVersion());

            rs.setDealer(refs.getDealer());
            rs.setPoint(refs.getPoint());

            rs.setServiceOptions(refs.getServiceOptions());
            rs.setMenuItemStates(refs.getMenuItemStates());
            rs.setBanners(refs.getBanners());
            rs.setCheckAdvs(refs.getCheckAdvs());
            rs.setAuth(refs.getAuth());
            rs.setUpdateOptions(refs.getUpdateOptions());
            rs.setBank(refs.getBank());
            rs.setPaymentSystem(refs.getPaymentSystem());
            rs.setServerAddresses(refs.getServerAddresses());
            rs.setSecretMenuUsers(refs.getServerUsers());
            rs.setPersonalNumbers(refs.getPersonalNumbers());

            if (refs.getPointOptions() != null) {
                PointOptionsStub pos = new PointOptionsStub(refs.getPointOptions());
                rs.setPointOptions(pos);
            }

            if (refs.getMenu() != null) {
                MenuStub menuStub = new MenuStub();

                menuStub.setIclass(refs.getMenu().getIclass());
                menuStub.setIface(refs.getMenu().getIface());

                if (refs.getMenu().getTypes() != null) {
                    ServiceTypeStub[] st = new ServiceTypeStub[refs.getMenu().getTypes().length];

                    int i = 0;
                    for (ServiceType sts : refs.getMenu().getTypes()) {
                        st[i] = new ServiceTypeStub();

                        loadChildTypes(sts, st[i]);
                        i++;
                    }

                    menuStub.setTypes(st);
                }

                rs.setMenuItems(menuStub);
            }

            log.info("refs=" + rs);

            return new ReferencesAdapter(rs);
        }

        /**
         * Recursively copies a service type, its menu items and its child types. Null or empty
         * item and child arrays become empty arrays, never null, so readers need no null checks.
         */
        public void loadChildTypes(ServiceType from, ServiceTypeStub to) {
            to.setId(from.getId());
            to.setImage(from.getImage());
            to.setStyle(from.getStyle());
            to.setLangs(from.getLangs());
            to.setName(from.getName());
            to.setInvitation(from.getInvitation());
            to.setSortOrder(from.getSortOrder());
            to.setHotkeyPosition(from.getHotkeyPosition());
            to.setScreenType(from.getScreenType());
            to.setDesc(from.getDesc());
            to.setBlocked(from.getBlocked());

            MenuItemStub mItems[] = new MenuItemStub[0];
            if (from.getMenuItems() != null) {
                mItems = new MenuItemStub[from.getMenuItems().length];
                for (int j = 0; j < mItems.length; j++) {
                    mItems[j] = new MenuItemStub();

                    mItems[j].setIdMenuItem(from.getMenuItems()[j].getIdMenuItem());
                    mItems[j].setCommission(from.getMenuItems()[j].getCommission());
                    mItems[j].setHotKey(from.getMenuItems()[j].isHotKey());
                    mItems[j].setVerify(from.getMenuItems()[j].isVerify());
                    mItems[j].setSpecialButton(from.getMenuItems()[j].isSpecialButton());
                    mItems[j].setSortOrder(from.getMenuItems()[j].getSortOrder());
                    mItems[j].setService(from.getMenuItems()[j].getService());
                    mItems[j].setHotkeyPosition(from.getMenuItems()[j].getHotkeyPosition());
                    mItems[j].setFlags(from.getMenuItems()[j].getFlags());
                }
            }
            to.setMenuItems(mItems);

            ServiceTypeStub st[] = new ServiceTypeStub[0];

            if ((from.getTypes() != null) && (from.getTypes().length > 0)) {
                st = new ServiceTypeStub[from.getTypes().length];

                int i = 0;
                for (ServiceType sts : from.getTypes()) {
                    st[i] = new ServiceTypeStub();
                    loadChildTypes(sts, st[i]);
                    i++;
                }
            }
            to.setTypes(st);
        }

        @Override
        public void onSmsNotificationInfo() {
            log.info("Запрос информации об смс оповещении");

            //изначально все недоступно
            boolean enabled = false;
            boolean selected = false;

            // Allowed only right after the payment state; any other state replies with error code
            // 4 and leaves the stored cost unchanged.
            if (!ConnectorState.payment.equals(csController.getPrevios())) {
                notifier.onError(4, "Невозможно получить информацию из текущего состояния коннектора");
                return;
            }

            Point point = ModuleHelper.getPoint();


            if (payments != null && menuItem != null && menuItem.getService() != null) {
                // Only the first payment's input data decides availability.
                List<InputElement> data = payments.getPayments().get(0).getData();

                enabled = SmsSuccessVerifier.isEnabled(menuItem.getService(), point, data);
                selected = SmsSuccessVerifier.isSelected(menuItem.getService(), menuItem.getCommission(), point);
            }

            short notificationType = SmsSuccessVerifier.getNotificationType(point);

            log.info("*  Смс оповещение доступно: " + enabled);
            log.info("*  Смс оповещение включено: " + selected);
            log.info("*  Тип смс оповещения: " + notificationType);
            // This local shadows the outer field, so the cost is sent to the interface whenever
            // SMS is enabled, but it is stored only when enabled and also selected.
            Sum smsCost = null;

            if (enabled) {
                smsCost = SmsSuccessVerifier.getSmsCost(point);
            }

            log.info("*  Стоимость смс оповещения: " + smsCost);

            // A null stored cost means no SMS charge goes into the commission calculations.
            if (enabled && selected) {
                HtmlConnectorApplicationContext.this.smsCost = smsCost;
            } else {
                HtmlConnectorApplicationContext.this.smsCost = null;
            }

            notifier.onSmsNotificationInfo(enabled, selected, smsCost, notificationType);
        }

        @Override
        public void onSmsNotificationSwitch(boolean selected) {
            // Switching is accepted from the payment state or the cbcactivate state; other states
            // reply with error code 4.
            if (!ConnectorState.payment.equals(csController.getPrevios())
                && !ConnectorState.cbcactivate.equals(csController.getPrevios())) {
                notifier.onError(4, "Невозможно переключить смс оповещение из текущего состояния коннектора");
                return;
            }

            if (selected) {
                log.info("*  Пользователь включил смс оповещение");
                smsCost = SmsSuccessVerifier.getSmsCost(ModuleHelper.getPoint());
                log.info("*  Стоимость оповещения: " + smsCost);
            } else {
                log.info("*  Пользователь отключил смс оповещение");
                smsCost = null;
            }

            // Recomputes and pushes sums right away so the interface shows the changed SMS charge.
            updateSums();
        }

        @Override
        public void onSetSumPurchase(Sum sumPurchase) {
            log.info("*  Запрос изменения суммы зачисления, sumPurchase=" + sumPurchase);

            if (!ConnectorState.payment.equals(csController.getPrevios())) {
                notifier.onError(4, "Невозможно задать сумму из текущего состояния коннектора");
                return;
            }

            // The purchase sum must be set before the required sum and the totals are recomputed,
            // because both read it.
            processSumPurchase(sumPurchase);

            processSumRequire("CASH");
            updateSums();
        }

        /**
         * Recomputes output, commission and change for the current purchase sum and pushes them,
         * both as text and as basic units, to the interface.
         */
        private void updateSums() {
            // The sums use the context's current keeper, while the pay checks below read the
            // session's keeper.
            SumResult sr = resultPay(currentKeeper, menuItem.getService(), menuItem.getCommission(), menuItem.getService().getMinSum(), sumPurchase, menuItem.isIgnoreMinMaxCommission());

            // A null result only comes from a missing keeper; an empty SumResult then lets the
            // notification go out with the default values of a new SumResult.
            if (sr == null) {
                sr = new SumResult();
            }
            log.info("*  Исходящие суммы: " + sr);

            Sum minSum = menuItem.getService().getMinSum();
            // A missing service minimum counts as zero, so canPay then only needs a non-empty
            // output.
            if (minSum == null) {
                minSum = new Sum(0);
            }
            Sum maxSum = menuItem.getService().getMaxSum();

            // Without a session keeper the inserted amount is reported as an empty Sum.
            Keeper k = Session.getInstance().getCurrentKeeper();

            boolean canPay = canPay(k, menuItem.getService(), menuItem.getCommission(), minSum, sumPurchase, menuItem.isIgnoreMinMaxCommission());
            boolean canPayPart = canPayPart(k, menuItem.getService(), menuItem.getCommission(), minSum, maxSum, menuItem.isIgnoreMinMaxCommission());

            // A missing service commission is sent as 0.
            int commService = sr.getCommService() == null ? 0 : sr.getCommService().getBasicSum();

            notifier.onChangeSum(canPay,
                k == null ? new Sum().toString() : k.getSum().toString(),
                sr.getOut().toString(),
                sr.getCommission().toString(),
                sr.getChange().toString(),
                k == null ? new Sum().getBasicSum() : k.getSum().getBasicSum(),
                sr.getOut().getBasicSum(),
                sr.getCommission().getBasicSum(),
                sr.getChange().getBasicSum(),
                commService,
                canPayPart
            );
        }

        /**
         * Pay-part calculation needs the keeper to have no undrawn funds and the outer context to
         * allow pay-part for it.
         */
        private boolean canCalculatePayPartSumResult(Keeper keeper) {
            return !isUndrawnFunds(keeper) && HtmlConnectorApplicationContext.this.canPayPart(keeper);
        }

    }
}

package ru.torteza.app.html;

import i18n.B;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.log4j.Logger;
import ru.torteza.app.context.ApplicationContext;
import ru.torteza.app.context.PaymentHelper;
import ru.torteza.app.html.connector.InterfaceNotifier;
import ru.torteza.app.html.connector.model.Connector;
import ru.torteza.app.html.connector.model.PaymentData;
import ru.torteza.app.html.connector.model.Payments;
import ru.torteza.app.html.connector.websocket.WebSocketConnectListener;
import ru.torteza.app.session.Session;
import ru.torteza.app.state.StateFacade;
import ru.torteza.cash.Keeper;
import ru.torteza.cash.Sum;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.gui.utils.menu.GroupByMenuItemVisitor;
import ru.torteza.gui.utils.menu.MenuByServiceIdVisitor;
import ru.torteza.gui.utils.menu.MenuUtils;
import ru.torteza.hardware.device.cashin.validator.status.ValidatorStatusListener;
import ru.torteza.hardware.device.print.status.PrinterStatusObserver;
import ru.torteza.input.model.Data;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.advanced.actions.request.RequestData;
import ru.torteza.input.model.advanced.actions.request.Response;
import ru.torteza.input.model.field.text.SimpleFormatter;
import ru.torteza.module.ModuleHelper;
import ru.torteza.module.input.advanced.ConnectorAdapter;
import ru.torteza.module.input.advanced.PrinterAdapter;
import ru.torteza.operation.Operation;
import ru.torteza.provider.ProviderType;
import ru.torteza.reference.ReferenceException;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.service.ProcessingType;
import ru.torteza.reference.service.ServiceType;
import ru.torteza.service.comission.Commission;
import ru.torteza.srv.connector.ClientInterface;
import ru.torteza.system.util.network.NetObserver;
import ru.torteza.system.util.network.RemoteStatusObserver;

/**
 * Bridges the HTML front end to the terminal: the inner LocalConnector turns browser calls into
 * printing, online requests and module changes, and replies through the notifier.
 */
public class HtmlConnectorApplicationContext implements ApplicationContext, NetObserver, RemoteStatusObserver, PrinterStatusObserver, ValidatorStatusListener {

    private Logger log;

    private ClientInterface clientInterface;
    private InterfaceNotifier notifier;

    private Payments payments;

    private Commission backupcommission1;
    private Commission backupcommission2;

    private MenuItem menuItem;
    private Sum sumPurchase;

    private Sum smsCost;

    private Keeper currentKeeper;

    private Set<CashUnit> cashUnits;
    private Set<CashUnit> coinUnits;

    private boolean enableCashManager;

    private int currentModule;

    private boolean setPersonalComm;

    // Relays browser requests to printing, module selection and online requests.
    private class LocalConnector implements Connector, WebSocketConnectListener {

        @Override
        public void onPrintCustom(final String templateName, final Map<String, Object> data) {
            log.info("Выполняем печать. Название шаблона: " + templateName);
            new PrinterAdapter(getPrinterQueue()).printCustom(templateName, data);
            notifier.onlyResultCode(0, "printcustom");
        }

        @Override
        public void onOnlineRequest(final RequestData data) {
            try {
                log.info("Выполняем запрос: " + data);
                Response<Data> response = new ConnectorAdapter(clientInterface).request(data);
                log.info("Ответ на онлайн запрос: " + response);
                notifier.onOnlineRequest(response);
            } catch (Exception ex) {
                log.error("Ошибка при запросе: " + ex.getMessage(), ex);
                notifier.onError(39321, ex.getMessage());
            }
        }

        @Override
        public void onSetModule(int module) {
            log.info("Устанавливаем модуль: " + module);
            currentModule = module;
            notifyModuleTypeListeners(currentModule);
            notifier.onlyResultCode(0, "setmodule");
        }

        @Override
        public void onUnknownMethod() {
            log.info("Сбой при работе с методом");
            notifier.onError(8738, "Failure to work with the method");
        }

        @Override
        public void connected() {
            log.info("Browser connect");
        }

        @Override
        public void disconnected() {
            log.info("Browser disconnect");
        }

        /**
         * Returns null, not an empty list, when there are fewer than two payments or none carries
         * a non-empty sum; callers must treat null as "no pack" rather than iterate it.
         */
        private List<Sum> getPackSums(List<PaymentData> payments) {
            if (payments == null || payments.size() < 2) {
                return null;
            }
            List<Sum> sums = new LinkedList<>();
            for (PaymentData pd : payments) {
                if (pd.getSum() != null && !pd.getSum().isEmpty()) {
                    sums.add(pd.getSum());
                }
            }
            if (sums.isEmpty()) {
                return null;
            }
            return sums;
        }

        /**
         * Saves both the menu item's own commission and its service's commission so menuItemRevert
         * can restore them after a personal commission is applied; does nothing when no menu item
         * is selected.
         */
        private void menuItemBackUp() {
            if (menuItem != null) {
                backupcommission1 = menuItem.getCommission();
                backupcommission2 = menuItem.getService().getCommission();
            }
        }

        /**
         * Restores the saved commissions only if a personal commission was set, and clears smsCost
         * in either case.
         */
        private void menuItemRevert() {
            if (setPersonalComm) {
                log.info("*  Была использована персональная комиссия, возвращаем обычную");
                menuItem.setCommission(backupcommission1);
                menuItem.getService().setCommission(backupcommission2);
            } else {
                log.info("*  Персональная комиссия не использовалась, ничего не меняю");
            }
            smsCost = null;
        }

        /**
         * Fills in an operation for reprinting as a copy; a null operation is ignored.
         */
        private void fixOperation(Operation op) throws ReferenceException {
            if (op == null) {
                return;
            }
            // The service id must be non-null here, since it is read before the later null check
            // on the service.
            MenuByServiceIdVisitor mbsiv = new MenuByServiceIdVisitor(op.getService().getId());
            MenuUtils.processMenu(mbsiv);
            // When the menu item is not found, the service type stays as it was and only an error
            // is logged.
            if (mbsiv.getMenuItem() != null) {
                log.info(mbsiv.getMenuItem());
                GroupByMenuItemVisitor gbmiv = new GroupByMenuItemVisitor(mbsiv.getMenuItem());
                MenuUtils.processMenu(gbmiv);
                op.setServiceType(gbmiv.getServiceType());

            } else {
                log.error("Menu item by service id " + op.getService().getId() + " not found");
            }
            // Keeps an existing point and falls back to the reference point only when none is set.
            if (op.getPoint() == null) {
                op.setPoint(ReferenceManager.getInstance().getPoint());
            }
            op.setCopy(true);
            if (op.getService() != null) {
                // For mobile providers the id1 view is reformatted as a phone number, overwriting
                // any stored view and title.
                if (op.getService().getProviderType() == ProviderType.Mobile) {
                    SimpleFormatter simpleFormatter = new SimpleFormatter("8(***)***-****");
                    op.getTitles().put("id1", B.get("Provider.mobile.phone.number"));
                    // The form value for id1 is cast to String, so a non-string value there fails
                    // with ClassCastException.
                    op.getViews().put("id1", simpleFormatter.format((String) op.getForm().get("id1")));
                    InputElement id1 = (InputElement) op.getInputElements().get("id1");
                    if (id1 != null) {
                        id1.setKeyTitle(B.get("Provider.mobile.phone.number"));
                        id1.setValueTitle(simpleFormatter.format((String) op.getForm().get("id1")));
                    }
                } else {
                    // For other providers, only missing entries are filled, so values already on
                    // the operation win; id1 and id2 titles default to empty strings.
                    if (op.getViews().get("id1") == null) {
                        op.getViews().put("id1", op.getForm().get("id1"));
                    }
                    if (op.getTitles().get("id1") == null) {
                        op.getTitles().put("id1", "");
                    }
                    if (op.getTitles().get("id2") == null) {
                        op.getTitles().put("id2", "");
                    }
                    // An id2 view is added only when the form actually has an id2 value.
                    if (op.getViews().get("id2") == null && op.getForm().get("id2") != null) {
                        op.getViews().put("id2", op.getForm().get("id2"));
                    }
                }
            }
        }

        /**
         * Resets all per-payment state; the session keeper is set to the now-null current keeper
         * so both stay in step.
         */
        private void clearSession() {
            menuItem = null;
            payments = null;
            sumPurchase = null;
            currentKeeper = null;
            smsCost = null;
            Session.getInstance().setCurrentKeeper(currentKeeper);
            cashUnits = null;
            coinUnits = null;
            enableCashManager = false;
        }

        /**
         * Builds an operation from the selected menu item, so menuItem must be non-null before
         * this is called.
         */
        private Operation createOperation(ServiceType st, int idOperation, int checkNumber) {
            Operation operation = new Operation();
            operation.setFeHash(PaymentHelper.getFeHash());
            operation.setService(menuItem.getService());
            operation.setCommission(menuItem.getCommission());
            operation.setIdOperation(idOperation);
            operation.setCheckNumber(checkNumber);
            operation.setServiceType(st);
            operation.setDate(new Date());
            operation.setDealer(ModuleHelper.getDealer());
            operation.setPoint(ModuleHelper.getPoint());
            operation.setPaymentSystem(ModuleHelper.getPaymentSystem());
            operation.setKeeper(currentKeeper);
            // Form, view, title and input-element entries are taken only from the first payment;
            // later payments add nothing here.
            if (payments != null && payments.getPayments() != null && !payments.getPayments().isEmpty()) {
                for (InputElement id : ((PaymentData) payments.getPayments().get(0)).getData()) {
                    operation.getForm().put(id.getKey(), id.getValue());
                    operation.getViews().put(id.getKey(), id.getValueTitle());
                    operation.getTitles().put(id.getKey(), id.getKeyTitle());
                    operation.getInputElements().put(id.getKey(), id);
                }
            }
            // Flags are combined bit by bit; for example a fiscal online service with a personal
            // commission gives 0x20 | 0x10 | 0x4000 = 0x4030.
            int flags = 0;
            // Only the lowest bit of the warning mask is carried over into the flags.
            if ((StateFacade.getState().getWarningMask() & 1) > 0) {
                flags |= 1;
            }
            if (menuItem.getService().isFiscalService()) {
                flags |= 0x20;
            }
            // Online and HalfOnline processing set the same bit.
            if (menuItem.getService().getProcessingType() == ProcessingType.Online
                    || menuItem.getService().getProcessingType() == ProcessingType.HalfOnline) {
                flags |= 0x10;
            }
            if (setPersonalComm) {
                flags |= 0x4000;
            }
            if (isUndrawnFundsSum(currentKeeper)) {
                flags |= 0x1000;
            }
            operation.setFlags(flags);
            return operation;
        }
    }
}

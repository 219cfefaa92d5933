/*
 * Decides how a payment's change goes back to the customer, then hands control to the processing
 * module. _startPayout reads the session pack and filters the service's change-type bit mask down
 * to what the terminal and payment system support. It then picks a single route, shows a selector
 * screen whose LocalSelectListener picks one, or skips payout when there is no change or payout is
 * deferred. Each route records a payback type on the pack (mobile and keeper also record a number
 * and a service) and continues processing, while cash goes through the hopper asynchronously and
 * LocalHopperListener finishes the flow, putting any shortfall on a PIN card. The environment,
 * pack and sum result fields are set at the start of _startPayout and read by every later step and
 * callback.
 */
package ru.torteza.module.payout;

import i18n.B;

import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.app.CommissionCalculator;
import ru.torteza.app.ProblemNotifier;
import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.app.context.ApplicationContext;
import ru.torteza.app.session.CashBackCard;
import ru.torteza.app.session.Pack;
import ru.torteza.app.session.Payment;
import ru.torteza.app.session.ServiceZReportStorage;
import ru.torteza.app.session.Session;
import ru.torteza.application.ContentScreenAdapter;
import ru.torteza.application.cdm.Cdm;
import ru.torteza.cash.CashFactory;
import ru.torteza.cash.Keeper;
import ru.torteza.cash.Sum;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.wait.WaitScreen;
import ru.torteza.gui.utils.menu.MenuByServiceIdSetVisitor;
import ru.torteza.gui.utils.menu.MenuUtils;
import ru.torteza.gui.utils.menu.MobileSearchVisitor;
import ru.torteza.gui.utils.menu.SearchMobileVisitor;
import ru.torteza.gui2.screen.ActionType;
import ru.torteza.gui2.screen.CommonScreen;
import ru.torteza.gui2.screen.CommonScreenStore;
import ru.torteza.gui2.screen.ScreenAdapter;
import ru.torteza.hardware.currency.Denomination;
import ru.torteza.hardware.device.hopper.DispenseAdapter;
import ru.torteza.hardware.device.hopper.Hopper;
import ru.torteza.hardware.device.hopper.IHopper;
import ru.torteza.hardware.device.hopper.PayoutOperation;
import ru.torteza.hardware.utils.SumFormatter;
import ru.torteza.hdw.dev.cpd.CashOutModule;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.field.FieldSequence;
import ru.torteza.input.model.field.IdentityField;
import ru.torteza.input.model.field.InitException;
import ru.torteza.input.model.field.selector.SelectorField;
import ru.torteza.input.model.field.selector.SelectorItem;
import ru.torteza.input.model.field.selector.StaticStore;
import ru.torteza.input.model.screen.description.ScreenDescription;
import ru.torteza.io.utils.BU;
import ru.torteza.module.ModuleHelper;
import ru.torteza.module.input.Environment;
import ru.torteza.module.input.InitModuleHelper;
import ru.torteza.module.input.mobile.FederalNumberValidator;
import ru.torteza.provider.ProviderHelper;
import ru.torteza.provider.ProviderType;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.point.PaymentSystem;
import ru.torteza.reference.service.Service;
import ru.torteza.service.comission.Commission;
import ru.torteza.service.comission.SumResult;
import ru.torteza.system.util.PinCodeGenerator;

/**
 * The change-type bits used throughout are the ones getTypeId returns: PIN 1, SERVICE 2, CASH 4,
 * MOBILE 8, TO_SAVE 0x10, KEEPER 0x20.
 */
public class PayoutModuleDispatcherV2 extends BasePayoutModule {
    //<editor-fold defaultstate="collapsed" desc="FIELDS">
    public static final String CASH = "CASH";
    /**
     * These type names, together with CASH above, are what getTypes emits and what getTypeId maps
     * back to mask bits.
     */
    public static final String PIN = "PIN";
    public static final String SERVICE = "SERVICE";
    public static final String TO_SAVE = "TO_SAVE";
    public static final String MOBILE = "MOBILE";
    public static final String KEEPER = "KEEPER";

    /**
     * Key in the screen data map under which LocalSelectListener reads the chosen change type.
     */
    private static final String PAYOUT_TYPE = "#payoutType";
    private static final String PAYOUT_SCREEN_TYPE = "cashback-selector";
    /**
     * Boolean setting that defaults to false; when true, a cancelled pack not marked for deferred
     * payback gets its change as a PIN.
     */
    private static final String NO_CASH_ON_CANCEL_KEY = "Module.payout.no-cash-oncancel";

    private final Logger log = Logger.getLogger("pay");
    /**
     * Created once and reused by payoutToCash, payoutToCoin and the hopper listener, which
     * rewrites its text while coins are paid out.
     */
    private final WaitScreen waitScreen = ComponentFactory.getInstance().createWaitScreen("");
    /**
     * Either device may be null; a null hopper sends cash change to a PIN in payoutToCoin, and if
     * both are null CASH is removed from the mask.
     */
    private final IHopper hopper = Hopper.getDefaultHopper();
    private final CashOutModule dispenser = Cdm.getInstance();
    /**
     * Set by _startPayout and read by every payout route and both listeners, so none of them may
     * run before it.
     */
    private Environment environment;
    private Pack pack;
    private SumResult sumResult;
    //</editor-fold>

    public PayoutModuleDispatcherV2(ApplicationContext context) {
        super(context);
    }

    @Override
    protected void _startPayout(Environment environment) {
        // Session state is captured first because every later step, including the asynchronous
        // hopper callbacks, reads these fields.
        this.environment = environment;
        this.pack = Session.getInstance().getPack();
        this.sumResult = pack.getSumResult();
        // A null or empty change skips payout entirely and goes straight to processing with an
        // empty Keeper.
        if (sumResult.getChange() != null && !sumResult.getChange().isEmpty()) {
            // A deferred pack takes the else branch: payback type 4 is set and the change is only
            // recorded, to be paid after processing.
            if (!ModuleHelper.isDeferredPayout(this.pack)) {
                log.info("Payout amount: " + this.sumResult.getChange());
                //Устанавливаем сдачу
                Keeper keeper = new Keeper();
                // The change is recorded as a payback amount with the protection flag of the
                // pack's keeper; payoutToCash later replaces it with an empty Keeper and then with
                // what the hopper actually paid.
                keeper.addPayback(this.pack.getSumResult().getChange(), this.pack.getKeeper().isProtected());
                pack.setChange(keeper);

                // Payback type 4 marks a deferred payout, so only cancelled packs without it are
                // forced to a PIN here.
                if (AppDefaults.getInstance().getBooleanProperty(NO_CASH_ON_CANCEL_KEY, false)
                        && (pack.isCancel() && pack.getPaybackType() != 4)) {
                    //Выдаем ПИн
                    payoutToPin();
                } else {
                    Service srv = pack.getService();
                    // A local copy of the service's mask is filtered, so the log lines can show
                    // the old and new values side by side.
                    int cm = srv.getChangeType();
                    //Если нет ни хоппера, ни диспенсера, убираем CASH
                    if (this.hopper == null && this.dispenser == null) {
                        log.error("Hopper or dispenser is not found. Remove cash change.");
                        // Example: mask 0x0D (PIN, CASH, MOBILE) becomes 0x09 when neither device
                        // exists.
                        cm &= ~4;
                        log.info("Old mask: " + BU.toHex(srv.getChangeType()) + ", new mask: " + BU.toHex(cm));
                    }
                    //Если сдача на моб недоступна - убираем
                    if ((cm & 8) > 0 && !isToMobileEnable((cm & 0x10) > 0)) {
                        log.error("Remove TO_MOBILE change.");
                        cm &= ~8;
                        log.info("Old mask: " + BU.toHex(srv.getChangeType()) + ", new mask: " + BU.toHex(cm));
                    }
                    //Если сдача на кипер недоступна - убираем
                    PaymentSystem ps = environment.getPaymentSystem();
                    // KEEPER needs a keeper change service id on the payment system;
                    // payoutToKeeper reads the same value.
                    if ((cm & 0x20) > 0 && (ps == null || ps.getKeeperChangeService() == null)) {
                        log.error("Remove TO_KEEPER change.");
                        cm &= ~0x20;
                        log.info("Old mask: " + BU.toHex(srv.getChangeType()) + ", new mask: " + BU.toHex(cm));
                    }

                    // The count is taken after filtering, so a single remaining type skips the
                    // selector screen.
                    int cnt = getChangeVarCount(cm);
                    log.info("Change types count: " + cnt);
                    log.info("Avaliable types: " + getTypes(cm));

                    // Cashless terminals ignore the count and offer only TO_SAVE when its bit is
                    // set, otherwise a PIN.
                    if (environment.getPoint() != null && environment.getPoint().isCashless()) {
                        log.info("Cashless terminal. Avaliable types only: PIN or TO_SAVE");
                        if ((cm & 0x10) > 0) {
                            payoutToSave();
                        } else {
                            payoutToPin();
                        }
                    } else if (cnt <= 1) {
                        // Priority when at most one type remains: SERVICE, MOBILE, CASH (only with
                        // a device), TO_SAVE, KEEPER, and a PIN for an empty mask;
                        // LocalSelectListener applies the same order.
                        if ((cm & 2) > 0) {
                            payoutToService();
                        } else if ((cm & 8) > 0) {
                            payoutToMobile();
                        } else if ((cm & 4) > 0 && (hopper != null || dispenser != null)) {
                            payoutToCash();
                        } else if ((cm & 0x10) > 0) {
                            payoutToSave();
                        } else if ((cm & 0x20) > 0) {
                            payoutToKeeper();
                        } else {
                            payoutToPin();
                        }
                    } else {
                        //Устанавливаем для вывода сумму сдачи из ключа
                        String message = MessageFormat.format(B.get("Module.payout.select", environment.getLocale()), SumFormatter.formatRound(sumResult.getChange().getBasicSum()));
                        // The list from getTypes has exactly cnt entries, because both methods
                        // look at the same six bits, so the loop reads every entry in getTypes
                        // order with CASH first.
                        String[] cmList = getTypes(cm).split(",");
                        List<SelectorItem> items = new LinkedList<SelectorItem>();
                        int cc = 0;
                        for (; cc < cnt; cc++) {
                            // Each item shows the localized name for its bit and carries the bit
                            // value as a string, which LocalSelectListener parses back to an int.
                            SelectorItem si = new SelectorItem(B.get("Module.payout.type." + getTypeId(cmList[cc]), environment.getLocale()), "" + getTypeId(cmList[cc]));
                            items.add(si);
                        }
                        SelectorField sf = new SelectorField();
                        sf.setStore(new StaticStore(items));
                        List<IdentityField> fields = new LinkedList<IdentityField>();
                        fields.add(sf);

                        ScreenDescription sd = new ScreenDescription(PAYOUT_SCREEN_TYPE);
                        sd.setTitle(message);
                        sd.setDecor("");
                        sd.setSequence(new FieldSequence(fields));
                        sd.setButtons(InitModuleHelper.createKeyMap());

                        // The screen comes from the shared store by its type; the user's choice
                        // arrives later through LocalSelectListener, not as a result of this
                        // method.
                        CommonScreen cbScreen = CommonScreenStore.getScreen(sd.getType());
                        try {
                            cbScreen.init(sd, InitModuleHelper.buildScreenInit(environment, new HashMap<String, Object>()));
                            cbScreen.setListener(new LocalSelectListener());
                            context.showScreen(new ContentScreenAdapter(cbScreen));
                        } catch (InitException ex) {
                            // If the screen fails to initialise, the error is logged and the
                            // change goes to a PIN.
                            log.info(ex, ex);
                            payoutToPin();
                        }
                    }
                }
            } else {
                // Type 4 also keeps the no-cash-on-cancel rule from applying to this pack.
                pack.setPaybackType(4);

                log.info("Payout amount: " + this.sumResult.getChange());
                //Устанавливаем сдачу
                Keeper keeper = new Keeper();
                keeper.addPayback(this.pack.getSumResult().getChange(), this.pack.getKeeper().isProtected());
                // The change is stored but not paid, and processing continues.
                skipPayout("Payout will be made after payment processing", keeper);
            }
        } else {
            skipPayout("Payment has no change, process payment", new Keeper());
        }
    }

    /**
     * Common exit when no routing is needed: stores the given change on the pack and continues the
     * processing flow.
     */
    private void skipPayout(String text, Keeper change) {
        //Переходим дальше по потоку
        log.info(text);
        pack.setChange(change);
        environment.getProcessingModule().process(environment);

    }

    private int getChangeVarCount(int mask) {
        int count = 0;
        // Bits 1, 2, 4, 8 and 0x10 (TO_SAVE) are counted here, while 0x20 (KEEPER) is counted
        // separately, so the count matches the types listed by getTypes.
        for (int i = 0; i < 5; ++i) {
            if ((mask & (1 << i)) > 0) {
                ++count;
            }
        }
        if ((mask & 0x20) > 0) {
            ++count;
        }
        // Example: mask 0x25 (PIN, CASH, KEEPER) gives 3.
        return count;
    }

    /**
     * Builds a comma-separated list of the set types in a fixed order (CASH, PIN, SERVICE,
     * TO_SAVE, MOBILE, KEEPER), which is also the order of the selector items; mask 0x16 gives
     * "CASH,SERVICE,TO_SAVE".
     */
    private String getTypes(int mask) {
        StringBuilder sb = new StringBuilder();
        if ((mask & 4) > 0) {
            sb.append("CASH,");
        }

        if ((mask & 1) > 0) {
            sb.append("PIN,");
        }

        if ((mask & 2) > 0) {
            sb.append("SERVICE,");
        }

        if ((mask & 0x10) > 0) {
            sb.append("TO_SAVE,");
        }

        if ((mask & 8) > 0) {
            sb.append("MOBILE,");
        }
        if ((mask & 0x20) > 0) {
            sb.append("KEEPER,");
        }

        String res = sb.toString();
        if (res.isEmpty()) {
            //Нет доступных типов сдачи
            res = "PIN*";
        } else {
            // Drops the trailing comma.
            res = res.substring(0, res.length() - 1);
        }
        return res;
    }

    /**
     * Inverse of getTypes for a single entry; any other string, including "PIN*", maps to 0.
     */
    private int getTypeId(String type) {
        if (CASH.equals(type)) {
            return 4;
        }
        if (PIN.equals(type)) {
            return 1;
        }
        if (SERVICE.equals(type)) {
            return 2;
        }
        if (TO_SAVE.equals(type)) {
            return 16;
        }
        if (MOBILE.equals(type)) {
            return 8;
        }
        if (KEEPER.equals(type)) {
            return 32;
        }

        return 0;
    }

    /**
     * Fallback for several routes: payback type 1 and a CashBackCard holding a generated PIN and
     * the whole change.
     */
    private void payoutToPin() {
        log.info("Payout to cash back card");
        //Устанавливаем для вывода пин
        log.info("Need's to make payback");
        pack.setPaybackType(1);
        pack.setCbc(new CashBackCard(PinCodeGenerator.generate(), pack.getSumResult().getChange()));
        //Переходим дальше по потоку
        environment.getProcessingModule().process(environment);
    }

    /**
     * Payback type 5; no payback data or service is attached.
     */
    private void payoutToSave() {
        log.info("Payout to save service");
        //Устанавливаем для вывода на cpu save service
        log.info("Need's to make payback");
        pack.setPaybackType(5);
        //Переходим дальше по потоку
        environment.getProcessingModule().process(environment);
    }

    /**
     * Payback type 3, with nothing else attached.
     */
    private void payoutToService() {
        log.info("Payout to service");
        //Устанавливаем для вывода на cpu сдачу
        pack.setPaybackType(3);
        //Переходим дальше по потоку
        environment.getProcessingModule().process(environment);
    }

    /**
     * Resolves the mobile number and a change service for it, then sets the route or falls back.
     */
    private void payoutToMobile() {
        log.info("Payout to mobile");
        InputElement chnum = null;
        Service changesrv = null;
        // The number is read from the first payment's data under the pack's change-number key and
        // must be an InputElement; the pack must hold at least one payment, or get(0) throws.
        Object objchnum = pack.getPayments().get(0).getData().get(pack.getChangeNumber());
        if (objchnum instanceof InputElement) {
            chnum = (InputElement) objchnum;
        }
        Integer idprov = null;
        if (chnum != null) {
            // When isBdpnOff is true the provider is not taken from the number; a configured
            // provider id is tried first, then a menu search.
            if (FederalNumberValidator.getInstance().isBdpnOff()) {
                idprov = AppDefaults.getInstance().getIntegerValue("provider.mobile.change.service.id");
                boolean isProperties=false;
                if (idprov != null) {
                    MobileSearchVisitor visitor=new MobileSearchVisitor(idprov);
                    MenuUtils.processMenu(visitor);
                    if(visitor.getMenuItem()!=null){
                        changesrv = visitor.getMenuItem().getService();
                        isProperties=true;
                    }
                }
                if (!isProperties) {
                    // Cleared so that a configured id that matched no menu item is not kept.
                    idprov = null;
                    // Collects mobile candidates from the menu, prefers an item whose commission
                    // id is not 1, otherwise takes the first; the provider id then becomes that
                    // service's code.
                    SearchMobileVisitor visitor=new SearchMobileVisitor(ProviderType.Mobile);
                    MenuUtils.processMenu(visitor);
                    MenuByServiceIdSetVisitor visitor1=new MenuByServiceIdSetVisitor(visitor.getCandidates());
                    MenuUtils.processMenu(visitor1);
                    List<MenuItem> menuItems = visitor1.getMenuItem();
                    //Ищем сервис с комиссией, отличной от id 1
                    for (MenuItem item : menuItems) {
                        if (item.getCommission().getId() != 1) {
                            changesrv = item.getService();
                            break;
                        }
                    }
                    //Иначе берем первый найденный
                    if (changesrv == null && !menuItems.isEmpty()) {
                        changesrv = menuItems.get(0).getService();
                    }
                    if (changesrv != null) {
                        idprov = changesrv.getCode();
                    }
                }
            } else {
                // Otherwise the provider is looked up from the number itself and its service from
                // the menu.
                idprov = FederalNumberValidator.getInstance().getProvider(chnum.getValue());
                if (idprov != null) {
                    MobileSearchVisitor visitor=new MobileSearchVisitor(idprov);
                    MenuUtils.processMenu(visitor);
                    if(visitor.getMenuItem()!=null){
                        changesrv = visitor.getMenuItem().getService();
                    }
                 }
            }
        }
        // Without a number the change goes to a PIN; without a provider or a service it goes to
        // TO_SAVE.
        if (chnum == null) {
            log.error("Can not transfer change to mobile. Mobile number is not set (variable <chnum> is not set)");
            ProblemNotifier.notifyProblemOnce("Can not transfer change to mobile. Mobile number is not set (variable <chnum> is not set)");
            payoutToPin();
        } else if (idprov == null) {
            log.error("Can not transfer change to mobile. Id provider is not set (variable <chnum_idprov> is not set)");
            ProblemNotifier.notifyProblemOnce("Can not transfer change to mobile. Id provider is not set (variable <chnum_idprov> is not set)");
            payoutToSave();
        } else if (changesrv == null) {
            log.error("Can not transfer change to mobile. Service is not found");
            ProblemNotifier.notifyProblemOnce("Can not transfer change to mobile. Service is not found");
            payoutToSave();
        } else {
            //Устанавливаем для вывода на chnum сдачу
            log.info("Need's to make payback");
            // Payback type 6, with the number as payback data and the found service.
            pack.setPaybackType(6);
            pack.setPaybackData(chnum);
            pack.setPaybackService(changesrv);
            //Переходим дальше по потоку
            environment.getProcessingModule().process(environment);
        }
    }

    /**
     * Uses the same number lookup as payoutToMobile and builds the service from the payment
     * system's keeper change service id. The fallbacks match: no number gives a PIN, no id gives
     * TO_SAVE, otherwise payback type 8.
     */
    private void payoutToKeeper() {
        log.info("Payout to keeper");
        InputElement chnum = null;
        Short idKeeper = null;
        Object objchnum = pack.getPayments().get(0).getData().get(pack.getChangeNumber());
        if (objchnum instanceof InputElement) {
            chnum = (InputElement) objchnum;
        }
        PaymentSystem ps = environment.getPaymentSystem();
        if (ps != null && ps.getKeeperChangeService() != null) {
            idKeeper = ps.getKeeperChangeService();
        }

        if (chnum == null) {
            log.error("Can not transfer change to keeper. Keeper number is not set (variable <chnum> is not set)");
            ProblemNotifier.notifyProblemOnce("Can not transfer change to keeper. Keeper number is not set (variable <chnum> is not set)");
            payoutToPin();
        } else if (idKeeper == null) {
            log.error("Can not transfer change to keeper. Service keeper is not found");
            ProblemNotifier.notifyProblemOnce("Can not transfer change to keeper. Service keeper is not found");
            payoutToSave();
        } else {
            //Устанавливаем для вывода на chnum сдачу
            pack.setPaybackType(8);
            pack.setPaybackData(chnum);
            pack.setPaybackService(new Service(idKeeper.intValue()));
            //Переходим дальше по потоку
            environment.getProcessingModule().process(environment);
        }
    }

    /**
     * Sets payback type 2 and empties the pack's change, so payoutToCoin asks the hopper for the
     * whole change; both branches end in payoutToCoin.
     */
    private void payoutToCash() {
        log.info("Payout to cash");
        waitScreen.setText(B.get("Module.payout.cash.wait", environment.getLocale()));
        //Устанавливаем экран ожидания для выдачи нала
        context.showWait(waitScreen);
        pack.setPaybackType(2);
        pack.setChange(new Keeper());
        //Выдача в обоих случаях идет через хоппер
        if (dispenser != null) {
            // Hides the wait screen, which payoutToCoin shows again right after.
            context.showWait(null);
            payoutToCoin();
        } else {
            payoutToCoin();
        }
    }

    private void payoutToCoin() {
        waitScreen.setText(B.get("Module.payout.cash.wait", environment.getLocale()));
        //Устанавливаем экран ожидания для выдачи нала
        context.showWait(waitScreen);
        //Есть хоппер - выдаем из него
        if (hopper != null) {
            try {
                log.info("Payout by hopper");
                // The amount is the change minus the cash already recorded in the pack's change,
                // which payoutToCash has just emptied; income is passed too. Completion arrives
                // later through LocalHopperListener, not here.
                hopper.payout(new PayoutOperation(sumResult.getChange().sub(pack.getChange().getCashSum()).getBasicSum(), sumResult.getIncome().getBasicSum(), new LocalHopperListener()));
            } catch (Exception ex) {
                // Any exception while starting the payout hides the wait screen and puts the
                // change on a PIN.
                log.error("Error on", ex);
                context.showWait(null);
                payoutToPin();
            }
        } else {
            // Without a hopper the change goes to a PIN, even when a dispenser exists.
            payoutToPin();
        }
    }

    /**
     * Decides whether MOBILE stays in the mask. It returns false without an InputElement number,
     * and with isBdpnOff true it returns whether the menu has any mobile candidates. If the
     * provider or its service cannot be found, it returns the TO_SAVE flag passed in.
     */
    private boolean isToMobileEnable(boolean toSave) {
        Service changesrv = null;
        MenuItem mi = null;
        Object objchnum = pack.getPayments().get(0).getData().get(pack.getChangeNumber());
        if (objchnum instanceof InputElement) {
            InputElement chnum = (InputElement) objchnum;
            if (FederalNumberValidator.getInstance().isBdpnOff()) {
                SearchMobileVisitor visitor=new SearchMobileVisitor(ProviderType.Mobile);
                MenuUtils.processMenu(visitor);

                return !visitor.getCandidates().isEmpty();
            }
            Integer idprov = FederalNumberValidator.getInstance().getProvider(chnum.getValue());
            if (idprov != null) {
                MobileSearchVisitor visitor=new MobileSearchVisitor(idprov);
                MenuUtils.processMenu(visitor);
                if(visitor.getMenuItem()!=null){
                    mi=visitor.getMenuItem();
                    changesrv = visitor.getMenuItem().getService();
                }
            }
            if (idprov != null && changesrv != null) {
                //На случай использования комиссии из меню, нужно ее найти и применить
                if (AppDefaults.getInstance().getBooleanProperty("Module.reinit.change.modile.use-menu-comm", false)) {
                    // With the menu-commission setting on, the change is run through the
                    // commission calculator, and mobile is allowed only when a non-empty outgoing
                    // amount is at least the service minimum and nothing is left over as change.
                    Keeper keeper = new Keeper();
                    keeper.addPayback(pack.getSumResult().getChange(), pack.getKeeper().isProtected());
                    //Персональная комиссия имеет приоритет над комиссией меню
                    Commission personal = ProviderHelper.getPersonalCommission(pack.getPayments().get(0).getData(), changesrv.getId(), changesrv.getServiceTypeId());
                    Commission comm = personal != null ? personal : mi.getCommission();
                    SumResult sr = CommissionCalculator.calculate(keeper.getSum(), keeper, comm, changesrv.getMinComm(), changesrv.getCommission(), null, changesrv.getMaxSum(), null,
                            new Date(), "CASH", mi.isIgnoreMinMaxCommission(), pack.getProviderFee(), false, null);
                    return !sr.getOut().isEmpty() && changesrv.getMinSum().compareTo(sr.getOut()) <= 0 && sr.getChange().isEmpty();
                } else {
                    // Without the setting, the raw change must fall within the service's minimum
                    // and maximum sum, both inclusive.
                    Sum change = pack.getSumResult().getChange();
                    return changesrv.getMinSum().compareTo(change) <= 0 && changesrv.getMaxSum().compareTo(change) >= 0;
                }
            } else {
                return toSave;
            }
        } else {
            return false;
        }
    }

    /**
     * Hopper callbacks: progress updates the wait text, a result records what was paid, and an
     * error moves the whole change to a PIN. Both finishing callbacks close the wait screen and
     * continue processing.
     */
    private class LocalHopperListener extends DispenseAdapter {
        @Override
        public void onProcess(int sumDispensed) {
            log.info("Sum dispensed: " + sumDispensed);
            //Обрабатываем выдачу
            waitScreen.setText(
                    MessageFormat.format(
                            B.get("Module.payout.cash.process", environment.getLocale()),
                            new Sum(sumDispensed)));
        }

        @Override
        public void onResult(Keeper keeper) {
            log.info("Finish: " + keeper);
            // Example: a change of 50 with 30 dispensed gives a rest of 20, issued on a PIN card
            // with payback type 1, while the pack's change holds the 30 actually paid.
            log.info("Expected payout: " + pack.getSumResult().getChange() + ", obtained=" + keeper.getSum());
            //Закрываем экран
            context.showWait(null);
            //Устанавливаем сдачу
            PayoutModuleDispatcherV2.this.pack.setChange(keeper);
            //Проверяем, что отдали все, или часть
            if (pack.getSumResult().getChange().compareTo(keeper.getSum()) > 0) {
                //Остаток выдаем на пин
                Sum rest = pack.getSumResult().getChange().sub(keeper.getSum());
                log.info("Failed to give full payout, rest=" + rest);
                pack.setCbc(new CashBackCard(PinCodeGenerator.generate(), rest));
                pack.setPaybackType(1);
            }
            //Переходим дальше
            ServiceZReportStorage.getInstance().getCurrentSnapshot().mulZCashSum(keeper);
            Session.getInstance().flush();
            environment.getProcessingModule().process(environment);
        }

        @Override
        public void onError() {
            //Если возникли проблемы с выдачей
            context.showWait(null);
            log.info("Error on dispens");
            log.info("Payout to cash back card");
            //Вывод на пин
            pack.setPaybackType(1);
            pack.setCbc(new CashBackCard(PinCodeGenerator.generate(), pack.getSumResult().getChange()));
            // Marks the dispense error on the pack; the pack's change keeps the empty Keeper set
            // by payoutToCash.
            PayoutModuleDispatcherV2.this.pack.setChangeDispenseError(true);
            environment.getProcessingModule().process(environment);
        }
    }

    /**
     * Builds a Keeper from counts per denomination, resolving each nominal to a cash unit of its
     * currency; a null map gives an empty Keeper.
     */
    private static Keeper convert(Map<Denomination, Integer> map) {
        Keeper result = new Keeper();

        if (map != null) {
            for (Map.Entry<Denomination, Integer> c : map.entrySet()) {
                result.addCash(CashFactory.getInstance(c.getKey().getCurrency()).getCashUnitByNominal(new Sum(c.getKey().getNominal())), c.getValue());
            }
        }
        return result;
    }

    /**
     * слушатель обработки действий с комлекса ввода данных
     *
     */
    private class LocalSelectListener extends ScreenAdapter {

        @Override
        public void onAction(String action, Map<String, Object> data, Runnable cancelListener) {
            log.info("Cashback selector data: " + data.toString());
            log.info("Cashback selector action: " + action);
            // Only a next action is handled; any other action is ignored here.
            if (ActionType.isNext(action)) {
                InputElement ie = ((InputElement) data.get(PAYOUT_TYPE));
                log.info("User make choise " + ie.getValueTitle());
                // The value is the single bit that getTypeId put on the chosen item, so one branch
                // below matches its type; a non-numeric value makes parseInt throw.
                int choice = Integer.parseInt(ie.getValue());

                if ((choice & 2) > 0) {
                    payoutToService();
                } else if ((choice & 8) > 0) {
                    payoutToMobile();
                } else if ((choice & 4) > 0 && (hopper != null || dispenser != null)) {
                    payoutToCash();
                } else if ((choice & 0x10) > 0) {
                    payoutToSave();
                } else if ((choice & 0x20) > 0) {
                    payoutToKeeper();
                } else {
                    payoutToPin();
                }
            }
        }
    }
}

/*
 * Static helpers shared by payment modules. They read point, dealer and payment-system reference
 * data with empty fallbacks, and classify a Pack by its service's processing type and change-type
 * bit flags. They also fill and trim input-data maps, turn a pack's whole income into change on
 * cancel, and build and show the differing-sum screen and other screens. Finally they redirect to
 * another service's menu item and release card devices. No state is kept apart from the logger:
 * each call reads singletons such as ReferenceManager, Session, AppDefaults and CardModuleStore at
 * that moment.
 */
package ru.torteza.module;

import i18n.B;

import java.io.File;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.log4j.Logger;

import ru.torteza.app.AppEnvironment;
import ru.torteza.app.ProblemNotifier;
import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.app.context.ApplicationContext;
import ru.torteza.app.context.InputModuleContext;
import ru.torteza.app.session.CashBackCard;
import ru.torteza.app.session.Pack;
import ru.torteza.app.session.Payment;
import ru.torteza.app.session.Session;
import ru.torteza.application.ContentScreenAdapterKbr;
import ru.torteza.cards.v2.module.CardModule;
import ru.torteza.cash.Keeper;
import ru.torteza.cash.Sum;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.DisplayedUserCase;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.gui.screen.popup.dialog.custom.CompleteInit;
import ru.torteza.gui.utils.menu.MenuByServiceIdVisitor;
import ru.torteza.gui.utils.menu.MenuUtils;
import ru.torteza.gui2.screen.CommonScreen;
import ru.torteza.gui2.screen.ScreenHelper;
import ru.torteza.gui2.screen.ScreenInit;
import ru.torteza.gui2.screen.ScreenListener;
import ru.torteza.hdw.dev.crd.CardReader;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.PrefillItem;
import ru.torteza.input.model.field.FieldSequence;
import ru.torteza.input.model.field.InitException;
import ru.torteza.input.model.field.numeric.NumericField;
import ru.torteza.input.model.field.numeric.Range;
import ru.torteza.input.model.field.text.Keyboard;
import ru.torteza.input.model.field.text.KeyboardType;
import ru.torteza.input.model.field.text.NumericRangeValidator;
import ru.torteza.input.model.screen.ButtonInit;
import ru.torteza.input.model.screen.description.ScreenDescription;
import ru.torteza.input.model.screen.description.UniScreenDescription;
import ru.torteza.module.card.CardModuleStore;
import ru.torteza.module.input.Environment;
import ru.torteza.module.input.InitModuleHelper;
import ru.torteza.module.input.advanced.CardProcessorStore;
import ru.torteza.module.reinit.redirect.Rule;
import ru.torteza.module.reinit.redirect.RulesParser;
import ru.torteza.parser.ParseException;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.fraud.FraudControlRule;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.point.Dealer;
import ru.torteza.reference.point.PaymentSystem;
import ru.torteza.reference.point.Point;
import ru.torteza.reference.point.PointOptions;
import ru.torteza.reference.service.ProcessingType;
import ru.torteza.reference.service.Service;
import ru.torteza.service.comission.SumResult;
import ru.torteza.system.util.PathUtils;
import ru.torteza.system.util.PinCodeGenerator;

public class ModuleHelper {
    
    /**
     * Used both as the decor of the differing-sum screen and as the id of its numeric field, so
     * screen styling and field lookup share one key.
     */
    public static final String DIFF_SUM_KEY = "diff-sum";
    
    private static final Logger log = Logger.getLogger("pay");

    /**
     * Language comes from the point options and country from the JVM default, so language "en" on
     * a JVM with country RU gives en_RU. Missing options or any throwable from the lookup fall
     * back to the JVM default locale.
     */
    public static Locale getDefaultLocale() {
        try{
            PointOptions po = ReferenceManager.getInstance().getPointOptions();
            if(po!=null){
                return new Locale(po.getLanguage(), Locale.getDefault().getCountry());
            }
        }catch(Throwable th){//do nothing
        }
        return Locale.getDefault();
    }

    /**
     * Never returns null: a missing dealer or any throwable from the reference lookup gives a
     * placeholder built from empty strings.
     */
    public static Dealer getDealer() {
        try{
            Dealer dealer = ReferenceManager.getInstance().getDealer();
            if(dealer!=null){
                return dealer;
            }
        }catch(Throwable th){ }
        return new Dealer("", "", "", "", "");
    }

    /**
     * Same fallback pattern; the placeholder point has id 0 and empty strings.
     */
    public static Point getPoint() {
        try{
            Point point = ReferenceManager.getInstance().getPoint();
            if(point!=null){
                return point;
            }
        }catch(Throwable th){ }
        return new Point(0, "", "");
    }

    public static PaymentSystem getPaymentSystem() {
        try{
            PaymentSystem system = ReferenceManager.getInstance().getPaymentSystem();
            if(system!=null){
                return system;
            }
        }catch(Throwable th){ }
        return new PaymentSystem("", "");
    }


    /**
     * A null pack gives false; otherwise the service and sum result must be non-null. True only
     * for Online or HalfOnline services whose sum result has a non-empty out sum.
     */
    public static boolean isOnlineProcessing(Pack pack){
        if(pack == null){
            return false;            
        }
        ProcessingType processingType = pack.getService().getProcessingType();
        return (processingType == ProcessingType.Online || processingType == ProcessingType.HalfOnline) && !pack.getSumResult().getOut().isEmpty();    
    }   
    
    /**
     * Same service test as isOnlineProcessing, but true even when nothing is to be paid out.
     */
    public static boolean isOnlineProcessingIgnoreOutcome(Pack pack){
        if(pack == null){
            return false;            
        }
        Service s = pack.getService();
        return s.getProcessingType() == ProcessingType.Online || s.getProcessingType() == ProcessingType.HalfOnline;    
    }   

    
    /**
     * Deferred payout is defined exactly as online processing with a non-empty out sum.
     */
    public static boolean isDeferredPayout(Pack pack){
        return isOnlineProcessing(pack);
    }
    public static boolean isPINPayoutOnly(Pack pack){
        // (changeType | 1) == 1 holds only when no bit other than bit 0 is set: change type 0 or 1
        // gives true, 3 or 16 gives false.
        return pack != null && pack.getService()!=null && (pack.getService().getChangeType() | 1) == 1;
    }
    
    /**
     * Does nothing for null or empty items or a null store. For each key, reads the property of
     * that name from env via PropertyUtils and stores its string form as an InputElement under the
     * rule's own key. The element is titled by the rule title, or else by its key id.
     */
    public static void prefillStore(Map<String, PrefillItem> items, Environment env, Map<String, Object> store){
        if(items == null|| items.isEmpty()){
            return;
        }
        if(store == null){
            return;
        }
        for(String key : items.keySet()){
            PrefillItem rule = items.get(key);
            try{
                // A null property value makes toString throw; that is caught below with all other
                // errors, reported and logged, and the loop moves on to the next key.
                String value = PropertyUtils.getProperty(env, key).toString();
                log.info("Add value: "+key +"->"+rule + ", result: "+value);
                String title = rule.getTitle()!=null ? rule.getTitle() : rule.getKeyId(); 
                store.put(rule.getKey(), new InputElement(rule.getKey(), title, value, rule.getFlags())); 
            }catch(Exception ex){
                ProblemNotifier.notifyProblem("Prefill error: "+rule +"->"+key + ", result: "+ex.getMessage());
                log.error("Prefill error", ex);
            }
        }
    }

    /**
     * String values are wrapped as InputElement with an empty title, other non-null values are
     * copied as they are, and null values are skipped, so an existing store entry under that key
     * is left unchanged.
     */
    public static void fillStore(Map<String, Object> items, Map<String, Object> store){
        if(items == null|| items.isEmpty()){
            return;
        }
        if(store == null){
            return;
        }
        for(String key : items.keySet()){
            if(items.get(key)!= null && items.get(key) instanceof String){
                store.put(key, new InputElement(key, "", (String)items.get(key))); 
            } else if(items.get(key)!= null){
                store.put(key, items.get(key)); 
            }
        }
    }
    
    /**
     * Returns null when there are no payments, no rules, no data in the first payment, or the
     * rules file fails to parse. Rules come from resources/reinit/rules.xml under the app home,
     * filtered by this service id and the target.
     */
    public static Map<String, Object> getPaymentParams(Pack pack, String to){
        if(pack == null || pack.getPayments() == null || pack.getPayments().isEmpty()){
            return null;
        }
        try{
            List<Rule> rules = RulesParser.getRules(new File(PathUtils.getAppHome() + "/resources/reinit/rules.xml"), ""+pack.getService().getId(), to);
            Map<String, Object> data = pack.getPayments().get(0).getData();
            if(rules == null || data == null){
                return null;
            }
            // Rules mutate a new map, so puts and removes do not touch the first payment's own
            // data map.
            Map<String, Object> params = new HashMap<String, Object>(data);
            for(Rule r : rules){
                r.execute(params);
            }
            return params;
        }catch(ParseException ex){
            log.error(ex);
            return null;
        }

    }
    
    /**
     * A bundle result that contains the key text is treated as a missing translation and replaced
     * by defaultValue; a real translation that happens to contain its key is replaced too.
     */
    public static String getMessage(String key, Locale locale, String defaultValue){
        String str = B.get(key, locale);
        if(str.contains(key)){
            return defaultValue;
        }
        return str;
    }
    
    /**
     * Needs a non-null pack with a sum result. The whole income becomes change, and commission,
     * out, provider out and every payment's out sum are zeroed, so income 500 yields change 500
     * and out 0.
     */
    public static void cancelPack(Pack pack){
        SumResult sumResult = pack.getSumResult();
        sumResult.setChange(sumResult.getIncome());
        sumResult.setCommission(new Sum());
        sumResult.setOut(new Sum());
        sumResult.setOutProv(new Sum());
        if(pack.getPayments()!=null)
        for(Payment p : pack.getPayments()){
            p.setSumOut(new Sum());
        }
        pack.setSumResult(sumResult);
        pack.setCancel(true);
        // Services with change-type bit 0x10 get payback type 5. All others get type 1 plus a new
        // cash-back card holding a generated PIN and the change amount.
        if(ModuleHelper.toSavePayout(pack)){
            pack .setPaybackType(5);
        }else{
            pack.setPaybackType(1);
            pack.setCbc(new CashBackCard(PinCodeGenerator.generate(), pack.getSumResult().getChange()));
        }
    }

    /**
     * Returns a copy that keeps insertion order but lacks "#sum"; the input map is unchanged and
     * null stays null.
     */
    public static Map<String, Object> clearSum(Map<String, Object> data) {
        if(data == null){
            return null;
        }
        Map<String, Object> d = new LinkedHashMap<String, Object>(data);
        d.remove("#sum");
        return d; 
    }

    /**
     * Builds a one-field numeric screen for entering a sum between derived bounds and shows it
     * through the context. The maximum starts at sum and the minimum at requireSum, which is an
     * empty Sum when null. Both bounds are then limited by the menu item's service minimum and
     * maximum.
     */
    public static void showDiffSumScreen(ScreenListener listener, CommonScreen cs, Environment env, ApplicationContext context, Sum sum, Sum requireSum, Module module) throws InitException {
        if (requireSum == null) {
            requireSum = new Sum();
        }
        UniScreenDescription isd = new UniScreenDescription();
        isd.setTitle(B.get("Provider.screen.sum.diff.title", env.getLocale()));
        isd.setDecor(ModuleHelper.DIFF_SUM_KEY);
        isd.setId("diff");
        NumericField nf = new NumericField();
        nf.setId(ModuleHelper.DIFF_SUM_KEY);
        if (AppDefaults.getInstance().getBooleanProperty("Payment.sum.diff.allow-decimals", false)) {
            nf.setKeyboard(new Keyboard(KeyboardType.Digital, '.'));
        } else {
            nf.setKeyboard(new Keyboard(KeyboardType.Digital));
        }
        nf.setDecimalCount(2);
        nf.setUnitCount(5);
        nf.setDefaultValue(null);
        Sum maxSum = sum;
        Sum minSum = requireSum;
        // Example: sum 1500, requireSum 0, service min 10 and max 1000 give min 10 and max 1000.
        if (env.getMenuItem().getService().getMinSum() != null && minSum.compareTo(env.getMenuItem().getService().getMinSum()) < 0){
            minSum = env.getMenuItem().getService().getMinSum();
        }
        if (env.getMenuItem().getService().getMaxSum() != null && maxSum.compareTo(env.getMenuItem().getService().getMaxSum()) > 0){
            maxSum = env.getMenuItem().getService().getMaxSum();
        }
        // If the service minimum pushed min above max, max is raised to min, so the range
        // collapses to one value: min 100 and max 50 become 100 and 100.
        if(minSum.compareTo(maxSum)>0){
            maxSum = minSum;
        }
        // A max whose basic sum is a whole multiple of 100 is shown without decimals, so basic sum
        // 150000 gives "1500"; otherwise the getSum() value is used as the default.
        if(maxSum.getBasicSum()%100==0){
            nf.setDefaultValue(String.valueOf(maxSum.getBasicSum() / 100));
        } else {
            nf.setDefaultValue(String.valueOf(maxSum.getSum()));
        }
        // The help pattern receives the original sum, then max, then min as arguments 0, 1 and 2.
        nf.setHelp(MessageFormat.format(B.get("Provider.screen.sum.diff.help", env.getLocale()), sum, maxSum, minSum));
        // The validator accepts only the single range from min to max, compared as floats.
        nf.setValidator(new NumericRangeValidator(Collections.singletonList(new Range((float) minSum.getSum(), (float) maxSum.getSum()))));
        isd.setSequence(new FieldSequence(Collections.singletonList(nf)));

        Map<String, ButtonInit> buttons = new HashMap<String, ButtonInit>();
        buttons.put("Prev", new ButtonInit(null));
        buttons.put("Exit", new ButtonInit(null));
        buttons.put("Next", new ButtonInit(null));
        buttons.put("PayPart", new ButtonInit(null));
        isd.setButtons(buttons);
        HashMap<String, Object> data = new HashMap<String, Object>();
        // Reading id1 needs a session pack with at least one payment; on any failure this is only
        // logged and the screen opens with whatever entries were already added.
        try {
            data.put("id1", Session.getInstance().getPack().getPayments().get(0).getData().get("id1"));
            data.put("#distrib-input", sum);
            data.put("#distrib-min", minSum);
        } catch (Exception e) {
            log.error(e, e);
        }
        cs.setListener(listener);
        // The description is passed through back-button processing before init, and the screen's
        // data comes from env plus the map built above.
        cs.init(ScreenHelper.processBack(isd, true, true), InitModuleHelper.buildScreenInit(env, data));
        context.showScreen(new ContentScreenAdapterKbr(cs)); 
    }

    /**
     * True only when the service change type has bit 0x10; a null pack or service gives false.
     */
    public static boolean toSavePayout(Pack pack) {
        return pack != null ? toSavePayout(pack.getService()) : false;
    }
    
    public static boolean toSavePayout(Service s) {
        return s != null ? (s.getChangeType() & 0x10) > 0 : false;
    }
    
    /**
     * Same as toSavePayout but tests bit 0x20, so change type 0x30 satisfies both.
     */
    public static boolean toKeeperPayout(Pack pack) {
        return pack != null? toKeeperPayout(pack.getService()) : false;
    }
    public static boolean toKeeperPayout(Service s) {
        return s != null? (s.getChangeType() & 0x20) > 0 : false;
    }

    /**
     * Runs the task synchronously on the calling thread; null is ignored.
     */
    public static void invoke(Runnable runnable) {
        if(runnable!=null){
            runnable.run();
        }
    }
    
    /**
     * Lists each cash unit as nominal=>count joined by ", " in the map's iteration order, for
     * example "100=>3, 500=>1"; a null keeper gives an empty string.
     */
    public static String formatKeeper(Keeper k){
        if(k==null){
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for(Map.Entry<CashUnit, Integer> cu : k.getCashUnits().entrySet()){
            if(sb.length()>0){
                sb.append(", ");
            }
            sb.append(cu.getKey().getNominal()).append("=>").append(cu.getValue());
        }
        return sb.toString();
    }
    
    /**
     * Read from AppDefaults on every call, default false.
     */
    public static boolean isCardRevert(){
        return AppDefaults.getInstance().getBooleanProperty("Module.processing.revertCard", false);
    }

    /**
     * Removes the card transaction keys from the payment's data map in place; all other keys
     * remain, and a null payment or data map is ignored.
     */
    public static void clearCardData(Payment p) {
        if(p==null||p.getData()==null){
            return;
        }
        p.getData().remove("auth");
        p.getData().remove("rrn");
        p.getData().remove("curr");
        p.getData().remove("merchant");
        p.getData().remove("stan");
        p.getData().remove("terminal");
        p.getData().remove("is-cashless");
        p.getData().remove("account-client");
    }

    /**
     * All four maps must be non-null. Every element flagged not-printed is removed through the
     * iterator, which avoids ConcurrentModificationException, and its key is also dropped from
     * form, view and title.
     */
    public static void clearNotPrinted(Map<String, InputElement> data, Map<String, String> form, Map<String, String> view, Map<String, String> title) {
        Iterator<Map.Entry<String, InputElement>> it = data.entrySet().iterator();
        while(it.hasNext()){
            InputElement ie = it.next().getValue();
            // flag 2: element is not printed
            if(ie.hasFlag(InputElement.FLAG_NOT_PRINTED)){
               it.remove();
               form.remove(ie.getKey());
               view.remove(ie.getKey());
               title.remove(ie.getKey());
            }
        }
    }

    /**
     * An enabled card reader is ejected and released, then any current card-module session is
     * cancelled and closed. Any throwable is swallowed, and one thrown while getting the reader
     * skips the card-module step.
     */
    public static void releaseDevices() {
        try{
            CardReader cr = CardProcessorStore.getInstance().getCardReader();
            if(cr!=null && cr.isEnabled()){
                releaseCardreder(cr);
            }
            CardModule tcm = CardModuleStore.getInstance().getCurrentSession();
            if(tcm!=null){
                releaseCardModule(tcm);
            }
        }catch(Throwable th){
            //нет ничего страшного!
        }
        
    }

    /**
     * Eject is tried on its own so a failed eject still lets disable and release run; a failure in
     * disableDevice skips release.
     */
    private static void releaseCardreder(CardReader cr) {
        try{
            cr.ejectCard();
        }catch(Throwable th){
            //ингора
        }
        try{
            cr.disableDevice();
            cr.release();
        }catch(Throwable th){
            //ингора
        }
    }

    /**
     * Only IllegalStateException from cancelOperation is ignored; any other exception reaches the
     * caller's catch, and closeSessionSafe is then skipped.
     */
    private static void releaseCardModule(CardModule tcm) {
        try{
            tcm.cancelOperation();
        }catch(IllegalStateException ex){
            //ингора
        }
        CardModuleStore.getInstance().closeSessionSafe(true);
    }

    /**
     * A rule whose service id equals serviceId is returned at once; otherwise the last rule with
     * no service id is returned. The result is null when the list is missing or nothing matches,
     * and a throwable mid-loop returns the service-less rule found so far.
     */
    public static FraudControlRule getFraudControlRule(int serviceId){
        FraudControlRule pointFcr = null;
        try{
            List<FraudControlRule> fcrs = ReferenceManager.getInstance().getFraudControlRules();
            if(fcrs == null){
                return null;
            }
            for(FraudControlRule fcr : fcrs){
                if(fcr.getIdService() == null){
                    pointFcr = fcr;
                }else{
                    if(fcr.getIdService() == serviceId){
                        return fcr;
                    }
                }
            }
            return pointFcr;
        }catch(Throwable th){
        }
        return pointFcr;
    
    }

    /**
     * An environment redirect proxy takes over completely and the result is true. Otherwise the
     * menu is searched for the service; the search includes child items unless
     * Module.input.redirect.childs is false. A found item is opened with params and gives true. A
     * missing item shows an error dialog with timeout 10 and gives false, and any exception also
     * gives false.
     */
    public static boolean redirect(int serviceId, Map<String, Object> params, Environment env, InputModuleContext context) {
        
        try {
            log.info("Requested redirect to service: "+ serviceId);
            if(env.getRedirectProxy()!=null){
                env.getRedirectProxy().redirect(serviceId, params);
                return true;
            }
            MenuByServiceIdVisitor mbsiv;
            MenuItem mi = null;
            try {
                mbsiv = new MenuByServiceIdVisitor(serviceId, AppDefaults.getInstance().getBooleanProperty("Module.input.redirect.childs", true));
                MenuUtils.processMenu(mbsiv);
                mi = mbsiv.getMenuItem();
            } catch (Exception e) {
                log.error(e, e);
            }
            if(mi != null){
                log.info("Found service: "+ mi.getService().getName());
                // The keeper is read just for the log line, yet this needs a session pack; without
                // one the exception is caught below and redirect returns false.
                Keeper k = Session.getInstance().getPack().getKeeper();
                log.info("Redirect with keeper: "+ k);
                AppEnvironment.getInstance().open(mi, params);
                return true;
            }else{
                ProblemNotifier.notifyProblem("Redirect to service " + serviceId + " not found");
                log.info("Service not found, show dialog");
                DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Error, 
                            B.get("Module.input.redirect.notfound", env.getLocale()), 10, 
                            DC.cases(8, env.getLocale()), UserCase.Ok);
                context.showDialog(dialog);
                return false;
            }
        } catch (Exception ex) {
            log.error(ex, ex);
            return false;
        }

    }
    
    /**
     * Thin wrapper: an error dialog with the given message, timeout and cases, Ok as the default
     * case.
     */
    public static void showModuleErrorDialog(ApplicationContext context, int timeout, String message, DisplayedUserCase cases[]){
        DialogScreen dlg = ComponentFactory.getInstance().createDialog(DialogType.Error, message, timeout, cases, UserCase.Ok);
        context.showDialog(dlg);
    }

     /**
      * The screen gets an Exit/Search description and an init built from env and data plus the
      * current session pack's payments. It returns false only on InitException; other exceptions
      * propagate.
      */
     public static boolean showScreen(ApplicationContext context, CommonScreen screen, Map<String, Object> data, Environment env, ScreenListener l){
        ScreenDescription sd = createSD();
        try{
            screen.setListener(l);
            ScreenInit si = InitModuleHelper.buildScreenInit(env, data);
            Pack pack = Session.getInstance().getPack();
            si.setPayments(pack.getPayments());
            screen.init(sd, si);
            context.showScreen(new ContentScreenAdapterKbr(screen));
            return true;
        }catch(InitException ex){
            log.error(ex, ex);
            return false;
        }
    }

    /**
     * The description carries only Exit and Search buttons, with no title or fields.
     */
    private static ScreenDescription createSD() {
        ScreenDescription sd = new ScreenDescription();
        Map<String, ButtonInit> buttons = new HashMap<String, ButtonInit>();
        buttons.put("Exit", new ButtonInit(null));
        buttons.put("Search", new ButtonInit(null));
        sd.setButtons(buttons);
        return sd;
    }

    public static boolean isIgnoreChangeTypes(Pack pack) {
        if(pack == null)
            return false;
        return isIgnoreChangeTypes(pack, pack.getService());
    }
    
    /**
     * True when a cancelled pack's service has flag 4194304 or a timed-out pack's service has flag
     * 8388608; null pack or service gives false.
     */
    public static boolean isIgnoreChangeTypes(Pack pack, Service s) {
        if(pack == null || s == null){
            return false;
        }        
        return (pack.isCancel() && s.isFlagExist(4194304L))
            || (pack.isTimeout() && s.isFlagExist(8388608L));
    }

    /**
     * Timeout takes priority and maps the service error change type; a cancel maps the cancel
     * change type. Neither case passes -1, which maps to 0, and a cancelled pack whose cancel
     * change type is 4 gives 2.
     */
    public static int getRecommendedChangeTypes(Pack pack) {
        if(pack== null || pack.getService() == null) {
            return 0;
        }
        if(pack.isTimeout()) {
            return srvToPackChangeType(pack.getService().getErrorChangeType());
        }
        return srvToPackChangeType(pack.isCancel()? pack.getService().getCancelChangeType() : -1);
    }

    // maps a service change type flag to the pack change type
    private static int srvToPackChangeType(int srvFlag) {
        // Only the six single-bit values are mapped; any other value, including combinations such
        // as 3, gives 0.
        switch(srvFlag){
            case 1: return 1;
            case 2: return 3;
            case 4: return 2;
            case 8: return 6;
            case 16: return 5;
            case 32: return 8;
        }
        return 0;
    }

    /**
     * Needs a session pack, whose payment tool is converted through PackUtility. Service,
     * commission, menu item, locale, start date, allowed notes and allowed coins all come from
     * env, and the first and fourth arguments are null.
     */
    public static CompleteInit createCompleteInit(Environment env, Map<String, Object> data) {
        return new CompleteInit(null, env.getMenuItem().getService(), env.getMenuItem().getCommission(), null, data, env.getLocale(), 
                    env.getDateOfStartPayment(), PackUtility.getPaymentTool(Session.getInstance().getPack().getPaymentTool()), env.getMenuItem(),
                env.getAllowedNotes(), env.getAllowedCoins());
    }
}

/*
 * Runs a coffee bonus sale on the terminal, moving through a chain of screens. A start check keeps
 * only promos that are active now, then hands a status task to the coffee context's executor; on
 * success the bonus info screen appears, and on failure an error dialog ends the module. From the
 * info screen, Next builds a service selector from configured or promo service ids, and a chosen
 * service goes to PaymentHelper with the whole module chain. A drink selector and a sugar screen
 * feed the chosen drink into that payment data. Each screen listener first saves the screen's
 * cancel runnable so that _restore and later steps can invoke it.
 */
package ru.torteza.module.input.ntscoffee;

import coffee.machine.model.Drink;
import coffee.machine.model.Ingredient;

import i18n.B;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import ru.torteza.app.ProblemNotifier;
import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.app.context.ApplicationContext;
import ru.torteza.app.context.PaymentHelper;
import ru.torteza.application.ContentScreenAdapter;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.gui.utils.menu.MenuByServiceIdSetVisitor;
import ru.torteza.gui.utils.menu.MenuUtils;
import ru.torteza.gui2.screen.ActionType;
import ru.torteza.gui2.screen.CommonScreen;
import ru.torteza.gui2.screen.CommonScreenStore;
import ru.torteza.gui2.screen.ScreenAdapter;
import ru.torteza.gui2.screen.ScreenHelper;
import ru.torteza.input.model.Data;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.TransactionSum;
import ru.torteza.input.model.field.FieldSequence;
import ru.torteza.input.model.field.IdentityField;
import ru.torteza.input.model.field.InitException;
import ru.torteza.input.model.field.numeric.NumericField;
import ru.torteza.input.model.field.numeric.Range;
import ru.torteza.input.model.field.selector.SelectorField;
import ru.torteza.input.model.field.selector.SelectorItem;
import ru.torteza.input.model.field.selector.StaticStore;
import ru.torteza.input.model.field.text.DigitalFilter;
import ru.torteza.input.model.field.text.Keyboard;
import ru.torteza.input.model.field.text.KeyboardType;
import ru.torteza.input.model.field.text.NumericRangeValidator;
import ru.torteza.input.model.field.text.VoidFormatter;
import ru.torteza.input.model.field.text.VoidModificator;
import ru.torteza.input.model.screen.ButtonInit;
import ru.torteza.input.model.screen.description.InfoScreenDescription;
import ru.torteza.input.model.screen.description.ScreenDescription;
import ru.torteza.input.model.screen.description.SumScreenDescription;
import ru.torteza.media.MediaPlayer;
import ru.torteza.module.ModuleHelper;
import ru.torteza.module.Restorable;
import ru.torteza.module.completive.CompletiveModule;
import ru.torteza.module.ending.EndingModule;
import ru.torteza.module.input.BaseInputModule;
import ru.torteza.module.input.DescriptionException;
import ru.torteza.module.input.Environment;
import ru.torteza.module.input.InitModuleHelper;
import ru.torteza.module.input.ModuleInitException;
import ru.torteza.module.payment.PaymentModule;
import ru.torteza.module.payout.PayoutModule;
import ru.torteza.module.present.PresentModule;
import ru.torteza.module.print.PrintModule;
import ru.torteza.module.processing.ProcessingModule;
import ru.torteza.module.reinit.ReinitModule;
import ru.torteza.reference.adv.Promo;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.system.util.ErrorStringUtil;

public class NtsCoffeeBonusInputModule extends BaseInputModule {

    /**
     * Key under which each service selector item carries its MenuItem; LocalSelectServiceListener
     * reads the chosen item back from the action data with the same key.
     */
    private static final String MENU_ITEM_KEY = "menu-item";
    private Environment environment;
    private Restorable parent;
    /**
     * Drinks offered on the product selector, keyed by string; null means no list is loaded, and
     * toShowShelfProducts then shows an error instead of a screen.
     */
    private Map<String, Drink> drinks;
    /**
     * Last screen shown by any toShow method; _restore puts this same screen back on display.
     */
    private CommonScreen currentScreen;
    /**
     * One listener instance for the whole module, handed to each StatusTask so its outcome comes
     * back as a screen change or an error.
     */
    private final StatusActionListener statusActionListener = new LocalStatusListener();
    private Locale locale;
    /**
     * Drink picked on the product selector; it is later placed in the payment data when a service
     * is chosen.
     */
    private Drink currentDrink;
    /**
     * Built once per module instance; it supplies the executor that runs the start-up status task.
     */
    private final CoffeeContextStub coffeeContext;
    
    // constructors --------------------------------------------------------------------------------------------------

    public NtsCoffeeBonusInputModule(ApplicationContext context) {
        super(context);
        coffeeContext = new CoffeeContextStub(context);
    }
    
    // base input module overriding ----------------------------------------------------------------------------------

    @Override
    protected void _start(Environment environment, Restorable parent)
            throws DescriptionException, ModuleInitException {
        log.info("Start coffee sale");
        locale = environment.getLocale();
        this.environment = environment;
        this.parent = parent;
        // Cleared at every start so drinks from an earlier run are not offered again.
        drinks = null;

        // With no current promo, the error dialog is shown and no status task is queued; closing
        // that dialog cancels the module.
        List<Promo> promos = getCurrentPromos();
        if (promos.isEmpty()) {
            showError(B.get("Module.input.coffee.error.no-promos", locale));
            return;
        }

        // The task runs on the executor, so _start returns at once; the status outcome reaches
        // LocalStatusListener, which shows the info screen or an error.
        coffeeContext.getTaskExecutor().execute(new StatusTask(statusActionListener,
                B.get("Module.input.coffee.request.wait", locale), 2, locale));
    }

    /**
     * Keeps a promo only when its begin time is set and is not after now, its end is unset or not
     * before now, and its prize type is 1. Example: begin 09:00, end 18:00, now 12:00, type 1 is
     * kept; a promo with no begin time is always skipped.
     */
    private List<Promo> getCurrentPromos() {
        List<Promo> promos = new LinkedList<Promo>();
        SimpleDateFormat dfs = new SimpleDateFormat("HH:mm:ss");
        if (environment.getPromos() != null) {
            Date cur = new Date();
            for (Promo p : environment.getPromos()) {
                if (p.getBegin() == null || p.getBegin().after(cur)) continue;
                if (p.getEnd() == null || !p.getEnd().before(cur))
                    if (p.getPrizeType() == 1) promos.add(p);
            }
        }
        return promos;
    }

    @Override
    protected void _restore() {
        // Releases the cancel runnable saved by the last screen action before showing the saved
        // screen again.
        ModuleHelper.invoke(cancelListener);
        context.showScreen(new ContentScreenAdapter(currentScreen));
    }

    @Override
    protected SumScreenDescription _createSSD(Environment environment) {
        // This module builds its own screens, and a call here throws
        // UnsupportedOperationException.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    // private actions -----------------------------------------------------------------------------------------------

    private void toShowBonusInfoScreen() {
        InfoScreenDescription sd = new InfoScreenDescription("info-coffee-bonus");
        sd.setTitle(B.get("Module.input.coffee.promo.title", locale));
        sd.setDecor("simple");
        sd.setInfo(B.get("Module.input.coffee.promo.text", locale));
        sd.setButtons(InitModuleHelper.createKeyMap());
        // The screen implementation is looked up by the description's type, so the info
        // description and the screen store must agree on that type.
        CommonScreen cs = CommonScreenStore.getScreen(sd.getType());

        try {
            // On InitException the failure is only logged and neither the screen nor currentScreen
            // changes, so the user stays on the previous display.
            cs.init(sd, InitModuleHelper.buildScreenInit(environment, new HashMap<String, Object>()));

            cs.setListener(new LocalInfoBonusListener());
            context.showScreen(new ContentScreenAdapter(cs));
            // Set only after a successful show, so _restore never returns to a screen that failed
            // to initialise.
            currentScreen = cs;
        } catch (InitException ex) {
            log.info(ex, ex);
        }
    }

    private void toShowShelfProducts() {
        // show page
        log.info("Show select products screen");
        if (drinks != null) {
            List<SelectorItem> items = new LinkedList<SelectorItem>();
            for (Drink d : drinks.values()) {
                // The label is the drink name and the value is its id, both turned into strings by
                // concatenation with an empty string.
                SelectorItem si = new SelectorItem("" + d.getNameDrink(), "" + d.getId());
                Map<String, Object> localData = new HashMap<String, Object>();
                // The Drink object travels with the item under this key;
                // LocalSelectProductListener takes it back from the action data when Next is
                // pressed.
                localData.put("#coffee.bonus.drink", d);
                si.setCustomData(localData);

                si.setData(new Data());
                // The drink cost is narrowed to float for the item's transaction sum.
                si.getData().setSum(new TransactionSum((float) d.getCost()));

                items.add(si);
            }
            SelectorField sf = new SelectorField();
            sf.setStore(new StaticStore(items));

            List<IdentityField> fields = new LinkedList<IdentityField>();
            fields.add(sf);
            ScreenDescription sd = new ScreenDescription("selector-coffee");
            sd.setTitle(B.get("Module.input.coffee.products.title", locale));
            sd.setDecor("coffee-image");
            sd.setSequence(new FieldSequence(fields));
            sd.setButtons(InitModuleHelper.createKeyMap());
            CommonScreen cs = CommonScreenStore.getScreen(sd.getType());

            try {
                cs.init(sd, InitModuleHelper.buildScreenInit(environment, new HashMap<String, Object>()));

                cs.setListener(new LocalSelectProductListener());
                context.showScreen(new ContentScreenAdapter(cs));
                currentScreen = cs;
                MediaPlayer.getInstance().play("select_drink.mp3");
            } catch (InitException ex) {
                log.info(ex, ex);
            }
        } else {
            showError(B.get("Module.input.coffee.products.empty", locale));
        }
    }

    private void toShowProductPage(Drink drink) {
        // show page
        if (drink != null) {
            Keyboard kbr = new Keyboard(KeyboardType.Digital);

            NumericField nf = new NumericField();
            nf.setId("sugar");
            nf.setTitle(B.get("Module.input.coffee.sugar.amount", locale));
            nf.setKeyboard(kbr);
            nf.setFilter(new DigitalFilter(false));
            nf.setFormatter(new VoidFormatter());
            nf.setDataFormatter(new VoidFormatter());
            nf.setModificator(new VoidModificator());
            // Accepts only values in the range 0.0 to 6.0.
            nf.setValidator(new NumericRangeValidator(Collections.singletonList(new Range(0.0f, 6.0f))));

            nf.setUnitCount(1);
            nf.setDecimalCount(1);
            // A drink that needs sugar starts at "2"; any other drink starts at its own stored
            // sugar value, for example 0 giving "0".
            nf.setDefaultValue((drink).isNeedSugar() ? "2" : String.valueOf(drink.getSugar()));

            FieldSequence fs = new FieldSequence();
            fs.setFields(Arrays.asList(new IdentityField[] {nf }));

            ScreenDescription sd = new ScreenDescription();
            sd.setTitle(drink.getFullNameDrink());
            sd.setSequence(fs);
            Map<String, ButtonInit> buttons = new HashMap<String, ButtonInit>();
            // Prev, Exit and Next are the three actions LocalSelectSugarListener handles on this
            // screen.
            buttons.put("Prev", new ButtonInit(null));
            buttons.put("Exit", new ButtonInit(null));
            buttons.put("Next", new ButtonInit(null));
            sd.setButtons(buttons);

            CommonScreen cs = CommonScreenStore.getScreen("coffee-info");

            try {
                HashMap<String, Object> hashMap = new HashMap<String, Object>();
                // These entries are handed to the screen through the init map together with the
                // sugar flag and drink id.
                hashMap.put("#sugar", drink.isNeedSugar());
                hashMap.put("#drink-id", String.valueOf(drink.getId()));
                List<String> ings = new LinkedList<String>();
                if (drink.getIngredients() != null)
                    for (Ingredient i: drink.getIngredients()) {
                        // Element 0 is shown as the name and element 1 after the amount, so a name
                        // pair of Milk and g with amount 10 gives "Milk: 10 g"; ingredients
                        // without a name pair are left out.
                        String [] name = CoffeeHelper.getIngredientName(i.getId());
                        if (name == null) continue;
                        ings.add(name[0]+": "+i.getAmount()+" "+name[1]);
                    }
                hashMap.put("#ingredients", ings);
                // processBack is told whether a parent module exists, so the back handling of the
                // description depends on how this module was started.
                cs.init(ScreenHelper.processBack(sd, true, parent != null), InitModuleHelper.buildScreenInit(environment,
                        hashMap));
                cs.setListener(new LocalSelectSugarListener(drink));

                context.showScreen(new ContentScreenAdapter(cs));
                currentScreen = cs;
                MediaPlayer.getInstance().play("select_sugar.mp3");
            } catch (InitException ex) {
                log.info(ex, ex);
            }
        } else {
            showError(B.get("Module.input.coffee.products.notset", locale));
        }
    }

    /**
     * Service ids come from the Coffee.promo.services setting when it is present; otherwise the
     * services of all current promos are merged. The setting therefore overrides the promos
     * entirely.
     */
    private void toShowServicesScreen() {
        List<Promo> promos = getCurrentPromos();
        Set<Integer> srvs = new HashSet<Integer>();
        String services = AppDefaults.getInstance().getStringValue("Coffee.promo.services",null);
        if (services != null) {
            // Example: "12, 7,x" gives ids 12 and 7; entries are trimmed, unparsable ones are
            // skipped, and the set drops duplicates.
            String[] split = services.split(",");
            for (String service : split) {
                try {
                    srvs.add(Integer.parseInt(service.trim()));
                } catch (Exception e) {
                    continue;
                }
            }
        } else {
            for (Promo p : promos) {
                // Duplicate ids across several promos collapse into one entry because srvs is a
                // set.
                String[] split = p.getServices().split(",");
                for (String service : split) {
                    try {
                        srvs.add(Integer.parseInt(service.trim()));
                    } catch (Exception e) {
                        continue;
                    }
                }
            }
        }
        MenuByServiceIdSetVisitor mv = new MenuByServiceIdSetVisitor(srvs);
        // The visitor walks the menu and collects the menu items whose service id is in srvs.
        MenuUtils.processMenu(mv);

        List<MenuItem> menuItems = mv.getMenuItem();
        MenuItem[] mis = new MenuItem[menuItems.size()];
        menuItems.toArray(mis);
        // Items are ordered by ascending sort order through LocalComparator; Arrays.sort on
        // objects is stable, so items with equal order keep the order the visitor produced.
        Arrays.sort(mis, new LocalComparator());
        List<SelectorItem> items = new LinkedList<SelectorItem>();
        for (MenuItem mi : mis) {
            // The service id is used both as the value and as the third constructor argument, and
            // the service image is passed with it.
            SelectorItem si = new SelectorItem(mi.getService().getName(), "" + mi.getService().getId(),
                    "" + mi.getService().getId(), mi.getService().getImage(), true);
            Map<String, Object> data = new HashMap<String, Object>();
            data.put(MENU_ITEM_KEY, mi);
            si.setCustomData(data);
            si.setData(new Data());

            items.add(si);
        }
        SelectorField sf = new SelectorField();
        sf.setStore(new StaticStore(items));

        List<IdentityField> fields = new LinkedList<IdentityField>();
        fields.add(sf);
        ScreenDescription sd = new ScreenDescription("selector");
        sd.setTitle(B.get("Module.input.coffee.services.title", locale));
        sd.setDecor("coffee-menu");
        sd.setSequence(new FieldSequence(fields));
        sd.setButtons(InitModuleHelper.createKeyMap());
        CommonScreen cs = CommonScreenStore.getScreen(sd.getType());

        try {
            cs.init(sd, InitModuleHelper.buildScreenInit(environment, new HashMap<String, Object>()));

            cs.setListener(new LocalSelectServiceListener());
            context.showScreen(new ContentScreenAdapter(cs));
            currentScreen = cs;
        } catch (InitException ex) {
            log.info(ex, ex);
        }
    }

    private class LocalInfoBonusListener extends ScreenAdapter {
        @Override
        public final void onAction(String action , Map<String, Object> data , Runnable cancelListener) {
            NtsCoffeeBonusInputModule.this.cancelListener = cancelListener;
            // Both Prev and Exit cancel the module, because the info screen is the first screen of
            // the flow.
            if (ActionType.isPrev(action) || ActionType.isExit(action)) {
                cancel(null);
           } else if (ActionType.isNext(action)) {
                // Next always leads to the service selector; the drink selector is not shown on
                // this path.
                toShowServicesScreen();
           }
        }

        public void onLocale(Locale locale) {
            if (environment != null) {
                environment.setLocale(locale);
            }
        }

    }

    private class LocalSelectProductListener extends ScreenAdapter {
        
        // action listener -------------------------------------------------------------------------------------------

        public final void onAction(String action , Map<String, Object> data , Runnable cancelListener) {
            NtsCoffeeBonusInputModule.this.cancelListener = cancelListener;
            log.info("Selector action: action = " + action);
            log.info("Data: " + data);

            if (ActionType.isPrev(action)) {
                // Prev returns to the info screen rather than to a previous selector.
                toShowBonusInfoScreen();
            } else if (ActionType.isExit(action)) {
                cancel(null);
            } else if (ActionType.isNext(action)) {
                // The drink comes from the item's custom data, stored under the same key in
                // toShowShelfProducts.
                Drink drink = (Drink)data.get("#coffee.bonus.drink");
                currentDrink = drink;
                // An unavailable drink opens a dialog instead of the sugar screen; closing that
                // dialog invokes the cancel runnable passed to this action.
                if (drink.isAvailable()) {
                    toShowProductPage(drink);
                } else {
                    log.info("Show warning screen.");
                    log.info("" + drink.getNameDrink() + " is not available for prepare");
                    DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Custom,
                            B.get("Module.input.coffee.drink.available.false", locale), 3,
                            DC.cases(8, locale), UserCase.Ok);
                    dialog.addListener(new DialogListener() {
                        public void dialogClosed(UserCase userCase) {
                            ModuleHelper.invoke(cancelListener);
                        }
                    });
                    context.showDialog(dialog);
                }
            }
            // Runs after every action handled here, including Prev and Exit.
            ModuleHelper.invoke(cancelListener);
        }

        public void onLocale(Locale locale) {
            if (environment != null) {
                environment.setLocale(locale);
            }
        }
    }

    private class LocalSelectServiceListener extends ScreenAdapter {
        @Override
        public final void onAction(String action , Map<String, Object> data , Runnable cancelListener) {
            NtsCoffeeBonusInputModule.this.cancelListener = cancelListener;
            log.info("Selector action: action = " + action);
            log.info("Data: " + data);
            if (ActionType.isPrev(action)) {
                toShowBonusInfoScreen();
            } else if (ActionType.isExit(action)) {
                cancel(null);
            } else if (ActionType.isNext(action)) {
                // The chosen MenuItem is the one stored on the selector item under MENU_ITEM_KEY
                // in toShowServicesScreen.
                MenuItem menuItem = (MenuItem)data.get(MENU_ITEM_KEY);
                Map<String , Object> pd = new HashMap<String , Object>();
                // The drink travels to the payment chain under the same key that the drink
                // selector items use.
                pd.put("#coffee.bonus.drink", currentDrink);

                PaymentModule paymentModule = environment.getPaymentModule();
                PayoutModule payoutModule = environment.getPayoutModule();
                ProcessingModule processingModule = environment.getProcessingModule();
                PrintModule printModule = environment.getPrintModule();
                EndingModule endingModule = environment.getEndingModule();
                ReinitModule reinitModule = environment.getReinitModule();
                PresentModule presentModule = environment.getPresentModule();
                CompletiveModule completiveModule = environment.getCompletiveModule();
                // This module is passed in with every downstream module taken from the
                // environment, the current locale and the printer error flag, so the payment flow
                // can come back to this module.
                PaymentHelper.run(menuItem, (ApplicationContext)context, environment.getLocale(),
                        NtsCoffeeBonusInputModule.this, paymentModule, payoutModule, processingModule, printModule,
                        endingModule, reinitModule, presentModule, completiveModule, environment.isPrinterError(),
                        pd, null);
                // The saved cancel runnable is released once the payment flow has been started.
                ModuleHelper.invoke(cancelListener);
            }
        }
    }
        
    private class LocalSelectSugarListener extends ScreenAdapter {

        /**
         * Fixed when the sugar screen is built, so Next always updates the drink that screen was
         * shown for.
         */
        private Drink drink;

        // constructors ------------------------------------------------------------------------------------------------

        private LocalSelectSugarListener(Drink drink) {
            this.drink = drink;
        }

        // action listener -------------------------------------------------------------------------------------------

        @Override
        public void onAction(String action , Map<String, Object> data , Runnable cancelListener) {
            NtsCoffeeBonusInputModule.this.cancelListener = cancelListener;
            log.info("Selector action: action = " + action + ", data = " + data);
            log.info("Data: " + data);
            if (ActionType.isPrev(action)) {
                // Prev rebuilds the drink selector from the drinks map rather than restoring an
                // earlier screen object.
                NtsCoffeeBonusInputModule.this.toShowShelfProducts();
            } else if (ActionType.isExit(action)) {
                NtsCoffeeBonusInputModule.this.cancel(null);
            } else if (ActionType.isNext(action)) {
                if (drink != null) {
                    InputElement inputElement = (InputElement)data.get("sugar");
                    // The entered value must parse as a whole number; Integer.parseInt throws
                    // NumberFormatException otherwise, before the drink is changed.
                    int amountSugar = Integer.parseInt(inputElement.getValue());
                    // The sugar amount is written straight into the shared Drink object, which is
                    // the same object later put into the payment data.
                    drink.setSugar(amountSugar);
                    toShowServicesScreen();
                }
            }
        }

        public void onLocale(Locale locale) {
            if (environment != null) {
                environment.setLocale(locale);
            }
        }
    }
    
    /**
     * Reports the problem through ProblemNotifier once and then shows a dialog whose only answer
     * is Ok; the message text is derived from the given object for each use.
     */
    private void showError(Object object) {
        ProblemNotifier.notifyProblemOnce(ErrorStringUtil.getErrorEventMessageByObject(object));
        log.info("Show  error screen");
        DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Custom,
                ErrorStringUtil.getErrorDialogMessageByObject(locale, object), 10, DC.cases(1),
                UserCase.Ok);
        // Closing the error dialog always cancels the module, whatever screen was shown before.
        dialog.addListener(new LocalExitDialogListener());
        context.showDialog(dialog);
    }

    // local actions -------------------------------------------------------------------------------------------------


    private class LocalExitDialogListener implements DialogListener {
        public void dialogClosed(UserCase userCase) {
            cancel(null);
        }
    }

    private class LocalStatusListener implements StatusActionListener {
        public void onSuccess() {
            // A successful status check is the only path in this module that opens the bonus info
            // screen from start-up.
            toShowBonusInfoScreen();
        }

        public void onError(Object object) {
            showError(object);
        }
    }

    private class LocalComparator implements Comparator<MenuItem> {
        /**
         * Orders menu items by ascending sort order with nulls first. Example: sort orders 3 and 5
         * return -1, 5 and 3 return 1, equal orders return 0, and a null against a non-null item
         * returns -1.
         */
        public int compare(MenuItem o1, MenuItem o2) {
            if (o1 == null && o2 == null) return 0;
            if (o1 != null && o2 == null) return 1;
            if (o1 == null && o2 != null) return -1;
            if (o1.getSortOrder() == o2.getSortOrder()) return 0;
            if (o1.getSortOrder() < o2.getSortOrder()) return -1;
            else return 1;
        }
    }
}

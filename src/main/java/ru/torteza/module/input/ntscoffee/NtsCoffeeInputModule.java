/*
 * Runs a coffee sale on the coffee machine: it checks the machine status, loads the drinks and
 * keeps those linked to a menu item by a "drink-id" property, lets the customer pick a drink,
 * sugar and topping, asks about a cup, then hands the order to payment. Each machine call runs as
 * a Task on the coffee context's executor, and its onResult callback opens the next step, so the
 * steps form a fixed chain: status, drinks, selector, toppings, product page, cup question,
 * payment. The fields drinks, toppings, menuItems, currentMenuItem and currentScreen carry state
 * between those steps, so toppings must be loaded before the product page or payment step reads
 * it. Failures go through showError, whose dialog cancels the module when closed.
 */
package ru.torteza.module.input.ntscoffee;

import coffee.machine.api.CoffeeMachine;
import coffee.machine.model.Drink;
import coffee.machine.model.Ingredient;
import coffee.machine.model.StatusCM;
import coffee.machine.model.Topping;

import i18n.B;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import ru.torteza.app.ProblemNotifier;
import ru.torteza.app.context.ApplicationContext;
import ru.torteza.app.task.Task;
import ru.torteza.application.ContentScreenAdapter;
import ru.torteza.cash.Sum;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.gui.utils.menu.MenuByPropertyVisitor;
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
import ru.torteza.input.model.screen.description.ScreenDescription;
import ru.torteza.input.model.screen.description.SumScreenDescription;
import ru.torteza.media.MediaPlayer;
import ru.torteza.module.ModuleHelper;
import ru.torteza.module.Restorable;
import ru.torteza.module.input.BaseInputModule;
import ru.torteza.module.input.DescriptionException;
import ru.torteza.module.input.Environment;
import ru.torteza.module.input.InitModuleHelper;
import ru.torteza.module.input.ModuleInitException;
import ru.torteza.reference.menu.MenuItem;

public class NtsCoffeeInputModule extends BaseInputModule {

    private Environment environment;
    private Restorable parent;
    /**
     * Drinks returned by the machine, narrowed in GetDrinksTask to those matched by a menu item;
     * null until that task succeeds.
     */
    private Map<String, Drink> drinks;
    /**
     * Toppings by slot number 0 to 3, where slot 0 is an empty Topping; replaced by
     * GetToppingsTask each time a drink is chosen.
     */
    private Map<Integer, Topping> toppings;
    /**
     * Last screen shown by this module; _restore shows it again.
     */
    private CommonScreen currentScreen;
    /**
     * Receives the outcome of the StatusTask started in _start: success starts loading drinks,
     * error shows the error dialog.
     */
    private StatusActionListener statusActionListener = new LocalStatusListener();
    private Locale locale;
    private CoffeeContextStub coffeeContext;
    /**
     * Payment module name from the menu item's service, or null when any level is missing or the
     * name is empty.
     */
    private String paymentModuleName;
    /**
     * Menu items that carry a "drink-id" property, collected in GetDrinksTask and searched when a
     * drink page opens.
     */
    private List<MenuItem> menuItems;
    /**
     * Menu item whose "drink-id" equals the chosen drink's id; when null, payment uses the drink
     * name and passes no service or commission.
     */
    private MenuItem currentMenuItem;
    /**
     * Field id of the topping number, used both to build the product page and to read its action
     * data.
     */
    private static final String TOPPING_NO = "toppingNo";

    public NtsCoffeeInputModule(ApplicationContext context) {
        super(context);
        // Created once per module; its task executor runs every machine request below.
        coffeeContext = new CoffeeContextStub(context);
    }

    @Override
    protected void _start(Environment environment, Restorable parent) throws DescriptionException,
            ModuleInitException {
        log.info("Start coffee sale");
        // Read once at start; all later text lookups in this module use this field.
        locale = environment.getLocale();
        environment.setProcessingModule(new NtsCoffeeProcessingModule((ApplicationContext) context));
        this.environment = environment;
        this.parent = parent;
        // First link of the chain: the status check runs off the screen thread, and
        // LocalStatusListener decides whether drinks are loaded next.
        coffeeContext.getTaskExecutor().execute(
                new StatusTask(statusActionListener, B.get(
                        "Module.input.coffee.request.wait", locale), 2, locale));
        paymentModuleName = null;
        // Each level is null-checked in turn, so any missing link, or an empty name, leaves
        // paymentModuleName null.
        if (environment.getMenuItem() != null && environment.getMenuItem().getService() != null
                && environment.getMenuItem().getService().getModules() != null
                && environment.getMenuItem().getService().getModules().getPayment() != null
                && !environment.getMenuItem().getService().getModules().getPayment().isEmpty()) {
            paymentModuleName = environment.getMenuItem().getService().getModules().getPayment();
        }
        log.info("Redirect data: " + environment.getInitData());
    }

    @Override
    protected void _restore() {
        // Runs the cancel runnable saved by the last screen action before showing the last screen
        // again.
        ModuleHelper.invoke(cancelListener);
        context.showScreen(new ContentScreenAdapter(currentScreen));
    }

    @Override
    protected SumScreenDescription _createSSD(final Environment environment) {
        SumScreenDescription ssd = new SumScreenDescription();
        // Type of the sum screen used when toPreparePayments calls createSSD.
        ssd.setType("sum-coffee");
        return ssd;
    }

    /**
     * Builds one selector item per drink, each carrying the Drink under "#coffee.drink" so
     * LocalSelectProductListener can read it back from the action data; a null or empty map shows
     * an error dialog instead, which cancels the module.
     */
    private void toShowShelfProducts() {
        log.info("Show select products screen");
        if (drinks != null && !drinks.isEmpty()) {
            List<SelectorItem> items = new LinkedList<SelectorItem>();
            for (Drink d : drinks.values()) {
                // Item label is the drink name and its value is the id as a string, e.g. id 7
                // gives "7".
                SelectorItem si = new SelectorItem(d.getNameDrink(), Integer.toString(d.getId()));
                Map<String, Object> data = new HashMap<String, Object>();
                data.put("#coffee.drink", d);
                si.setCustomData(data);
                si.setData(new Data());
                // The drink cost is cast to float for the item's transaction sum.
                si.getData().setSum(new TransactionSum((float) d.getCost()));
                items.add(si);
            }
            SelectorField sf = new SelectorField();
            sf.setStore(new StaticStore(items));
            List<IdentityField> fields = new LinkedList<IdentityField>();
            fields.add(sf);
            ScreenDescription sd = new ScreenDescription("selector-coffee");
            sd.setTitle(B.get("Module.input.coffee.products.title", locale));
            // Service property chooses the screen decor; when it is absent "coffee-image" is used.
            // This line needs the environment's menu item and its service to be present.
            String coffeeSelectorType = environment.getMenuItem().getService()
                    .getProperties().get("coffee_selector_type");
            log.info("Received decor from the service " + coffeeSelectorType);
            String decor = (coffeeSelectorType != null) ? coffeeSelectorType : "coffee-image";
            log.info("Set decor " + decor);
            if ("cashless-auto".equals(paymentModuleName)) {
                sd.setDecor(decor);
            } else {
                sd.setDecor(decor);
            }
            sd.setSequence(new FieldSequence(fields));
            sd.setButtons(InitModuleHelper.createKeyMap());
            // The screen is taken from the store by type, initialised, given its listener and
            // shown; currentScreen is set only after showing, so an InitException leaves the
            // earlier screen recorded.
            CommonScreen cs = CommonScreenStore.getScreen(sd.getType());
            try {
                cs.init(sd, InitModuleHelper.buildScreenInit(environment, new HashMap<String, Object>()));
                cs.setListener(new LocalSelectProductListener());
                context.showScreen(new ContentScreenAdapter(cs));
                currentScreen = cs;
                MediaPlayer.getInstance().play("select_drink.mp3");
            } catch (InitException ex) {
                // Init failure is only logged, so no selector is shown.
                log.info(ex, ex);
            }
        } else {
            showError(B.get("Module.input.coffee.products.empty", locale));
        }
    }

    /**
     * Builds the sugar and topping page for the chosen drink and records its matching menu item.
     * Example: a drink with toppingNoByRecipe 2 opens "coffee-info-topping" with the topping field
     * preset to 2; with 0 it opens "coffee-info".
     */
    private void toShowProductPage(Drink drink) {
        currentMenuItem = null;
        if (drink != null) {
            // Linear search, first match wins; menuItems must already be set by GetDrinksTask.
            for (MenuItem mi : menuItems) {
                if (Integer.toString(drink.getId()).equals(mi.getService().getProperties().get("drink-id"))) {
                    currentMenuItem = mi;
                    break;
                }
            }
            Keyboard kbr = new Keyboard(KeyboardType.Digital);
            NumericField nf = new NumericField();
            nf.setId("sugar");
            nf.setTitle(B.get("Module.input.coffee.sugar.amount", locale)); //сахар
            nf.setKeyboard(kbr);
            nf.setFilter(new DigitalFilter(false));
            nf.setFormatter(new VoidFormatter());
            nf.setDataFormatter(new VoidFormatter());
            nf.setModificator(new VoidModificator());
            // Sugar value is checked against Range(0, 6).
            nf.setValidator(new NumericRangeValidator(Collections.singletonList(new Range(0, 6))));
            nf.setUnitCount(1);
            nf.setDecimalCount(1);
            // Preset sugar is "2" when the drink needs sugar, otherwise the drink's stored sugar
            // value, e.g. 0 gives "0".
            nf.setDefaultValue(drink.isNeedSugar() ? "2" : String.valueOf(drink.getSugar()));

            NumericField nfT = new NumericField();
            nfT.setId(TOPPING_NO);
            nfT.setTitle("Topping");
            nfT.setKeyboard(kbr);
            nfT.setFilter(new DigitalFilter(false));
            nfT.setFormatter(new VoidFormatter());
            nfT.setDataFormatter(new VoidFormatter());
            nfT.setModificator(new VoidModificator());
            // Topping number is checked against Range(0, 3), the same slots that GetToppingsTask
            // fills.
            nfT.setValidator(new NumericRangeValidator(Collections.singletonList(new Range(0, 3))));
            nfT.setUnitCount(1);
            nfT.setDecimalCount(1);
            nfT.setDefaultValue(String.valueOf(drink.getToppingNoByRecipe()));

            FieldSequence fs = new FieldSequence();
            // Sugar comes before topping; both fields share one digital keyboard.
            fs.setFields(Arrays.asList(new IdentityField[]{nf, nfT}));
            ScreenDescription sd = new ScreenDescription();
            sd.setTitle(drink.getFullNameDrink());
            sd.setSequence(fs);
            Map<String, ButtonInit> buttons = new HashMap<String, ButtonInit>();
            buttons.put("Prev", new ButtonInit(null));
            buttons.put("Exit", new ButtonInit(null));
            buttons.put("Next", new ButtonInit(null));
            // Prev, Exit and Next are the actions LocalSelectSugarListener handles.
            sd.setButtons(buttons);
            String screenType = "coffee-info";
            // The topping screen is used only when the recipe names a topping slot; the topping
            // field stays in the sequence either way, but the listener reads it only in this case.
            if (drink.getToppingNoByRecipe()!=0)
            {
                screenType="coffee-info-topping";
            }
            CommonScreen cs = CommonScreenStore.getScreen(screenType);
            try {
                HashMap<String, Object> hashMap = new HashMap<String, Object>();
                // Screen-init entries with a "#" prefix pass the sugar flag, drink id, ingredient
                // lines and topping map to the screen.
                hashMap.put("#sugar", drink.isNeedSugar());
                hashMap.put("#drink-id", String.valueOf(drink.getId()));
                List<String> ings = new LinkedList<String>();
                if (drink.getIngredients() != null) {
                    for (Ingredient i : drink.getIngredients()) {
                        // The helper returns a name and a unit; ids it does not know give null and
                        // are left out. Example: amount 12 gives "name: 12 unit".
                        String[] name = CoffeeHelper.getIngredientName(i.getId());
                        if (name == null) {
                            continue;
                        }
                        ings.add(name[0] + ": " + i.getAmount() + " " + name[1]);
                    }
                }
                hashMap.put("#ingredients", ings);
                hashMap.put("#toppings", toppings);
                // processBack is told whether a parent module exists.
                cs.init(ScreenHelper.processBack(sd, true, parent != null), InitModuleHelper.buildScreenInit(environment, hashMap));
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
     * Handles the drink selector: back and exit cancel the module, Next goes on to the toppings
     * request or an unavailable warning.
     */
    private class LocalSelectProductListener extends ScreenAdapter {

        @Override
        public final void onAction(String action, Map<String, Object> data, Runnable cancelListener) {
            // Saved so _restore and later dialogs can run the cancel step of this action.
            NtsCoffeeInputModule.this.cancelListener = cancelListener;
            log.info("Selector action: action = " + action);
            log.info("Data: " + data);
            if (ActionType.isPrev(action) || ActionType.isExit(action)) {
                // Prev and Exit both leave the module from the selector, since it is the first
                // screen.
                cancel(null);
            } else if (ActionType.isNext(action)) {
                // Drink put into the item's custom data by toShowShelfProducts.
                Drink drink = (Drink) data.get("#coffee.drink");
                // Available drinks go on to load toppings; an unavailable drink shows a warning
                // whose closing runs this action's cancel runnable.
                if (drink.isAvailable())
                    coffeeContext.getTaskExecutor().execute(new GetToppingsTask(drink));
                else  {
                    log.info("Show warning screen."); 
                    log.info("" + drink.getNameDrink() + " is not available for prepare");
                    DialogScreen dialog = ComponentFactory.getInstance().createDialog(
                            DialogType.Custom,
                            B.get("Module.input.coffee.drink.available.false", locale),
                            3,
                            DC.cases(8, locale),
                            UserCase.Ok);
                    dialog.addListener(new DialogListener() {
                        public void dialogClosed(UserCase userCase) {
                            ModuleHelper.invoke(cancelListener);
                        }
                    });
                    context.showDialog(dialog);
                }    
            }
        }

        @Override
        public void onLocale(Locale locale) {
            if (environment != null) {
                environment.setLocale(locale);
            }
        }
    }

    /**
     * Handles the sugar and topping page for one drink; the drink is changed in place with the
     * chosen values.
     */
    private class LocalSelectSugarListener extends ScreenAdapter {

        private final Drink drink;

        private LocalSelectSugarListener(Drink drink) {
            this.drink = drink;
        }

        @Override
        public void onAction(String action, Map<String, Object> data, Runnable cancelListener) {
            NtsCoffeeInputModule.this.cancelListener = cancelListener;
            log.info("Selector action: action = " + action + ", data = " + data);
            log.info("Data: " + data);
            // Prev rebuilds the selector from the drinks already held, without asking the machine
            // again.
            if (ActionType.isPrev(action)) {
                toShowShelfProducts();
            } else if (ActionType.isExit(action)) {
                cancel(null);
            } else if (ActionType.isNext(action) && drink != null) {
                InputElement inputElement = (InputElement) data.get("sugar");
                // Integer.parseInt needs a plain whole-number string from the field.
                int amountSugar = Integer.parseInt(inputElement.getValue());
                drink.setSugar(amountSugar);
                // Topping is read only when the recipe names a slot; otherwise the drink's topping
                // values stay as they were.
                if (drink.getToppingNoByRecipe()!=0)
                {
                    inputElement = (InputElement) data.get(TOPPING_NO);
                    int toppingNo = Integer.parseInt(inputElement.getValue());
                    // A slot the machine did not report has no topping, so the page is shown
                    // again for a new choice.
                    if (toppings.get(toppingNo) == null) {
                        toShowProductPage(drink);
                        return;
                    }
                    // Both the slot number and its Topping are stored; toPreparePayments later
                    // reads the cost through the slot number.
                    drink.setAddToppingNo(toppingNo);
                    drink.setAddTopping(toppings.get(toppingNo));
                }
                // The cup question asks the machine, so it runs on the executor like the other
                // requests.
                coffeeContext.getTaskExecutor().execute(new NeedCupAsksAccessTask(drink));
            }
        }

        @Override
        public void onLocale(Locale locale) {
            if (environment != null) {
                environment.setLocale(locale);
            }
        }
    }

    /**
     * Builds the payment data and sum for the drink. Example: cost 100.0 with a topping costing
     * 15.0 gives id2 "115.0" and Sum(115.0); if the init data holds "#newsum" with value "90",
     * Sum(90) is used instead.
     */
    private void toPreparePayments(Drink drink) {
        log.info("Prepare payment");
        SumScreenDescription ssd = createSSD(environment);
        HashMap<String, Object> localData = new HashMap<String, Object>();
        log.info("Redirect data: " + environment.getInitData());
        // Init data is copied first, so the id1, id2, sugar, topping and drink entries set below
        // replace any entries with the same keys.
        if (environment.getInitData() != null) {
            ModuleHelper.fillStore(environment.getInitData(), localData);
        }
        // id1 holds the drink id when a menu item matched, otherwise the drink name.
        if (currentMenuItem != null) {
            localData.put("id1", new InputElement("id1", B.get("Module.input.coffee.drink.name", locale), Integer.toString(drink.getId())));
        } else {
            localData.put("id1", new InputElement("id1", B.get("Module.input.coffee.drink.name", locale), drink.getNameDrink()));
        }
        // The cost adds the topping found at the drink's topping slot, so toppings must hold that
        // slot.
        localData.put("id2", new InputElement("id2", B.get("Module.input.coffee.drink.cost", locale), Double.toString(drink.getCost()+toppings.get(drink.getAddToppingNo()).getCost())));
        localData.put("sugar", new InputElement("sugar", B.get("Module.input.coffee.drink.sugar", locale), Integer.toString(drink.getSugar())));
        localData.put("topping", new InputElement("topping", B.get("Module.input.coffee.drink.topping", locale),  drink.getAddTopping()+""));
        // Same key as in the selector items, so later steps can read the Drink back.
        localData.put("#coffee.drink", drink);
        Double paySum = null;
        Sum operationSum = null;
        // "#newsum" can come only from the copied init data.
        Object obj = localData.get("#newsum");
        if (obj instanceof InputElement) {
            InputElement ie = (InputElement) obj;
            try {
                // A value that does not parse is ignored, and the computed cost is used instead.
                operationSum = new Sum(Integer.parseInt(ie.getValue()));
            } catch (Exception e) {
            }
        }
            
        if (operationSum == null) {
             paySum = drink.getCost()+toppings.get(drink.getAddToppingNo()).getCost();
            if (paySum != null) {
                operationSum = new Sum(paySum);
            }
        }
        // Service and commission come from the matched menu item, otherwise both are passed as
        // null.
        if (currentMenuItem != null) {
            _startPayment(environment, ssd, localData, operationSum, currentMenuItem.getService(), currentMenuItem.getCommission());
        } else {
            _startPayment(environment, ssd, localData, operationSum, null, null);
        }
    }

    
    /**
     * Asks the machine whether the customer should be asked about a cup, then goes on to payment.
     */
    private class NeedCupAsksAccessTask implements Task {
        private final Drink drink;
    public NeedCupAsksAccessTask(Drink drink) {
            this.drink = drink;
        }

        @Override
        public String getMessage() {
            return B.get("Module.input.coffee.products.request.wait", locale);
        }

        @Override
        public Object execute() {
            Object object;
            try {
                // Any exception is returned as the result rather than thrown, so onResult always
                // runs with either a Boolean or the exception.
                boolean needCupAsks = CoffeeMachine.getDefaultInstance().isNeedCupAsks();
                log.info("show cup asking dialog: " +needCupAsks);
                object = needCupAsks;
            } catch (Exception ex) {
                log.error(ex, ex);
                object = ex;
            }
            return object;
        }

        @Override
        public void onResult(Object object) {
            // Only a Boolean true shows the cup dialog; false or an exception sets needCup to true
            // and goes straight to payment.
            if (object instanceof Boolean&&(Boolean)object) {
                DialogScreen dialog = ComponentFactory.getInstance().createDialog(
                        DialogType.Custom,
                        B.get("Module.input.coffee.dialog.cup", locale),
                        15,
                        DC.cases(24, locale),
                        UserCase.Ok);
                dialog.addListener(new DialogListener() {
                    public void dialogClosed(UserCase userCase) {
                        log.info("Пользователь выбрал "+userCase);
                        // Ok means a cup is needed and any other case means none; both paths then
                        // go on to payment.
                        if (userCase == UserCase.Ok)
                            drink.setNeedCup(true);
                        else
                            drink.setNeedCup(false);
                        toPreparePayments(drink);
                    }
                });
                context.showDialog(dialog);
            } else {// always take cup
                if(object instanceof Exception) log.error("Не могу обработать ответ на запроса стаканчика. Используется старая версия кофемашины",(Exception)object);
                    drink.setNeedCup(true);
                toPreparePayments(drink);
            }    
        }
    }
    /**
     * Loads the drink list from the machine, keeps the drinks linked to menu items, then shows the
     * selector.
     */
    private class GetDrinksTask implements Task {

        @Override
        public Object execute() {
            Object object;
            try {
                // A failure is returned as the result, so onResult shows the connection error.
                object = CoffeeMachine.getDefaultInstance().getDrinks();
            } catch (Exception ex) {
                log.error(ex, ex);
                object = ex;
            }
            return object;
        }

        @Override
        public void onResult(Object object) {
            log.info("Recived answer: " + object);
            // A null result, or one that is neither an Exception nor a Map, shows nothing.
            if (object != null) {
                if (object instanceof Exception) {
                    showError(object);
                } else if (object instanceof Map) {
                    drinks = (Map<String, Drink>) object;
                    // The visitor collects every menu item that has a "drink-id" property.
                    MenuByPropertyVisitor visitor = new MenuByPropertyVisitor("drink-id");
                    MenuUtils.processMenu(visitor);
                    menuItems = visitor.getItems();
                    // Filtering runs only when some menu item exists; with none, the map is kept
                    // as returned. Example: drinks with ids 1, 2 and 3 and menu items with
                    // drink-id "1" and "3" leave drinks 1 and 3.
                    if (drinks != null && !menuItems.isEmpty()) {
                        Iterator<Map.Entry<String, Drink>> iterator = drinks.entrySet().iterator();
                        while (iterator.hasNext()) {
                            Map.Entry<String, Drink> e = iterator.next();
                            if (e.getValue() == null) {
                                // Entries are removed through the iterator so the map can change
                                // while it is traversed.
                                iterator.remove();
                                continue;
                            }
                            boolean found = false;
                            for (MenuItem mi : menuItems) {
                                if (Integer.toString(e.getValue().getId()).equals(mi.getService().getProperties().get("drink-id"))) {
                                    found = true;
                                    break;
                                }
                            }
                            if (!found) {
                                iterator.remove();
                            }
                        }
                    }
                    // Runs even if filtering emptied the map, in which case the selector step
                    // shows the empty-list error.
                    toShowShelfProducts();
                }
            }
        }

        @Override
        public String getMessage() {
            return B.get("Module.input.coffee.products.request.wait", locale);
        }
    }

    /**
     * Loads the topping slots for the chosen drink, then opens its product page.
     */
    private class GetToppingsTask implements Task{
        private final Drink drink;

        public GetToppingsTask(Drink drink){
            this.drink=drink;
        }
        @Override
        public Object execute() {
            try {
                Map<Integer, Topping> tpgs = new HashMap<Integer, Topping>();
                // slot 0 stands for "no topping"
                tpgs.put(0, new Topping());
                // Asks the machine for topping slots 1 to 3; slot 0 is added above so index 0 from
                // the topping field resolves to an empty Topping.
                for(int i =1;i<4;i++)
                {
                // Each slot is asked for separately; a null or non-Topping answer leaves that slot
                // out of the map.
                Object object = CoffeeMachine.getDefaultInstance().getTopping(i);
                log.info("При запросе топпинга "+ i + " получен object = "+ object);
                if(object!=null) {
                    if (object instanceof Topping) {
                        Topping t = (Topping) object;
                        tpgs.put(i, t);
                    }
                }
                }
                return tpgs;
            } catch (Exception ex) {
                log.error(ex, ex);
                Object object = ex;
                return ex;
            }
        }

        @Override
        public void onResult(Object object) {
            // A map replaces the stored toppings and opens the page; an exception shows the
            // connection error; null does nothing.
            if (object!=null)
                if (object instanceof Exception) {
                    showError(object);
                } else if (object instanceof Map) {
                    toppings = (Map<Integer, Topping>) object;
                    toShowProductPage(drink);
                }
        }

        @Override
        public String getMessage() {
           
            return B.get("Module.input.coffee.products.request.wait", locale);
        }
   }
    /**
     * Chooses the message by the type of the argument: null, Exception, StatusCM or String; any
     * other type leaves both messages null. The English text goes to ProblemNotifier, and the
     * dialog's closing cancels the module.
     */
    private void showError(Object object) {
        String message = null;
        String eventMessage=null;
        if (object == null) {
            message =  B.get("Module.input.coffee.message.error", locale);
            eventMessage = message = B.get("Module.input.coffee.message.error", Locale.ENGLISH);
        }
        if (object instanceof Exception) {
            message = B.get("Module.input.coffee.message.error.connection", locale);
            eventMessage = B.get("Module.input.coffee.message.error.connection", Locale.ENGLISH);
        }
        if (object instanceof StatusCM) {
            StatusCM scm = (StatusCM) object;
            // The key holds the machine's status error; the generic status text is passed as the
            // third argument.
            message = B.get("Module.input.coffee.message.error.status." + scm.getStatusError(), locale,
                    B.get("Module.input.coffee.message.error.status", locale));
            eventMessage = B.get("Module.input.coffee.message.error.status." + scm.getStatusError(), Locale.ENGLISH,
                    B.get("Module.input.coffee.message.error.status", Locale.ENGLISH));
            log.info(scm.toString());
        }
        if (object instanceof String) {
            message = (String) object;
            eventMessage = (String) object;
        }
        // Concatenating with "" turns a null message into "null".
        ProblemNotifier.notifyProblemOnce(""+eventMessage);
        log.info("Show error screen");
        DialogScreen dialog = ComponentFactory.getInstance().createDialog(
                DialogType.Custom,
                message,
                10,
                DC.cases(1),
                UserCase.Ok);
        // Closing the error dialog, whatever the choice, cancels the module.
        dialog.addListener(new LocalExitDialogListener());
        context.showDialog(dialog);
    }

    /**
     * Cancels the module whatever case closed the dialog.
     */
    private class LocalExitDialogListener implements DialogListener {

        @Override
        public void dialogClosed(UserCase userCase) {
            cancel(null);
        }
    }

    /**
     * Links the first status check to the chain: success loads drinks, error shows the error
     * dialog.
     */
    private class LocalStatusListener implements StatusActionListener {

        @Override
        public void onSuccess() {
            coffeeContext.getTaskExecutor().execute(new GetDrinksTask());
        }

        @Override
        public void onError(Object object) {
            showError(object);
        }
    }
}

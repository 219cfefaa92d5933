/*
 * Decides after a payment whether the session earns a free coffee drink under a promo, and
 * dispenses it. _takePresent reads the drink stored on the first payment and starts a background
 * LocalRunner. LocalRunner picks the sum and date, tests each promo with isUsed and calls
 * givePrize on the first match. With a preselected drink, givePrize starts preparation at once.
 * Otherwise the user confirms, then a status check, the drink list, a selector screen and a sugar
 * page follow. Those callbacks share env, drinks, currentDrink and currentPromoId, and finish
 * through dialogs whose listeners call toMenu.
 */
package ru.torteza.module.input.ntscoffee;

import coffee.machine.api.CoffeeMachine;
import coffee.machine.model.Drink;
import coffee.machine.model.Ingredient;
import coffee.machine.model.StatusCM;

import i18n.B;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.app.AppEnvironment;
import ru.torteza.app.ProblemNotifier;
import ru.torteza.app.context.ApplicationContext;
import ru.torteza.app.session.Payment;
import ru.torteza.app.session.Session;
import ru.torteza.app.task.Task;
import ru.torteza.application.ContentScreenAdapter;
import ru.torteza.cash.Sum;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.gui.screen.popup.dialog.custom.CustomDialogListener;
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
import ru.torteza.media.MediaPlayer;
import ru.torteza.module.ModuleHelper;
import ru.torteza.module.input.Environment;
import ru.torteza.module.input.InitModuleHelper;
import ru.torteza.module.present.BasePresentModule;
import ru.torteza.reference.adv.AdvStatisticType;
import ru.torteza.reference.adv.Promo;

public class NtsCoffeePresentModule extends BasePresentModule {
    /**
     * Key under which a Drink is stored, both in the first payment's data and in each selector
     * item's custom data; LocalSelectProductListener reads the chosen drink back with it.
     */
    public static final String DRINK_KEY = "#coffee.bonus.drink";
    /**
     * Assigned at the start of _takePresent; every later callback reads the locale and promos from
     * it, so nothing in this class may run before that assignment.
     */
    private Environment env;
    private Logger log = Logger.getLogger("pay");
    /**
     * Shared listener for the status check made after the user accepts a drink; its success starts
     * GetDrinksTask.
     */
    private LocalStatusListener statusListener = new LocalStatusListener();
    /**
     * Filled only by GetDrinksTask.onResult; while it is null, toShowShelfProducts shows the
     * "products empty" error instead of a selector.
     */
    private Map<String, Drink> drinks;
    /**
     * Set when the user picks a drink in the selector; the sugar step prepares this object.
     */
    private Drink currentDrink;
    /**
     * Stored by givePrize so the sugar step, which is reached through several screens, can still
     * pass the matching promo id to LocalGiveStatusListener.
     */
    private int currentPromoId;
    /**
     * Executor source for the status check and the drink list request.
     */
    private CoffeeContextStub coffeeContext;
    /**
     * Built with the "coffee-final" name and used only for the drink preparation task.
     */
    private CoffeeContextStub coffeeContext2;

    public NtsCoffeePresentModule(ApplicationContext context) {
        super(context);
        coffeeContext = new CoffeeContextStub(context);
        coffeeContext2 = new CoffeeContextStub(context, "coffee-final");
    }

    @Override
    protected void _takePresent(Environment environment) {
        // Must come first because the early toMenu branch already reads env.getLocale().
        env=environment;
        // Stays null unless the first payment carries a Drink under DRINK_KEY; null means the user
        // will choose a drink later. get(0) requires at least one payment.
        Drink d = null;
        if(Session.getInstance().getPack().getPayments().get(0).getData().get(DRINK_KEY) instanceof Drink){
            d = (Drink)Session.getInstance().getPack().getPayments().get(0).getData().get(DRINK_KEY);
        }
        // Payment type 1 or an empty output sum skips the present and returns to the menu, even
        // when a drink was found.
        if(Session.getInstance().getPack().getPaymentType() == 1 ||
                Session.getInstance().getPack().getSumResult().getOut().isEmpty()){
            log.info("Drink not found or no payment");
            toMenu();
        }else {
            // The promo check and the dialogs it opens run on their own named thread, not on the
            // caller's.
            Thread th = new Thread(new LocalRunner(d), "NtsCoffeePresentThread");
            th.start();
        }
    }

    /**
     * Carries the drink preselected during payment, or null when the user must pick one.
     */
    private class LocalRunner implements Runnable{
        Drink drink;
        public LocalRunner(Drink drink) {
            this.drink = drink;
        }

        @Override
        public void run() {
            // With no sum result or an empty output sum there is nothing to reward, so the thread
            // ends without opening any screen.
            if(Session.getInstance().getPack().getSumResult() == null
                    || Session.getInstance().getPack().getSumResult().getOut().isEmpty()){
                return;
            }else{
                // Promo periods are checked against the first payment's date, then the pack date,
                // then the current time, whichever is first non-null.
                Date date = Session.getInstance().getPack().getPayments().get(0).getDate();
                if(date==null)
                    date = Session.getInstance().getPack().getDate();
                if(date==null)
                    date = new Date();
                log.info("Promos: "+ Arrays.toString(env.getPromos()));

                // Prefers the provider output sum when present and non-empty; for example a null
                // getOutProv falls back to getOut.
                Sum sum;
                if(Session.getInstance().getPack().getSumResult().getOutProv() != null
                        && !Session.getInstance().getPack().getSumResult().getOutProv().isEmpty())
                    sum = Session.getInstance().getPack().getSumResult().getOutProv();
                else
                    sum = Session.getInstance().getPack().getSumResult().getOut();

                log.info("Pack sum: "+sum);
                boolean noPrize = true;
                // Promos are tried in the order env returns them; the break gives at most one
                // prize per session.
                for (Promo promo : env.getPromos()) {
                    if(isUsed(promo, sum, date,
                            Session.getInstance().getPack().getService().getId(),
                            Session.getInstance().getPack().getService().getCode(), log)) {
                        givePrize(drink, promo.getId());
                        noPrize = false;
                        break;
                    }
                }
                // A preselected drink that matched no promo gets a "no present" completion dialog
                // that closes to the menu; without a drink the menu opens directly.
                if(drink!=null && noPrize){
                    DialogScreen dialog = ComponentFactory.getInstance().createCompleteDialog(DialogType.Custom, B.get("Module.present.coffee.no-present", env.getLocale()), 15, DC.cases(1, env.getLocale(), new Object[0]), UserCase.Ok);
                    dialog.addListener(new LocalExitDialogListener());
                    context.showDialog(dialog);
                }else if(noPrize){
                    toMenu();
                }
            }

        }
    }

    /**
     * Returns true only when all checks pass. begin must be non-null and not after date, and end
     * must be null or not before date, so both bounds are inclusive. Prize type must be 1. The
     * payment threshold must be met. The service or code list must match. Each rejection logs its
     * reason. Example: begin equal to date, end null, type 1, paymentSum 100 and basicSum 100 pass
     * every check up to the lists.
     */
    public static boolean isUsed(Promo promo,
                                 Sum sum,
                                 Date date,
                                 int serviceId,
                                 int code,
                                 Logger log) {
        if(promo.getBegin()!=null && !promo.getBegin().after(date)){
            if(promo.getEnd()!=null && promo.getEnd().before(date)){
                log.info("Cancel by promo end date");
                return false;
            }
            // Only prize type 1 is handled here; any other type is rejected with "Cancel by promo
            // prize".
            if(promo.getPrizeType()==1){
                // The threshold is inclusive: a promo paymentSum of 50 accepts a basicSum of 50 or
                // more.
                if(promo.getPaymentSum() <= sum.getBasicSum()){
                    // A non-blank service list takes precedence; the code list is consulted only
                    // when services are null or blank, and with both blank any service qualifies.
                    if(promo.getServices()!=null && !promo.getServices().trim().isEmpty()){
                        String[] split = promo.getServices().split(",");
                        boolean isIn = false;
                        for (String id : split) {
                            // Entries that fail to parse are skipped, not fatal. With services
                            // "12, x,7" and serviceId 7, "x" throws and is ignored, then 7 matches
                            // and the method returns true.
                            try {
                                if (Integer.parseInt(id.trim()) == serviceId){
                                    isIn = true;
                                    break;
                                }
                            } catch (Exception ex) {
                            }
                        }
                        if(isIn){
                            return true;
                        }else{
                            log.info("Cancel by promo service");
                            return false;
                        }
                    }else if(promo.getCodes()!=null && !promo.getCodes().trim().isEmpty()){
                        // Same comma-separated matching as services, against the service code. For
                        // example codes "3,4" with code 5 logs "Cancel by promo service code" and
                        // returns false.
                        String[] split = promo.getCodes().split(",");
                        boolean isIn = false;
                        for (String codeS : split) {
                            try {
                                if (Integer.parseInt(codeS.trim()) == code){
                                    isIn = true;
                                    break;
                                }
                            } catch (Exception ex) {
                            }
                        }
                        if(isIn){
                            return true;
                        }else{
                            log.info("Cancel by promo service code");
                            return false;
                        }
                    }else{
                        return true;
                    }
                }
                // Reached only when the sum is below the threshold, since every list branch above
                // returns.
                log.info("Cancel by promo sum");
            }else{
                log.info("Cancel by promo prize");
            }
            return false;
        }
        log.info("Cancel by promo start date");
        return false;
    }

    /**
     * Records promoId for the later sugar step. With no drink, the user is asked whether they want
     * one. With a drink, preparation starts at once using the sugar already stored on that drink,
     * and the sugar page is skipped.
     */
    private void givePrize(Drink d, int promoId){
        currentPromoId = promoId;
        if(d == null) {
            MediaPlayer.getInstance().play("free_drink.mp3");
            DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Custom, B.get("Module.present.coffee.drink.want-drink", env.getLocale()), 60, DC.cases(24, env.getLocale(), new Object[0]), UserCase.Cancel);
            dialog.addListener(new DialogListener() {
                @Override
                public void dialogClosed(UserCase userCase) {
                    if (UserCase.Ok.equals(userCase)) {
                        log.info("User wants drink");
                        // Accepting starts a machine status check; its success leads through
                        // LocalStatusListener to GetDrinksTask and the drink selector.
                        coffeeContext.getTaskExecutor().execute(new StatusTask(statusListener, B.get("Module.input.coffee.request.wait", env.getLocale()), 2, env.getLocale()));
                    } else {
                        log.info("User don't wants drink");
                        toMenu();
                    }
                }
            });
            context.showDialog(dialog);
        }else{
            coffeeContext2.getTaskExecutor().execute(new LocalWait4FinishAction(new LocalGiveStatusListener(promoId, d), log, B.get("Module.processing.coffee.making.wait", env.getLocale()), d));
        }
    }

    /**
     * Maps the result kind to a localized message for the user and an English one for
     * ProblemNotifier. Null maps to the generic error and an Exception to the connection error. A
     * StatusCM maps to a per-error-code key, with the generic status text passed as the third
     * argument. A String is shown as it is. The dialog closes to the menu.
     */
    private void showError(Object object) {
        String message = null;
        String eventMessage = null;
        if (object == null) {
            message = B.get("Module.input.coffee.message.error", env.getLocale());
            eventMessage = B.get("Module.input.coffee.message.error", Locale.ENGLISH);
        } else if (object instanceof Exception) {
            message = B.get("Module.input.coffee.message.error.connection", env.getLocale());
            eventMessage = B.get("Module.input.coffee.message.error.connection", Locale.ENGLISH);
        } else if (object instanceof StatusCM) {
            StatusCM scm = (StatusCM) object;
            // The key is built from the machine's error code, for example status error 5 gives
            // "Module.input.coffee.message.error.status.5".
            message = B.get("Module.input.coffee.message.error.status." + scm.getStatusError(), env.getLocale(), B.get("Module.input.coffee.message.error.status", env.getLocale()));
            eventMessage = B.get("Module.input.coffee.message.error.status." + scm.getStatusError(), Locale.ENGLISH, B.get("Module.input.coffee.message.error.status", Locale.ENGLISH));
            log.info(scm.toString());
        } else if (object instanceof String) {
            message = (String) object;
            eventMessage = (String) object;
        }
        ProblemNotifier.notifyProblemOnce(eventMessage);
        log.info("Show  error screen");
        DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Custom, message, 10, DC.cases(1), UserCase.Ok);
        dialog.addListener(new LocalExitDialogListener());
        context.showDialog(dialog);
    }

    /**
     * Builds the drink selector from the cached drinks map in its values' iteration order. Each
     * item's label is the drink name and its value is the id. Its custom data holds the Drink
     * under DRINK_KEY, and its sum is the cost cast to float.
     */
    private void toShowShelfProducts() {
        log.info("Show select products screen");
        if (drinks != null) {
            List<SelectorItem> items = new LinkedList<SelectorItem>();
            for (Drink d : drinks.values()) {
                SelectorItem si = new SelectorItem("" + d.getNameDrink(), "" + d.getId());
                Map<String, Object> data = new HashMap<String, Object>();
                data.put(DRINK_KEY, d);
                si.setCustomData(data);
                si.setData(new Data());
                si.getData().setSum(new TransactionSum((float) d.getCost()));
                items.add(si);
            }
            SelectorField sf = new SelectorField();
            sf.setStore(new StaticStore(items));
            List<IdentityField> fields = new LinkedList<IdentityField>();
            fields.add(sf);
            ScreenDescription sd = new ScreenDescription("selector-coffee");
            sd.setTitle(B.get("Module.input.coffee.products.title", env.getLocale()));
            sd.setDecor("coffee-image");
            sd.setSequence(new FieldSequence(fields));
            sd.setButtons(InitModuleHelper.createKeyMap());
            // This is the first screen of the choice flow, so the Prev button is removed; Exit and
            // Next remain.
            sd.getButtons().remove("Prev");
            CommonScreen cs = CommonScreenStore.getScreen(sd.getType());
            try {
                cs.init(sd, InitModuleHelper.buildScreenInit(env, new HashMap<String, Object>()));
                cs.setListener(new LocalSelectProductListener());
                context.showScreen(new ContentScreenAdapter(cs));
                MediaPlayer.getInstance().play("select_drink.mp3");
            } catch (InitException ex) {
                // An init failure is only logged, so no screen change follows it.
                log.info(ex, ex);
            }
        } else {
            // The error dialog's listener returns the user to the menu.
            showError(B.get("Module.input.coffee.products.empty", env.getLocale()));
        }
    }

    /**
     * Shows the sugar page for the chosen drink: one numeric field "sugar" plus the extra values
     * "#sugar", "#drink-id" and "#ingredients" handed to the "coffee-info" screen. A null drink
     * shows the "not set" error instead.
     */
    private void toShowProductPage(Drink drink) {
        if (drink != null) {

            Keyboard kbr = new Keyboard(KeyboardType.Digital);

            NumericField nf = new NumericField();
            nf.setId("sugar");
            nf.setTitle(B.get("Module.input.coffee.sugar.amount", env.getLocale()));
            nf.setKeyboard(kbr);
            nf.setFilter(new DigitalFilter(false));
            nf.setFormatter(new VoidFormatter());
            nf.setDataFormatter(new VoidFormatter());
            nf.setModificator(new VoidModificator());
            // Accepted sugar values are limited to the range 0.0 to 6.0.
            nf.setValidator(new NumericRangeValidator(Collections.singletonList(new Range(0.0F, 6.0F))));
            nf.setUnitCount(1);
            nf.setDecimalCount(1);
            // Drinks that need sugar start at "2"; the others start at their current sugar value.
            nf.setDefaultValue(drink.isNeedSugar()?"2":String.valueOf(drink.getSugar()));

            FieldSequence fs = new FieldSequence();
            fs.setFields(Arrays.asList((IdentityField)nf));

            ScreenDescription sd = new ScreenDescription();
            sd.setTitle(drink.getFullNameDrink());
            sd.setSequence(fs);

            Map<String,  ButtonInit> buttons = new HashMap<String, ButtonInit>();
            buttons.put("Prev", new ButtonInit(null));
            buttons.put("Exit", new ButtonInit(null));
            buttons.put("Next", new ButtonInit(null));
            sd.setButtons(buttons);

            CommonScreen cs = CommonScreenStore.getScreen("coffee-info");
            try {
                HashMap<String, Object> hashMap = new HashMap<String, Object>();
                hashMap.put("#sugar", drink.isNeedSugar());
                hashMap.put("#drink-id", String.valueOf(drink.getId()));
                List<String> ings = new LinkedList<String>();
                if(drink.getIngredients()!=null){
                    for (Ingredient i : drink.getIngredients()) {
                        // Ingredients whose name lookup returns null are left out. Otherwise the
                        // line is name[0], amount, name[1]; for example {"Milk","g"} with amount
                        // 10 gives "Milk: 10 g".
                        String[] name = CoffeeHelper.getIngredientName(i.getId());
                        if(name == null)
                            continue;
                        ings.add(name[0]+": "+i.getAmount()+" "+name[1]);
                    }
                }
                hashMap.put("#ingredients", ings);
                cs.init(ScreenHelper.processBack(sd,true,true), InitModuleHelper.buildScreenInit(env, hashMap));
                cs.setListener(new LocalSelectSugarListener(drink));
                context.showScreen(new ContentScreenAdapter(cs));
                MediaPlayer.getInstance().play("select_sugar.mp3");
            } catch (InitException ex) {
                log.info(ex, ex);
            }
        } else {
            showError(B.get("Module.input.coffee.products.notset", env.getLocale()));
        }
    }

    /**
     * Logs the localized finish message through the "pay" logger, so env must already be set.
     */
    private void toMenu() {
        log.info("Goto main menu");
        context.toMainMenu();
        Logger.getLogger("pay").info(B.get("Module.finish", env.getLocale()));
    }

    /**
     * Asks the user to confirm giving up the present; only Ok returns to the menu, and any other
     * close leaves the current screen in place.
     */
    private void toDiscardGift(){
        DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Custom, B.get("Module.present.coffee.drink.discard-gift", env.getLocale()), 15, DC.cases(24, env.getLocale(), new Object[0]), UserCase.Cancel);
        dialog.addListener(new DialogListener() {
            @Override
            public void dialogClosed(UserCase userCase) {
                if (UserCase.Ok.equals(userCase)) {
                    log.info("User don't wants drink");
                    toMenu();
                }
            }
        });
        context.showDialog(dialog);
    }

    private class LocalCustomExitDialogListener implements CustomDialogListener {
        @Override
        public void onClose(Object type) {
            toMenu();
        }
    }

    private class LocalExitDialogListener implements DialogListener {
        @Override
        public void dialogClosed(UserCase userCase) {
            toMenu();
        }
    }

    /**
     * Handles the status check started after the user accepts a drink: success fetches the drink
     * list, and any error goes to showError.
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

    /**
     * execute returns either the machine's drinks map or the caught exception, and onResult
     * branches on that value.
     */
    private class GetDrinksTask implements Task {

        @Override
        public Object execute() {
            Object object = null;
            try {
                object = CoffeeMachine.getDefaultInstance().getDrinks();
            } catch (Exception ex) {
                ex.printStackTrace();
                log.error(ex, ex);
                object = ex;
            }
            return object;
        }

        @Override
        public void onResult(Object object) {
            log.info("Recived answer: " + object);
            // A null result and any result that is neither an Exception nor a Map are ignored, so
            // no screen change follows them.
            if (object != null) {
                if (object instanceof Exception) {
                    showError(object);
                } else {
                    if (object instanceof Map) {
                        // The cast is unchecked; the map is cached so the sugar page's Prev can
                        // rebuild the selector without another request.
                        drinks = (Map<String, Drink>) object;
                        toShowShelfProducts();
                    }
                }
            }
        }

        @Override
        public String getMessage() {
            return B.get("Module.input.coffee.products.request.wait", env.getLocale());
        }
    }

    /**
     * Prev does nothing here. Exit asks to discard the gift. Next takes the chosen Drink from the
     * item data under DRINK_KEY and remembers it as currentDrink.
     */
    private class LocalSelectProductListener extends ScreenAdapter {
        @Override
        public final void onAction(String action, Map<String, Object> data, Runnable cancelListener) {
            log.info("Selector action: action = " + action);
            log.info("Data: " + data);
            if (!ActionType.isPrev(action)) {
                if (ActionType.isExit(action)) {
                    toDiscardGift();
                } else if (ActionType.isNext(action)) {
                    Drink drink = (Drink) data.get(DRINK_KEY);
                    currentDrink = drink;
                    // An unavailable drink gets a short warning dialog whose close runs
                    // cancelListener, so the user stays on the selector.
                    if (drink.isAvailable()) {
                        toShowProductPage(drink);
                    } else {
                        log.info("Show warning screen.");
                        log.info("" + drink.getNameDrink() + " is not available for prepare");
                        DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Custom, B.get("Module.input.coffee.drink.available.false", env.getLocale()), 3, DC.cases(8, env.getLocale(), new Object[0]), UserCase.Ok);
                        dialog.addListener(new DialogListener() {
                            @Override
                            public void dialogClosed(UserCase userCase) {
                                ModuleHelper.invoke(cancelListener);
                            }
                        });
                        context.showDialog(dialog);
                    }
                }
            }
            // Runs after every action, including Prev.
            ModuleHelper.invoke(cancelListener);
        }
    }

    /**
     * Handles the sugar page. Prev rebuilds the selector from the cached drinks, Exit asks to
     * discard the gift, and Next applies the sugar amount and starts preparation.
     */
    private class LocalSelectSugarListener extends ScreenAdapter {
        private Drink drink;

        private LocalSelectSugarListener(Drink drink) {
            this.drink = drink;
        }

        @Override
        public void onAction(String action, Map<String, Object> data, Runnable cancelListener) {
            log.info("Selector action: action = " + action +", data = "+data );
            log.info("Data: "+data);
            if (ActionType.isPrev(action)) {
                toShowShelfProducts();
            } else if (ActionType.isExit(action)){
                toDiscardGift();
            } else if (ActionType.isNext(action)) {
                if (drink != null) {
                    InputElement inputElement = (InputElement) data.get("sugar");
                    // The field value is parsed as an int; drink and currentDrink are the same
                    // object when this page was opened from the selector, so the new sugar reaches
                    // the prepared drink.
                    int amountSugar = Integer.parseInt(inputElement.getValue());
                    drink.setSugar(amountSugar);
                    // Preparation runs on coffeeContext2 with the promo id stored by givePrize.
                    coffeeContext2.getTaskExecutor().execute(new LocalWait4FinishAction(new LocalGiveStatusListener(currentPromoId, currentDrink), log, B.get("Module.processing.coffee.making.wait", env.getLocale()), currentDrink));
                }
            }
            ModuleHelper.invoke(cancelListener);
        }
    }

    /**
     * Completes a prepared present. Success records the bonus drink against the first payment with
     * its name, sugar and promo id, and logs a Present statistic for the promo. Either outcome
     * ends with a completion dialog that closes to the menu.
     */
    private class LocalGiveStatusListener implements StatusActionListener {
        private int promoId;
        private Drink d;

        private LocalGiveStatusListener(int promoId, Drink d) {
            this.promoId = promoId;
            this.d = d;
        }

        @Override
        public void onSuccess() {
            CoffeeHelper.onBonusDrink(context, Session.getInstance().getPack().getPayments().get(0), d.getNameDrink(), d.getSugar(), promoId);
            AppEnvironment.getInstance().addAdvEvent(promoId, AdvStatisticType.Present);
            MediaPlayer.getInstance().play("done_thanks.mp3");
            DialogScreen dialog = ComponentFactory.getInstance().createCompleteDialog(DialogType.Custom, B.get("Module.present.coffee.take", env.getLocale()), 15, DC.cases(1, env.getLocale(), new Object[0]), UserCase.Ok);
            dialog.addListener(new LocalExitDialogListener());
            context.showDialog(dialog);
        }

        @Override
        public void onError(Object object) {
            DialogScreen dialog = ComponentFactory.getInstance().createCompleteDialog(DialogType.Custom, B.get("Module.present.coffee.take.error", env.getLocale()), 15, DC.cases(1, env.getLocale(), new Object[0]), UserCase.Ok);
            dialog.addListener(new LocalExitDialogListener());
            context.showDialog(dialog);
        }
    }

    /**
     * Status task that prepares one drink; the log argument is accepted but not kept.
     */
    private class LocalWait4FinishAction extends StatusTask {
        private Drink drink;

        public LocalWait4FinishAction(StatusActionListener actionListener, Logger log, String message, Drink drink) {
            super(actionListener, message, null, env.getLocale());
            this.drink = drink;
        }

        /**
         * The prepare call comes before reading the status, so the returned status reflects the
         * machine after preparation; any exception from either call is returned as the result.
         */
        @Override
        public Object execute() {
            Object object = null;
            try {
                MediaPlayer.getInstance().play("preparing_drink.mp3");
                CoffeeMachine.getDefaultInstance().prepareDrink(drink);
                object = CoffeeMachine.getDefaultInstance().getStatus();
            } catch (Exception ex) {
                object = ex;
            }
            return object;
        }
    }
}

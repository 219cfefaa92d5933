/*
 * Static helpers for the coffee machine screens and for reporting free drinks to the server. Two
 * methods load a single-screen form from an XML file under the application home and rework its
 * first selector field. One annotates container items with their fullness, and the other replaces
 * the items with the supplied drinks. Ingredient and box names come from properties loaded through
 * CoffeeMachineUtil on first use and cached in a static field that both synchronized lookups
 * share. onServiceDrink and onBonusDrink build an Operation for a configured service id and send
 * it through the context's server connector.
 */
package ru.torteza.module.input.ntscoffee;

import coffee.machine.model.Drink;

import java.io.File;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Random;

import org.apache.log4j.Logger;

import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.app.context.ApplicationContext;
import ru.torteza.app.context.PaymentHelper;
import ru.torteza.app.session.Payment;
import ru.torteza.cash.Keeper;
import ru.torteza.cash.Sum;
import ru.torteza.input.model.Data;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.field.selector.SelectorField;
import ru.torteza.input.model.field.selector.SelectorItem;
import ru.torteza.input.model.field.selector.StaticStore;
import ru.torteza.input.model.form.Form;
import ru.torteza.input.model.screen.description.ScreenDescription;
import ru.torteza.module.input.universal.FormHelper;
import ru.torteza.operation.CashlessData;
import ru.torteza.operation.Operation;
import ru.torteza.parser.ParseException;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.point.Dealer;
import ru.torteza.reference.point.PaymentSystem;
import ru.torteza.reference.point.Point;
import ru.torteza.reference.service.Service;
import ru.torteza.reference.service.ServiceType;
import ru.torteza.sequence.SequenceManager;
import ru.torteza.service.comission.Commission;
import ru.torteza.service.comission.SumResult;
import ru.torteza.srv.connector.ConnectorException;
import ru.torteza.system.util.PathUtils;

public class CoffeeHelper {
    /**
     * Stays null until the first name lookup. getIngredients returns an empty Properties rather
     * than null when loading fails, so the load is attempted only once per process.
     */
    private static Properties ingredientsNames;
    private static Logger log = Logger.getLogger("pay");

    /**
     * An item's value is a 1-based container number that is looked up as key value-1 in fullness,
     * and its image holds the range. For example, with value "3", image "100" and fullness {2:
     * 57.0}, the title gets 0.57 and the data gets curr-fullness "57.0" and curr-range "100". A
     * missing key counts as 0.0.
     */
    static ScreenDescription getFullnessScreenDescription(Map<Integer, Double> fullness, Locale locale)
            throws ParseException {
        Form f = FormHelper.parseCustom(new File(PathUtils.getAppHome() +
                "/resources/utility/coffee-fullness.xml"), locale);
        // The file must define exactly one screen; otherwise a ParseException is thrown.
        if (f.getScreenSequence().getScreens().size() != 1)
            throw new ParseException("Wrong number of screens");
        ScreenDescription sd = (ScreenDescription) f.getScreenSequence().getScreens().get(0);
        // Only the first field is reworked, and only if it is a SelectorField. In any other case
        // the screen is returned as parsed.
        if (!sd.getSequence().getFields().isEmpty() && sd.getSequence().getFields().get(0) instanceof SelectorField) {
            SelectorField sf = (SelectorField) sd.getSequence().getFields().get(0);
            if (sf.getItems() != null) {
                for (SelectorItem si : sf.getItems()) {
                    try {
                        Double fln = fullness.get(Integer.parseInt(si.getValue()) - 1);
                        int range = Integer.parseInt(si.getImage());
                        if (fln == null)
                            fln = 0.0;
                        // MessageFormat fills the title's placeholders with the fullness/range
                        // ratio, and the result replaces the title taken from the XML.
                        si.setTitle(MessageFormat.format(si.getTitle(), fln / range));
                        List<InputElement> dt = new LinkedList<InputElement>();
                        dt.add(new InputElement("curr-fullness", null, String.valueOf(fln)));
                        dt.add(new InputElement("curr-range", null, String.valueOf(range)));
                        si.setData(new Data(dt));
                    } catch (Exception e) {
                        // If an item's value or image is not an integer, that item is left
                        // unchanged and the loop moves on to the next one.
                        continue;
                    }
                }
            }
        }
        return sd;
    }

    /**
     * Replaces the first selector's store with one item per drink. Each item's title is the drink
     * name and its value is the drink id, and the Drink object is attached under "#coffee.drink"
     * in its custom data. Item order follows the iteration order of drinks.values(), and an empty
     * map gives an empty store.
     */
    static ScreenDescription getCoffeeMakeScreenDescription(Map<String, Drink> drinks, Locale locale) throws ParseException {
        Form f = FormHelper.parseCustom(new File(PathUtils.getAppHome() +
                "/resources/utility/coffee-make-drink.xml"), locale);
        if (f.getScreenSequence().getScreens().size() != 1)
            throw new ParseException("Wrong number of screens");
        ScreenDescription sd = (ScreenDescription) f.getScreenSequence().getScreens().get(0);
        if (!sd.getSequence().getFields().isEmpty() && sd.getSequence().getFields().get(0) instanceof SelectorField) {
            SelectorField sf = (SelectorField) sd.getSequence().getFields().get(0);
            List<SelectorItem> items = new LinkedList<SelectorItem>();
            for (Drink d : drinks.values()) {
                SelectorItem si = new SelectorItem("" + d.getNameDrink(), "" + d.getId());
                Map<String, Object> data = new HashMap<String, Object>();
                data.put("#coffee.drink", d);
                si.setCustomData(data);
                si.setData(new Data());
                items.add(si);
            }
            sf.setStore(new StaticStore(items));
        }
        return sd;
    }

    /**
     * Splits property "ing.<id>" on '|' and returns it only when exactly two parts result.
     * "Milk|g" gives ["Milk","g"], while "Milk", "a|b|c" and "Milk|" (trailing empty strings are
     * dropped by split) all give null. A missing property also gives null.
     */
    public synchronized static String[] getIngredientName(int id) {
        // The lazy load runs under the class lock shared with getBoxName, so at most one load
        // happens.
        if (ingredientsNames == null) {
            ingredientsNames = CoffeeMachineUtil.getIngredients();
        }
        String name = ingredientsNames.getProperty("ing." + id);
        if (name != null) {
            String[] split = name.split("\\|");
            if (split.length != 2) {
                return null;
            } else {
                return split;
            }
        }
        return null;
    }

    /**
     * Returns the raw "box.<id>" property, or null when it is absent.
     */
    public synchronized static String getBoxName(int id) {
        if (ingredientsNames == null) {
            ingredientsNames = CoffeeMachineUtil.getIngredients();
        }
        return ingredientsNames.getProperty("box." + id);
    }


    /**
     * Does nothing but log when Coffee.serviceDrink.sid is not configured. Otherwise it builds an
     * operation that carries the drink, the user login as id2, the user name and the sugar level,
     * and sends it synchronously.
     */
    static void onServiceDrink(ApplicationContext context, String userName, String userLogin, String drink, int sugar) {
        Integer sid = AppDefaults.getInstance().getIntegerValue("Coffee.serviceDrink.sid");
        if (sid != null) {
            Dealer d = null;
            Point p = null;
            PaymentSystem ps = null;
            // The three lookups share one try block, so if getDealer throws, the point and payment
            // system also stay null. The operation is sent with whatever was obtained.
            try {
                d = ReferenceManager.getInstance().getDealer();
                p = ReferenceManager.getInstance().getPoint();
                ps = ReferenceManager.getInstance().getPaymentSystem();
            } catch (Exception e) {
                //nothing
            }
            Operation operation = new Operation();
            operation.setFeHash(PaymentHelper.getFeHash());

            operation.setService(new Service(sid));
            operation.setCommission(new Commission(1));
            // The operation id is the sequence value modulo 32000. For example, 70001 gives 6001.
            operation.setIdOperation(SequenceManager.getValueQuietly("service-coffee-id") % 32000);
            // The check number is random in the range 0 to 31999 and is not tied to any sequence.
            operation.setCheckNumber(new Random().nextInt(32000));
            operation.setDate(new Date());
            operation.setDealer(d);
            operation.setPoint(p);
            operation.setPaymentSystem(ps);
            operation.setServiceType(new ServiceType());
            operation.setPaymentTool(0);
            operation.setCashlessData(new CashlessData());
            operation.setPaybackType(0);

            operation.setSumResult(new SumResult(new Sum(), new Sum(200), new Sum(200),
                    new Sum(), new Sum(), new Sum(), null, null));
            operation.setLocale(Locale.getDefault());
            Keeper keeper = new Keeper();
            // This payback flag is false here and true in onBonusDrink. That is the only
            // difference between the two keepers.
            keeper.addPayback(new Sum(200), false);
            operation.setKeeper(keeper);
            // Each field is written under the same key into form, views, titles and input
            // elements, which keeps the four maps aligned.
            operation.getForm().put("id1", drink);
            operation.getViews().put("id1", drink);
            operation.getTitles().put("id1", "Drink");
            operation.getInputElements().put("id1", new InputElement("id1", "Drink", drink, drink, 0));
            operation.getForm().put("id2", userLogin);
            operation.getViews().put("id2", userLogin);
            operation.getTitles().put("id2", "Login");
            operation.getInputElements().put("id2", new InputElement("id2", "Login", userLogin, userLogin, 0));
            operation.getForm().put("user", userName);
            operation.getViews().put("user", userName);
            operation.getTitles().put("user", "User");
            operation.getInputElements().put("user", new InputElement("user", "User", userName, userName, 0));
            operation.getForm().put("sugar", sugar + "");
            operation.getViews().put("sugar", sugar + "");
            operation.getTitles().put("sugar", "Sugar");
            operation.getInputElements().put("sugar", new InputElement("sugar", "Sugar", sugar + "", sugar + "", 0));
            operation.setChange(new Keeper());
            try {
                // The server's result is only logged. A ConnectorException is logged and
                // swallowed, while other runtime exceptions reach the caller.
                log.info("Result of service drink process: " + context.getServerConnector().process(operation));
            } catch (ConnectorException ex) {
                log.error("Error on service drink process", ex);
            }
        } else {
            log.info("Coffee.serviceDrink.sid not set");
        }
    }


    /**
     * Follows the same steps as onServiceDrink, but it is gated by Coffee.bonus.sid and uses a
     * true payback flag. It takes id2 from the payment's data instead of a user login, adds the
     * promo id, and has no user field.
     */
    static void onBonusDrink(ApplicationContext context, Payment pm, String drink, int sugar, int promoId) {
        Integer sid = AppDefaults.getInstance().getIntegerValue("Coffee.bonus.sid");
        if (sid != null) {
            Dealer d = null;
            Point p = null;
            PaymentSystem ps = null;
            try {
                d = ReferenceManager.getInstance().getDealer();
                p = ReferenceManager.getInstance().getPoint();
                ps = ReferenceManager.getInstance().getPaymentSystem();
            } catch (Exception e) {
                //nothing
            }
            Operation operation = new Operation();
            operation.setFeHash(PaymentHelper.getFeHash());

            operation.setService(new Service(sid));
            operation.setCommission(new Commission(1));
            operation.setIdOperation(SequenceManager.getValueQuietly("service-coffee-id") % 32000);
            operation.setCheckNumber(new Random().nextInt(32000));
            operation.setDate(new Date());
            operation.setDealer(d);
            operation.setPoint(p);
            operation.setPaymentSystem(ps);
            operation.setServiceType(new ServiceType());
            operation.setPaymentTool(0);
            operation.setCashlessData(new CashlessData());
            operation.setPaybackType(0);

            operation.setSumResult(new SumResult(new Sum(), new Sum(200), new Sum(200),
                    new Sum(), new Sum(), new Sum(), null, null));
            operation.setLocale(Locale.getDefault());
            Keeper keeper = new Keeper();
            keeper.addPayback(new Sum(200), true);
            operation.setKeeper(keeper);
            operation.getForm().put("id1", drink);
            operation.getViews().put("id1", drink);
            operation.getTitles().put("id1", "Drink");
            operation.getInputElements().put("id1", new InputElement("id1", "Drink", drink, drink, 0));
            // The operation's id1 already holds the drink, so the payment's own "id1" element is
            // copied in as id2 with its value, value title and key title. When it is absent, no
            // id2 is added.
            InputElement id1 = (InputElement) pm.getData().get("id1");
            if (id1 != null) {
                operation.getForm().put("id2", id1.getValue());
                operation.getViews().put("id2", id1.getValueTitle());
                operation.getTitles().put("id2", id1.getKeyTitle());
                operation.getInputElements().put("id2",
                        new InputElement("id2", id1.getKeyTitle(), id1.getValue(), id1.getValueTitle(), 0));
            }
            operation.getForm().put("sugar", sugar + "");
            operation.getViews().put("sugar", sugar + "");
            operation.getTitles().put("sugar", "Sugar");
            operation.getInputElements().put("sugar", new InputElement("sugar", "Sugar", sugar + "", sugar + "", 0));
            operation.getForm().put("promoid", promoId + "");
            operation.getViews().put("promoid", promoId + "");
            operation.getTitles().put("promoid", "Promo Id");
            operation.getInputElements().put("promoid", new InputElement("promoid", "Promo Id", promoId + "", promoId + "", 0));
            operation.setChange(new Keeper());
            try {
                // This uses the same log text as the service drink path, so the two can only be
                // told apart by the operation data.
                log.info("Result of service drink process: " + context.getServerConnector().process(operation));
            } catch (ConnectorException ex) {
                log.error("Error on service drink process", ex);
            }
        } else {
            log.info("Coffee.bonus.sid not set");
        }
    }
}

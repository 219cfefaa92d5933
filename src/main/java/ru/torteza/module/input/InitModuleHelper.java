/*
 * Static helpers used while input modules start: checking start arguments, assembling a ScreenInit
 * from the environment, session data and a currency rate, building fresh button maps for the sum,
 * ordinary and barcode screens, and filling ${key} placeholders in input elements with other
 * elements' values. No state is kept here; buildScreenInit reads the Session singleton.
 */
package ru.torteza.module.input;

import java.util.HashMap;
import java.util.Map;

import ru.torteza.app.session.Pack;
import ru.torteza.app.session.Session;
import ru.torteza.cash.Keeper;
import ru.torteza.cash.Sum;
import ru.torteza.cash.currency.CurrencyUtil;
import ru.torteza.gui2.screen.ScreenInit;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.screen.ButtonInit;
import ru.torteza.input.model.screen.description.SumScreenDescription;
import ru.torteza.module.Restorable;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.service.Service;
import ru.torteza.service.comission.Commission;
import ru.torteza.service.comission.FeeSum;

public class InitModuleHelper {

    /**
     * Environment is checked first, so with both arguments null the message names the environment.
     */
    public static void check(Environment environment, Restorable parent) throws ModuleInitException {
        if (environment == null) throw new ModuleInitException("Enviroment is not set");
        if (parent == null) throw new ModuleInitException("Parent is not set");
    }


    public static ScreenInit buildScreenInit(Environment environment, Map<String, Object> data) {
        // The environment must carry a menu item, since its service and commission are read
        // without a check.
        MenuItem menuItem = environment.getMenuItem();

        return buildScreenInit(environment, data, menuItem.getService(), menuItem.getCommission());
    }

    public static ScreenInit buildScreenInit(Environment environment, Map<String, Object> data, Service service, Commission commission) {

        // Having no keeper or no pack is not an error: the sum or provider fee just reaches
        // ScreenInit as null.
        Keeper ck = Session.getInstance().getCurrentKeeper();
        Sum cs = ck == null ? null : ck.getSum();
        Pack pack = Session.getInstance().getPack();
        FeeSum fs = pack == null ? null : pack.getProviderFee();

        // With no service the rate is 1; otherwise it comes from the service's currency code and
        // id.
        Double rate = null;
        if (service == null)
            rate = 1d;
        else
            rate = CurrencyUtil.getRate(service.getCurrencyCode(), service.getId());

        // The menu item is always the environment's, even when the caller supplies a different
        // service and commission.
        ScreenInit si = new ScreenInit(
                service,
                commission,
                environment.getDealer(),
                environment.getPoint(),
                data,
                null,
                0,
                0,
                environment.getLocale(),
                environment.getServiceType(),
                rate,
                environment.isPrinterError(),
                environment.getAllowedNotes(),
                environment.getAllowedCoins(),
                environment.getDateOfStartPayment(),
                cs,
                environment.getMenuItem(),
                fs
        );
        return si;
    }


    public static SumScreenDescription createSumScreenDescription() {
        SumScreenDescription sd = new SumScreenDescription();
        sd.setId("sum");
        // Each call returns a new map of new ButtonInit objects, so callers may change theirs
        // freely; as in createKeyMap, the null gives each button no text.
        Map<String, ButtonInit> buttons = new HashMap();
        buttons.put("Prev", new ButtonInit(null));
        buttons.put("Exit", new ButtonInit(null));
        buttons.put("Next", new ButtonInit(null));
        buttons.put("Cbc", new ButtonInit(null));
        buttons.put("Commission", new ButtonInit(null));
        sd.setButtons(buttons);
        return sd;
    }


    /**
     * Create default action map, buttons added to this map have no text
     */
    public static Map<String, ButtonInit> createKeyMap() {
        Map<String, ButtonInit> buttons = new HashMap();
        buttons.put("Commission", new ButtonInit(null));
        buttons.put("Prev", new ButtonInit(null));
        buttons.put("Exit", new ButtonInit(null));
        buttons.put("Next", new ButtonInit(null));
        return buttons;
    }

    public static Map<String, ButtonInit> createBarcodeKeyMap() {
        // Same as createKeyMap but with Skip instead of Commission.
        Map<String, ButtonInit> buttons = new HashMap();
        buttons.put("Prev", new ButtonInit(null));
        buttons.put("Exit", new ButtonInit(null));
        buttons.put("Next", new ButtonInit(null));
        buttons.put("Skip", new ButtonInit(null));
        return buttons;
    }


    public static void processData(Map<String, Object> data) {
        if (data == null) return;

        // First pass collects key to value from each InputElement with both set, before any
        // substitution; if two elements share a key, the one visited later wins.
        Map<String, String> values = new HashMap();
        for (Object obj : data.values())
            if (obj instanceof InputElement) {
                recursiveReplace:
                {
                    InputElement ie = (InputElement) obj;
                    if (ie.getKey() == null) break recursiveReplace;
                    if (ie.getValue() == null) break recursiveReplace;
                    values.put(ie.getKey(), ie.getValue());
                }
            }

        for (Map.Entry<String, Object> entry : data.entrySet())
            if (entry.getValue() instanceof InputElement) {
                InputElement ie = (InputElement) entry.getValue();
                // HashMap order decides which key goes first, so a substituted value that itself
                // holds a placeholder may or may not be expanded by a later key.
                for (String key : values.keySet()) {

                    // While any of the three texts still holds "${", the element is replaced by a
                    // copy before editing, leaving the object first found in the map unchanged.
                    if (ie.getKeyTitle() != null && ie.getKeyTitle().contains("${") ||
                            ie.getValue() != null && ie.getValue().contains("${") ||
                            ie.getValueTitle() != null && ie.getValueTitle().contains("${")) {
                        ie = new InputElement
                                (ie.getKey(),
                                        ie.getKeyTitle(),
                                        ie.getOriginalValue(),
                                        ie.getValue(),
                                        ie.getValueTitle(),
                                        ie.getFlags());
                        // The copy is stored under the same map key it was read from.
                        entry.setValue(ie);
                    }


                    // Example: if element phone has value 9001234567, keyTitle "Number ${phone}"
                    // becomes "Number 9001234567"; unknown placeholders stay as they are.
                    if (ie.getKeyTitle() != null)
                        ie.setKeyTitle(ie.getKeyTitle().replace("${" + key + "}", values.get(key)));

                    if (ie.getValue() != null)
                        ie.setValue(ie.getValue().replace("${" + key + "}", values.get(key)));

                    if (ie.getValueTitle() != null) {
                        ie.setValueTitle(ie.getValueTitle().replace("${" + key + "}", values.get(key)));
                    }
                }
            }
    }

}

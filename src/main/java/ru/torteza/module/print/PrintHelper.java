/*
 * Prepares payment operations for receipt printing and builds the screens and texts around it.
 * prepareGO and convertGroupToSingleList turn a group payment into a printable form: the first
 * gives the group its summed child commission, the second splits it into one operation per child.
 * copyOperation makes a copy with non-printed fields stripped and stamps pin-code and
 * serial-number data through processOperation. createSmsSD and createMailSD build phone and e-mail
 * input screens that share the same Prev/Next buttons. The localize methods rewrite point and
 * service names in place, trying the language_COUNTRY key first and then the bare language.
 */
package ru.torteza.module.print;

import i18n.B;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import ru.torteza.app.TermEnv;
import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.app.configuration.ConfigurationSN;
import ru.torteza.app.configuration.SerialNumbersStore;
import ru.torteza.app.session.Session;
import ru.torteza.cash.Keeper;
import ru.torteza.cash.Sum;
import ru.torteza.cash.unit.CashBackCard;
import ru.torteza.input.model.field.FieldSequence;
import ru.torteza.input.model.field.IdentityField;
import ru.torteza.input.model.field.text.Keyboard;
import ru.torteza.input.model.field.text.KeyboardCase;
import ru.torteza.input.model.field.text.KeyboardType;
import ru.torteza.input.model.field.text.RegexFormatter;
import ru.torteza.input.model.field.text.RegexValidator;
import ru.torteza.input.model.field.text.TextField;
import ru.torteza.input.model.field.text.VoidFilter;
import ru.torteza.input.model.screen.ButtonInit;
import ru.torteza.input.model.screen.description.ScreenDescription;
import ru.torteza.input.model.screen.description.UniScreenDescription;
import ru.torteza.module.ModuleHelper;
import ru.torteza.module.input.mobile.MobileFilter;
import ru.torteza.operation.ChildOperation;
import ru.torteza.operation.GroupOperation;
import ru.torteza.operation.Operation;
import ru.torteza.reference.point.Point;
import ru.torteza.reference.point.PointLang;
import ru.torteza.reference.service.Service;
import ru.torteza.reference.service.ServiceLang;
import ru.torteza.service.comission.SumResult;

public class PrintHelper {
    /**
     * Adds up the non-null child commissions. If that total is not empty, it returns a new group
     * built from the original with the same child list and its commission set to the total;
     * otherwise it returns the original object untouched.
     */
    public static GroupOperation prepareGO(GroupOperation go) {
        Sum commTotal = new Sum();
        for (ChildOperation co : go.getChildOperations()) {
            if (co.getCommission() != null)
                commTotal = commTotal.add(co.getCommission());
        }
        if (!commTotal.isEmpty()) {
            GroupOperation res = new GroupOperation(go);
            res.setChildOperations(go.getChildOperations());
            res.getSumResult().setCommission(commTotal);
            return res;
        }
        return go;
    }

    /**
     * Builds one Operation per child, in child order. The first child also takes the group's
     * change, its service commission, its pin code and any group commission beyond the children's
     * own. Cash paid in is handed out in order, and each child pays the rest cashless. Example:
     * 150 in cash, children of 100 and 80, no commissions, change 10. The first child is due 110,
     * all in cash, leaving 40; the second is due 80, paid as 40 cash and 40 cashless.
     */
    public static List<Operation> convertGroupToSingleList(GroupOperation go) {
        List<Operation> ops = new LinkedList<>();
        boolean isFirst = true;
        Sum cashSum = go.getKeeper().getCashSum();
        Sum commTotal = new Sum();
        for (ChildOperation co : go.getChildOperations()) {
            if (co.getCommission() != null)
                commTotal = commTotal.add(co.getCommission());
        }
        Sum commAdd = new Sum();
        // Only a positive surplus is passed on; when the group commission is at or below the
        // children's total, commAdd stays zero.
        if (go.getSumResult().getCommission().compareTo(commTotal) > 0) {
            commAdd = go.getSumResult().getCommission().sub(commTotal);
        }
        for (ChildOperation co : go.getChildOperations()) {
            Operation op = new Operation();
            op.setFeHash(go.getFeHash());
            op.setService(go.getService());
            op.setCommission(go.getCommission());
            op.setIdOperation(co.getIdOperation() == null ? 0 : co.getIdOperation());
            op.setCheckNumber(co.getCheckNumber() == null ? 0 : co.getCheckNumber());
            op.setCashlessData(go.getCashlessData());
            op.getForm().putAll(co.getForm());
            op.getViews().putAll(co.getViews());
            op.getTitles().putAll(co.getTitles());
            op.getInputElements().putAll(co.getInputElements());
            // Non-printed entries are removed only after all four maps have been filled from the
            // child.
            ModuleHelper.clearNotPrinted(op.getInputElements(), op.getForm(), op.getViews(), op.getTitles());
            op.setDate(go.getDate());
            op.setChange(go.getChange());
            // A missing child commission counts as zero, so the sum below never sees null.
            Sum comm = co.getCommission() == null ? new Sum() : co.getCommission();
            Sum change, commServ = null;
            // The flag is cleared inside this branch, so only the first child gets the group-level
            // change, surplus commission, service commission and pin data.
            if (isFirst) {
                op.setPinCode(go.getPinCode());
                op.setPinCodeNominal(go.getPinCodeNominal());
                change = go.getSumResult().getChange();
                comm = comm.add(commAdd);
                commServ = go.getSumResult().getCommService();
                isFirst = false;
            } else change = new Sum();
            // The amount due for this child is its outcome plus its commission plus any change.
            Sum in = co.getSumOutcome().add(comm).add(change);
            Sum cash, cashless;
            // Cash is capped at what remains of the group's cash. Once the cash runs out, later
            // children get zero cash and are paid fully cashless.
            if (in.compareTo(cashSum) <= 0) {
                cash = new Sum(in);
            } else cash = new Sum(cashSum);
            cashSum = cashSum.sub(cash);
            cashless = in.sub(cash);
            Keeper keeper = new Keeper();
            // Each operation gets its own Keeper holding a single card with the full amount due,
            // whatever the cash/cashless split.
            keeper.addCashBackCard(new CashBackCard(0, in));
            op.setKeeper(keeper);
            // The group's provider fee goes to every child, while commServ is null for all but the
            // first.
            op.setSumResult(new SumResult(cash, cashless,
                    co.getSumOutcome(), co.getSumOutcome(), comm, change, go.getSumResult().getProviderFee(), commServ));
            ops.add(op);
        }
        return ops;
    }

    /**
     * The GroupOperation check must come first, because a group is also an Operation and would
     * otherwise be copied without its children being cleaned. A null input returns null.
     */
    public static Operation copyOperation(Operation printOperation) {
        if (printOperation instanceof GroupOperation) {
            GroupOperation go = new GroupOperation(printOperation);
            ModuleHelper.clearNotPrinted(go.getInputElements(), go.getForm(), go.getViews(), go.getTitles());
            // The child list may be null, in which case only the group's own fields are cleared.
            if(go.getChildOperations()!=null)
            for (ChildOperation co : go.getChildOperations()) {
                ModuleHelper.clearNotPrinted(co.getInputElements(), co.getForm(), co.getViews(), co.getTitles());
            }
            processOperation(go);
            return go;
        } else if (printOperation != null) {
            Operation op = new Operation(printOperation);
            ModuleHelper.clearNotPrinted(op.getInputElements(), op.getForm(), op.getViews(), op.getTitles());
            processOperation(op);
            return op;
        }
        return null;
    }

    /**
     * Runs after the copy has been cleared. It drops the pin code and nominal when the session
     * pack ignores change types. It sets the fiscal serial only if a fiscal controller exists, and
     * the terminal serial only if the store has numbers and one of them is a TERMINAL serial.
     */
    private static void processOperation(Operation op) {
        if(op==null)
            return;
        if (ModuleHelper.isIgnoreChangeTypes(Session.getInstance().getPack())) {
            op.setPinCode(null);
            op.setPinCodeNominal(null);
        }
        if(TermEnv.getFiscalController()!=null)
            op.setFiscalControllerSerialNo(TermEnv.getFiscalController().getInfo().getSerial());
        SerialNumbersStore store=ConfigurationSN.getInstance().getStore();
        if(store.getNumbers()!=null)
            if(store.getSerial(SerialNumbersStore.Type.TERMINAL)!=null)
                op.setTerminalSerialNo(store.getSerial(SerialNumbersStore.Type.TERMINAL));
    }



    /**
     * Builds a one-field digital screen for a phone number. The field holds at most 10 characters,
     * and the validator requires ten leading digits, so a valid value is exactly ten digits. The
     * example text and mask come from configuration with built-in defaults.
     */
    public static ScreenDescription createSmsSD(Locale locale, String idTextField, String idTitleTextField, String idTitleSd, String defaultValue){
        Keyboard kbr = new Keyboard(KeyboardType.Digital);

        TextField tf= new TextField();
        tf.setId(idTextField);
        tf.setTitle(B.get(idTitleTextField,locale));
        tf.setMaxLength(10);
        tf.setKeyboard(kbr);
        // A null or empty default is skipped, so the field keeps its own default.
        if(defaultValue!=null&&!defaultValue.isEmpty())
        tf.setDefaultValue(defaultValue);
        tf.setExampleValue(AppDefaults.getInstance().getStringValue("Provider.mobile.input.field.example", "8( ) - -"));
        // MobileFilter is used only when the configured country is "ru", which is also the
        // default; any other value gets VoidFilter.
        if ("ru".equals(AppDefaults.getInstance().getStringValue("Provider.mobile.input.filter.country", "ru")))
            tf.setFilter(new MobileFilter());
        else tf.setFilter(new VoidFilter());
        tf.setHelp(B.get("Provider.mobile.phone.help", locale));
        RegexFormatter formatter = new RegexFormatter();
        formatter.setDefaultMask(AppDefaults.getInstance().getStringValue("Provider.mobile.input.mask", "8(***)***-****"));
        formatter.setPadding(' ');
        Map<String, String> fm = new HashMap<>();
        formatter.setMasks(fm);
        tf.setFormatter(formatter);

        List<String> vr = new LinkedList<>();
        RegexValidator validator = new RegexValidator(vr, null);
        vr.add("^\\d{10}");
        tf.setValidator(validator);
        FieldSequence fs = new FieldSequence();
        fs.setFields(Arrays.asList((IdentityField)tf));

        ScreenDescription sd = new ScreenDescription();
        sd.setType("digital");
        sd.setTitle(B.get(idTitleSd, locale));
        sd.setSequence(fs);
        sd.setId("input");
        sd.setButtons(createButtons(locale));
        return sd;
    }

    /**
     * Builds an e-mail screen with a lowercase keyboard offering the en and symbol layouts,
     * limited to 80 characters. The pattern is configurable; the default needs non-space text, an
     * @, a domain with a dot and a 2–6 letter ending.
     */
    public static ScreenDescription createMailSD(Locale locale, String id) {

        Keyboard keyboard = new Keyboard(KeyboardType.Any, Arrays.asList(
                "en",
                "symb"
        ), KeyboardCase.Lower, true, null);
        RegexValidator validator = new RegexValidator(Arrays.asList(AppDefaults.getInstance().getStringValue("Print.email.input.field.reg", "^(\\S+@\\S+?\\.[a-zA-Z]{2,6})$")), null);


        TextField lf = new TextField();
        lf.setId(id);
        lf.setKeyboard(keyboard);
        lf.setMaxLength(80);
        lf.setValidator(validator);
        lf.setTitle(B.get("Module.print.additional.check.mail.field.title", locale));
        FieldSequence fs = new FieldSequence(Arrays.asList((IdentityField) lf));

        UniScreenDescription uniScreenDescription = new UniScreenDescription("letter");
        uniScreenDescription.setSequence(fs);
        uniScreenDescription.setTitle(B.get("Module.print.additional.check.mail.title", locale));
        uniScreenDescription.setButtons(createButtons(locale));
        return uniScreenDescription;
    }

    /**
     * A new map is made on each call, so screens never share button objects.
     */
    private static Map<String, ButtonInit> createButtons(Locale locale) {
        Map<String, ButtonInit> buttons = new HashMap<>();
        buttons.put("Prev", new ButtonInit(B.get("Action.cancel", locale)));
        buttons.put("Next", new ButtonInit(B.get("Action.next", locale)));
        return buttons;
    }

    /**
     * Localizes the point first and then the service. Both steps change and return the same
     * operation object.
     */
    public static Operation localize(Operation operation,Locale locale){
      return localizeService(localizePointName(operation,locale),locale);
    }

    /**
     * For a locale such as ru_RU it tries the key "ru_RU" and then "ru". A translation's non-empty
     * print name wins over its non-empty name. With no translation, the point's own non-empty
     * print name is used; with a translation whose names are both empty, the name stays as it was.
     */
    public static Operation localizePointName(Operation operation,Locale locale) {
        Point point = operation.getPoint();
        if (locale == null || point == null || point.getLangs() == null) {
            return operation;
        }
        PointLang pointLang = point.getLangs().get(locale.getLanguage() + "_" + locale.getCountry());

        if (pointLang == null) {
            pointLang = point.getLangs().get(locale.getLanguage());
        }

        if (pointLang != null) {
            if (pointLang.getPrintName() != null && !pointLang.getPrintName().isEmpty()) {
                operation.getPoint().setName(pointLang.getPrintName());
            }
            else if (pointLang.getName() != null && !pointLang.getName().isEmpty()) {
                operation.getPoint().setName(pointLang.getName());
            }
        }
        else {
            //перевода нет - используем печатное имя точки
            if (point.getPrintName() != null && !point.getPrintName().isEmpty()) {
                operation.getPoint().setName(point.getPrintName());
            }
        }
        return operation;
    }

    /**
     * Unlike points, a found translation always overwrites the service's name and print name, even
     * with null or empty values. Print text and warning change only when non-empty, and with no
     * translation nothing changes.
     */
    public static Operation localizeService(Operation operation, Locale locale) {
        Service service = operation.getService();
        if (locale == null || service == null || service.getLangs() == null) {
            return operation;
        }
        ServiceLang serviceLang = service.getLangs().get(locale.getLanguage() + "_" + locale.getCountry());

        if (serviceLang == null) {
            serviceLang = service.getLangs().get(locale.getLanguage());
        }

        if (serviceLang != null) {
            operation.getService().setName(serviceLang.getName());
            operation.getService().setPrintName(serviceLang.getPname());
            if (serviceLang.getPrintText() != null && !serviceLang.getPrintText().isEmpty()) {
                operation.getService().setPrintText(serviceLang.getPrintText());
            }

            if (serviceLang.getWarning() != null && !serviceLang.getWarning().isEmpty()) {
                operation.getService().setWarning(serviceLang.getWarning());
            }
        }

        return operation;
    }
}

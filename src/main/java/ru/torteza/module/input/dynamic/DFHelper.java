/*
 * Turns a dynamic server-described screen into the local input model used by the screen classes.
 * convert builds one UniScreenDescription with buttons, title, subtitle and a field sequence,
 * wraps it in a ScreenStatus and returns a list of zero or one entries. Text, numeric and selector
 * fields are each mapped by their own helper, which strips colons from the title and lends the
 * first field's title to a screen that has none. getSumFields separately collects the codes of
 * numeric fields flagged as purchase sums.
 */
package ru.torteza.module.input.dynamic;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import ru.torteza.dynamic.input.model.field.CommonField;
import ru.torteza.dynamic.input.model.field.Field;
import ru.torteza.dynamic.input.model.field.FieldType;
import ru.torteza.dynamic.input.model.field.impl.NumericField;
import ru.torteza.dynamic.input.model.field.impl.SelectorElement;
import ru.torteza.dynamic.input.model.field.impl.SelectorField;
import ru.torteza.dynamic.input.model.field.impl.TextField;
import ru.torteza.dynamic.input.model.screen.Screen;
import ru.torteza.input.model.field.FieldSequence;
import ru.torteza.input.model.field.IdentityField;
import ru.torteza.input.model.field.numeric.Range;
import ru.torteza.input.model.field.selector.SelectorItem;
import ru.torteza.input.model.field.selector.StaticStore;
import ru.torteza.input.model.field.text.Keyboard;
import ru.torteza.input.model.field.text.KeyboardCase;
import ru.torteza.input.model.field.text.KeyboardType;
import ru.torteza.input.model.field.text.NumericRangeValidator;
import ru.torteza.input.model.field.text.RegexValidator;
import ru.torteza.input.model.field.text.VoidFilter;
import ru.torteza.input.model.field.text.VoidModificator;
import ru.torteza.input.model.screen.ButtonInit;
import ru.torteza.input.model.screen.description.ScreenDescription;
import ru.torteza.input.model.screen.description.UniScreenDescription;

public class DFHelper {

    private static Logger log = Logger.getLogger("pay");

    /**
     * Returns an empty list when the screen has no field bar or no field list; otherwise the list
     * holds exactly one ScreenStatus.
     */
    public static List<ScreenStatus> convert(Screen screen) {
        log.info("Convert screen: " + screen);
        List<ScreenStatus> list = new LinkedList<ScreenStatus>();
        if (screen.getFieldBar() != null && screen.getFieldBar().getFields() != null) {
            // A first pass checks whether any CommonField has a non-blank error message; it stops
            // at the first one, and fields that are not CommonField are ignored.
            boolean hasError = false;
            for (Field f : screen.getFieldBar().getFields()) {
                if (!(f instanceof CommonField)) {
                    continue;
                }
                CommonField cf = (CommonField) f;
                if (cf.getErrorMessage() != null && !cf.getErrorMessage().trim().isEmpty()) {
                    hasError = true;
                    break;
                }
            }
            // With an action bar, Next and Prev are added as it allows and Exit is always added;
            // without an action bar the button map stays empty.
            Map<String, ButtonInit> buttons = new HashMap<String, ButtonInit>();
            if(screen.getActionBar() != null) {
            if (screen.getActionBar().hasNext()) {
                buttons.put("Next", new ButtonInit(null));
            }
            if (screen.getActionBar().hasPrev()) {
                buttons.put("Prev", new ButtonInit(null));
            }
            buttons.put("Exit", new ButtonInit(null));
            }
            UniScreenDescription uniScreenDescription = new UniScreenDescription();
            uniScreenDescription.setButtons(buttons);
            uniScreenDescription.setTitle(screen.getTitle());
            uniScreenDescription.setSubtitle(screen.getSubtitle());
            List<IdentityField> fs = new LinkedList<IdentityField>();
            // The status starts with no message so the loop below can fill it in.
            ScreenStatus ss = new ScreenStatus(uniScreenDescription, null);
            for (Field f : screen.getFieldBar().getFields()) {
                if (f instanceof CommonField) {
                    CommonField cf = (CommonField) f;
                    // In error mode only the fields that carry an error are shown. For example,
                    // with fields A without an error and B with "bad value", only B is converted;
                    // with no errors at all, both are.
                    if (!hasError || (hasError && cf.getErrorMessage() != null && !cf.getErrorMessage().trim().isEmpty())) {
                        // The cast relies on each field's type matching its class, for example
                        // TEXT on a TextField; a mismatch fails with ClassCastException.
                        if (f.getType() == FieldType.TEXT) {
                            fs.add(getTextField((TextField) f, uniScreenDescription));
                        } else if (f.getType() == FieldType.NUMERIC) {
                            fs.add(getNumericField((NumericField) f, uniScreenDescription));
                        } else if (f.getType() == FieldType.SELECTOR) {
                            fs.add(getSelectorField((SelectorField) f, uniScreenDescription));
                        } else {
                            // Fields of any other type are dropped from the screen with only a
                            // debug log.
                            log.debug("FieldType unknown");
                        }
                    }
                    // The status message is the first non-blank error message.
                    if (ss.getMessage() == null || ss.getMessage().trim().isEmpty()) {
                        ss.setMessage(cf.getErrorMessage());
                    }
                }
            }
            // Fields keep the order of the field bar.
            uniScreenDescription.setSequence(new FieldSequence(fs));
            list.add(ss);
            return list;
        }
        return list;
    }

    /**
     * A title such as "Account:" becomes "Account"; the screen title is set from it only while the
     * screen has none, so the first converted field of any kind wins.
     */
    private static IdentityField getTextField(TextField val, ScreenDescription sd) {
        String title = val.getTitle();
        if (title != null) {
            title = title.replace(":", "");
        }
        if (sd.getTitle() == null) {
            sd.setTitle(title);
        }
        ru.torteza.input.model.field.text.TextField tf = new ru.torteza.input.model.field.text.TextField();
        tf.setId(val.getCode());
        tf.setTitle(title);
        tf.setPrefix(val.getPrefix());
        tf.setPostfix(val.getPostfix());
        tf.setErrorMessage(val.getErrorMessage());
        // Without a server limit, the length is capped at 40 characters.
        tf.setMaxLength(val.getMaxLength() == null ? 40 : val.getMaxLength().intValue());
        tf.setExampleValue(val.getInfo().getExample());
        // The help text falls back to the hint when help is null or empty; getInfo must be
        // non-null for every field type here.
        tf.setHelp((val.getInfo().getHelp() != null && !val.getInfo().getHelp().isEmpty()) ? val.getInfo().getHelp() : val.getInfo().getHint());
        tf.setReadOnly(val.getState().isReadonly());
        // A blank or missing regex is replaced by ^.*$, which accepts any value.
        tf.setValidator(new RegexValidator(Collections.singletonList((val.getRegex() != null && !val.getRegex().trim().isEmpty()) ? val.getRegex() : "^.*$"), null));
        tf.setKeyboard(new Keyboard(KeyboardType.Any, Arrays.asList("ru", "en", "symb"), KeyboardCase.Upper, true, null));
        // The field value must be a String or null; any other type fails with ClassCastException.
        tf.setDefaultValue((String) val.getValue());
        return tf;
    }

    private static IdentityField getNumericField(NumericField val, ScreenDescription sd) {
        String title = val.getTitle();
        if (title != null) {
            title = title.replace(":", "");
        }
        if (sd.getTitle() == null) {
            sd.setTitle(title);
        }
        ru.torteza.input.model.field.numeric.NumericField nf = new ru.torteza.input.model.field.numeric.NumericField();
        nf.setId(val.getCode());
        nf.setTitle(title);
        // Every numeric field has 5 integer digits and 2 decimals, whatever the server sends.
        nf.setUnitCount(5);
        nf.setDecimalCount(2);
        nf.setDefaultValue((String) val.getValue());
        nf.setKeyboard(new Keyboard(KeyboardType.Digital, null));
        nf.setModificator(new VoidModificator());
        nf.setHelp((val.getInfo().getHelp() != null && !val.getInfo().getHelp().isEmpty()) ? val.getInfo().getHelp() : val.getInfo().getHint());
        List<Range> ranges = new LinkedList<Range>();
        // Bounds are truncated to int before becoming floats, so a max of 999.99 becomes 999; a
        // missing min is 0 and a missing max is 15000.
        ranges.add(new Range((val.getMin() == null ? 0f : val.getMin().intValue()), (val.getMax() == null ? 15000f : val.getMax().intValue())));
        nf.setValidator(new NumericRangeValidator(ranges));
        nf.setFilter(new VoidFilter());
        return nf;
    }

    private static IdentityField getSelectorField(SelectorField val, ScreenDescription sd) {
        String title = val.getTitle();
        if (title != null) {
            title = title.replace(":", "");
        }
        if (sd.getTitle() == null) {
            sd.setTitle(title);
        }
        ru.torteza.input.model.field.selector.SelectorField sf = new ru.torteza.input.model.field.selector.SelectorField();
        sf.setId(val.getCode());
        sf.setTitle(title);
        List<SelectorItem> items = new LinkedList<SelectorItem>();
        // Items keep the server's element order in a static store; no default value is set for
        // selectors.
        for (SelectorElement el : val.getElements()) {
            SelectorItem si = new SelectorItem(el.getTitle(), el.getValue());
            items.add(si);

        }
        StaticStore ss = new StaticStore(items);
        sf.setStore(ss);
        sf.setHelp((val.getInfo().getHelp() != null && !val.getInfo().getHelp().isEmpty()) ? val.getInfo().getHelp() : val.getInfo().getHint());
        return sf;
    }

    /**
     * Returns null for a null screen, and otherwise a set that is empty when there is no field bar
     * or no flagged numeric field; duplicate codes collapse into one entry.
     */
    public static Set<String> getSumFields(Screen screen) {
        if (screen == null) {
            return null;
        }
        Set<String> s = new HashSet<String>();
        if (screen.getFieldBar() != null && screen.getFieldBar().getFields() != null) {
            for (Field f : screen.getFieldBar().getFields()) {
                if (f instanceof NumericField) {
                    NumericField nf = (NumericField) f;
                    if (nf.isSumPurchase()) {
                        s.add(nf.getCode());
                    }
                }
            }
        }
        return s;
    }
}

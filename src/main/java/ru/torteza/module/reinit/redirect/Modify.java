/*
 * Applies one rewrite rule to a parameter map. execute reads the InputElement stored under srcKey
 * and builds a copy whose text fields go through regex replacement, using target's fields as
 * patterns and value's fields as replacements. It then stores that copy under the copy's own key.
 * The setters must fill all three properties before execute runs.
 */
package ru.torteza.module.reinit.redirect;

import java.util.Map;

import ru.torteza.input.model.InputElement;

public class Modify implements Rule {

    private String srcKey;
    private InputElement target;
    private InputElement value;

    public String getSrcKey() {
        return srcKey;
    }

    public InputElement getTarget() {
        return target;
    }

    public InputElement getValue() {
        return value;
    }

    public void setSrcKey(String srcKey) {
        this.srcKey = srcKey;
    }

    public void setTarget(InputElement target) {
        this.target = target;
    }

    public void setValue(InputElement value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return "Modify{" + "target=" + target + ", value=" + value + '}';
    }

    /**
     * Returns src unchanged when the pattern or the replacement is null, or when replaceAll
     * throws, for example on an invalid regex. A null src stays null.
     */
    private String processField(String src, String target, String value) {
        if (src == null) {
            return null;
        }
        if (target != null && value != null) {
            try {
                return src.replaceAll(target, value);
            } catch (Exception ex) {
                return src;
            }
        } else {
            return src;
        }

    }

    @Override
    public void execute(Map<String, Object> params) {
        // Each missing property is reported on its own, before the map is touched.
        if (srcKey == null) {
            throw new IllegalArgumentException("Поле src-key не задано");
        }
        if (target == null) {
            throw new IllegalArgumentException("Элемент target не задан");
        }
        if (value == null) {
            throw new IllegalArgumentException("Элемент value не задан");
        }

        Object obj = params.get(srcKey);
        if (obj instanceof InputElement) {
            InputElement ie = (InputElement) obj;
            InputElement val = new InputElement();
            val.setKey(processField(ie.getKey(), this.target.getKey(), this.value.getKey()));
            val.setKeyTitle(processField(ie.getKeyTitle(), this.target.getKeyTitle(), this.value.getKeyTitle()));
            val.setValue(processField(ie.getValue(), this.target.getValue(), this.value.getValue()));
            val.setValueTitle(processField(ie.getValueTitle(), this.target.getValueTitle(), this.value.getValueTitle()));
            val.setOriginalValue(processField(ie.getOriginalValue(), this.target.getOriginalValue(), this.value.getOriginalValue()));
            // Flags are copied as they are; no rule rewrites them.
            val.setFlags(ie.getFlags());
            // The copy goes under its rewritten key, so the source entry stays as well. For
            // example, key "old_id" with pattern "^old" and replacement "new" lands under
            // "new_id".
            params.put(val.getKey(), val);
        } else {
            throw new IllegalArgumentException("Не могу привести " + srcKey + " к InputElement");
        }
    }
}

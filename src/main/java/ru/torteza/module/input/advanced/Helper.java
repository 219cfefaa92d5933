/*
 * Prepares a ScreenDescription for display. Two methods build the screen's button map from an
 * ActionMap, one button per action type, and write it into the given description. The third swaps
 * in a title taken from the data map entry named by the screen's title attribute.
 */
package ru.torteza.module.input.advanced;

import java.util.HashMap;
import java.util.Map;

import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.advanced.actions.Action;
import ru.torteza.input.model.advanced.actions.ActionMap;
import ru.torteza.input.model.screen.ActionType;
import ru.torteza.input.model.screen.ButtonInit;
import ru.torteza.input.model.screen.description.ScreenDescription;

class Helper {

    /**
     * Changes and returns the same sd; when two actions share a type, the later one in getActions
     * order replaces the earlier button.
     */
    public static ScreenDescription processButtons(ScreenDescription sd, ActionMap map) {
        Map<String, ButtonInit> buttons = new HashMap<String, ButtonInit>();
        for(Action a : map.getActions()) {
            buttons.put(a.getType(), new ButtonInit(a.getTitle()));
        }
        sd.setButtons(buttons);
        return sd;
    }

    /**
     * Buttons whose type ActionType.isNext accepts start disabled; the others keep ButtonInit's
     * default state.
     */
    public static ScreenDescription processButtonsDisableNext(ScreenDescription sd, ActionMap map) {
        Map<String, ButtonInit> buttons = new HashMap<String, ButtonInit>();
        for(Action a : map.getActions()) {
            ButtonInit bi = new ButtonInit(a.getTitle());
            if(ActionType.isNext(a.getType())) {
                bi.setEnable(false);
            }
            buttons.put(a.getType(), bi);
        }
        sd.setButtons(buttons);
        return sd;
    }

    public static ScreenDescription processScreenTitle(ScreenDescription sd, Map<String, Object> data){
        ScreenDescription res = sd;
        String name = sd.getTitleAttr();
        if(name != null && !name.trim().isEmpty()){
            Object obj = data.get(name);
            String title = null;
            // Takes the first non-null of the element's value title, value and original value; a
            // missing entry, or one that is not an InputElement, leaves title null.
            if(obj != null && obj instanceof InputElement){
                InputElement ie = (InputElement)obj;
                if(ie.getValueTitle() != null) {
                    title = ie.getValueTitle();
                } else if(ie.getValue() != null) {
                    title = ie.getValue();
                } else if(ie.getOriginalValue() != null) {
                    title = ie.getOriginalValue();
                }
            }
            // A null or blank title returns sd itself. Otherwise sd is left as it is, and a new
            // description is returned that copies each field but uses the new title.
            if(title != null && !title.trim().isEmpty()){
                res = new ScreenDescription(sd.getType());
                res.setBarcodeScanner(sd.getBarcodeScanner());
                res.setButtons(sd.getButtons());
                res.setDecor(sd.getDecor());
                res.setEventRules(sd.getEventRules());
                res.setExtraButton(sd.getExtraButton());
                res.setIcon(sd.getIcon());
                res.setId(sd.getId());
                res.setNavigations(sd.getNavigations());
                res.setSequence(sd.getSequence());
                res.setSound(sd.getSound());
                res.setStyleClass(sd.getStyleClass());
                res.setSubtitle(sd.getSubtitle());
                res.setTitle(title);
                res.setTitleAttr(sd.getTitleAttr());
                res.setTitleId(sd.getTitleId());
            }
        }
        return res;
    }

}

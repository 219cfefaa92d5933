/*
 * Logging helpers that dump an input data map and a stack of screen-sequence layers to the "pay"
 * log.
 */
package ru.torteza.module.input;

import java.util.ListIterator;
import java.util.Map;
import java.util.Stack;

import org.apache.log4j.Logger;

import ru.torteza.input.model.screen.description.ScreenDescription;
import ru.torteza.module.input.universal.ScreenPos;

public class DataRender {

    private static final Logger log = Logger.getLogger("pay");

    /**
     * Writes one line per key as "key->value", framed by a header line and a closing "*".
     */
    public static void dataToStr(Map<String, Object> data) {
        log.info("Data:");
        for (String key : data.keySet()) {
            log.info("    " + key + "->" + data.get(key));
        }
        log.info("*");
    }

    /**
     * Walks both levels from the top down, the last pushed layer and sequence first. Each screen
     * of a sequence is listed, and the one whose position equals the sequence's index gets an
     * arrow; with index 1 in three screens, the second is marked.
     */
    public static void printStack(Stack<Stack<ScreenPos>> stack) {
        log.info("==================================================");
        log.info("Stack size=" + stack.size());
        ListIterator<Stack<ScreenPos>> it = stack.listIterator(stack.size());
        while (it.hasPrevious()) {
            Stack<ScreenPos> layer = it.previous();
            log.info("-------------->  Layer <----------------");
            ListIterator<ScreenPos> it2 = layer.listIterator(layer.size());
            while (it2.hasPrevious()) {
                log.info("***  Sequence *** ");
                ScreenPos sp = it2.previous();
                int i = 0;
                for (ScreenDescription sd : sp.getSequence().getScreens()) {
                    log.info("    " + sd.getType() + "," + sd.getTitle() + (sp.getIndex() == i ? "<====" : ""));
                    i++;
                }
            }
        }
        log.info("***");
    }
}

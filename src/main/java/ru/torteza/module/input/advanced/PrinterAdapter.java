/*
 * Turns a data map into a custom print job. For each InputElement entry it records the value
 * title, key title and value under the entry's key, in three separate maps. It then queues a
 * CustomData holding those maps and the template name.
 */
package ru.torteza.module.input.advanced;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.print.CustomData;
import ru.torteza.hardware.device.print.queue.PrinterQueue;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.advanced.Printer;

public class PrinterAdapter implements Printer {

    private PrinterQueue queue;

    public PrinterAdapter(PrinterQueue queue) {
        this.queue = queue;
    }

    @Override
    public void printCustom(String templateName, Map<String, Object> data) {
        CustomData customData = new CustomData();
        Map<String, String> views = new HashMap<String, String>();
        Map<String, String> titles = new HashMap<String, String>();
        Map<String, String> values = new HashMap<String, String>();
        for(String key : data.keySet()) {
            Object obj = data.get(key);
            // Entries of other types are skipped; null fields of an element become null values in
            // the HashMaps.
            if (obj instanceof InputElement) {
                InputElement ie = (InputElement) obj;
                views.put(key, ie.getValueTitle());
                titles.put(key, ie.getKeyTitle());
                values.put(key, ie.getValue());
            }
        }
        Logger.getLogger("pay").info("Prn=" + views + " titles=" + titles + " values=" + values);
        customData.setData(views);
        customData.setTitles(titles);
        customData.setValues(values);
        customData.setTemplate(templateName);
        queue.printCustomDocument(customData);
    }
}

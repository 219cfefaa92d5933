/*
 * Reads an XML number-capacity file into three results: extra buttons keyed by provider id, a list
 * of number ranges, and the number mask and length. Callers create it with a path, call read, and
 * then use the getters. Every getter returns null until a successful read fills that value.
 */
package ru.torteza.module.input.mobile;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

import ru.torteza.input.model.screen.ExtraButton;

/**
 * Each read replaces the element list, but the extra buttons are replaced only when a providers
 * section exists, and the mask and length are replaced only when a capacity section exists.
 */
public class CapacityUpdater {
    private File file;
    private Map<Integer,ExtraButton> extraButtons;
    private List<CapacityElement> elements;
    private String mask;
    /**
     * Stays null when the "lenght" attribute is missing or not all digits; the caller picks a
     * default.
     */
    private Integer numberLenght;
    private Logger log;

    public CapacityUpdater(String path) {
        // A null or empty path is rejected at construction; whether the file exists is only
        // checked in read.
        if (path==null||path.isEmpty()) {
            throw new IllegalArgumentException("Нуждаюсь в пути до масок");
        }
        file = new File(path);
        log = Logger.getLogger("pay");
        // Turns additivity off so entries on the "pay" logger do not also reach parent appenders.
        log.setAdditivity(false);
    }

    public void read()
    {
        // A missing file returns without logging or changing any field.
        if (file.exists()) {
            try {
                // Cleared first, so a read that fails before the list is built leaves no ranges at
                // all.
                elements = null;
                log.info("Начинаю чтение базы c номерными емкостями");
                SAXReader reader = new SAXReader();
                Document document = reader.read(file);
                Element root = document.getRootElement();
                log.info("Читаем настройки сервисов");
                Element prv = root.element("providers");
                if(prv!=null)
                {

                    extraButtons = new HashMap<Integer, ExtraButton>();
                    for (Iterator<Element> iterator = prv.elementIterator(); iterator.hasNext();) {
                        Element element = iterator.next();
                        // Providers without an extra-button-service attribute are skipped before
                        // any parsing.
                        if(element.attributeValue("extra-button-service") == null) {
                            continue;
                        }
                        // A bad id or service number drops only that one provider, and the loop
                        // goes on.
                        try {

                            int id = Integer.parseInt(element.valueOf("@id"));

                            String srvId = element.attributeValue("extra-button-service");
                            if(srvId==null || srvId.isEmpty()) {
                                continue;
                            }

                            log.info("Добавлена экстра-кнопка: " + id + "->" + srvId);

                            ExtraButton extraButton = new ExtraButton(element.valueOf("@extra-button-name"),
                                    element.valueOf("@extra-button-image"),
                                    Integer.parseInt(srvId));

                            extraButtons.put(id, extraButton);

                        } catch (Throwable ex) {
                            log.error("Ошибка при разборе элемента", ex);
                        }
                    }
                }

                log.info("Читаем емкости");
                Element cap = root.element("capacity");
                // Thrown into the outer catch, so a file without a capacity section is logged, and
                // the element list stays null.
                if (cap == null) {
                    throw new IllegalArgumentException("Не найдены емкости");
                }
                mask = cap.attributeValue("mask");
                log.info("Маска мобильных номеров: " + mask);
                String lenght = cap.attributeValue("lenght");
                // Only all-digit values are accepted, for example "10"; anything else keeps the
                // previous length.
                if (lenght != null && lenght.matches("^\\d+$")) {
                    numberLenght = Integer.parseInt(lenght);
                }
                log.info("Максимальная длина номеров: " + numberLenght);

                // The list is assigned before the loop, so an entry with a non-numeric "p" leaves
                // the ranges read before it in place.
                elements = new LinkedList<CapacityElement>();
                for (Iterator<Element> i = cap.elementIterator(); i.hasNext();) {
                    Element element = i.next();
                    int p = Integer.parseInt(element.valueOf("@p"));
                    String from = element.valueOf("@f");
                    String to = element.valueOf("@t");
                    elements.add(new CapacityElement(from, to, p));
                }
                log.info("Прочитано записей: " + elements.size());
            } catch (Throwable ex) {
                log.error("Ошибка при чтении базы с номерами: ", ex);
            }
        }
    }

    public List<CapacityElement> getElements() {
        return elements;
    }

    public Map<Integer, ExtraButton> getExtraButtons()
    {
        return extraButtons;
    }

    public String getMask() {
        return mask;
    }

    public Integer getNumberLenght() {
        return numberLenght;
    }
}

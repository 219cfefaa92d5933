/*
 * Copies chosen entries of a field map into the data of the session pack's first payment, each
 * re-keyed with the "cm-" prefix, and adds the result code the same way; putIfNotNull copies one
 * key and the enum supplies the code's id.
 */
package ru.torteza.module.payment.vimpelcom;

import java.util.HashMap;
import java.util.Map;

import ru.torteza.app.session.Session;
import ru.torteza.input.model.InputElement;

class VimpelcomElementHelper {


    static final String SOC_TYPE = "soc-type";
    static final String EFFORT = "effort";
    static final String AMOUNT_BEFORE = "amount-before";
    static final String RESULT_CODE = "result-code";
    private static final String CAMP_ID = "camp-id";
    private static final String SUBGROUP_ID = "subgroup-id";
    private static final String PREFIX = "cm-";

    static void processForPack(HashMap<String, Object> data, ResultCode code) {
        // With null or empty data or no code, nothing is written and the pack's payment data is
        // left as it was.
        if (data == null || data.isEmpty() || code == null) {

            return;
        }

        Map<String, Object> target = Session.getInstance().getPack().getPayments().get(0).getData();

        putIfNotNull(data, target, CAMP_ID);
        putIfNotNull(data, target, SUBGROUP_ID);
        putIfNotNull(data, target, SOC_TYPE);
        putIfNotNull(data, target, EFFORT);
        putIfNotNull(data, target, AMOUNT_BEFORE);


        // Written whenever the guards pass, e.g. YES puts "538" under "cm-result-code".
        target.put(PREFIX + RESULT_CODE, new InputElement(PREFIX + RESULT_CODE, code.getId()));

    }

    private static void putIfNotNull(Map<String, Object> data, Map<String, Object> target, String element) {

        if (data == null || target == null || element == null) {
            return;
        }

        // Absent keys are skipped, so a map without "camp-id" adds no "cm-camp-id"; a present
        // element is rebuilt under the prefixed key with its value.
        InputElement ie = (InputElement) data.get(element);

        if (ie != null) {
            target.put(PREFIX + element, new InputElement(PREFIX + element, ie.getValue()));
        }

    }

    enum ResultCode {
        YES("538"),
        NO("539"),
        WILL("11180");

        private final String id;

        ResultCode(String id) {
            this.id = id;
        }

        String getId() {
            return id;
        }
    }

}

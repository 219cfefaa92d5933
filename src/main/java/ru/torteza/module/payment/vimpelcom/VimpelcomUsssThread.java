/*
 * Runs a background request that sends the "id1" element of the session pack's first payment to
 * the server function "cm-getUSSS" and keeps the outcome for a caller to read. run fills three
 * fields: a response code, a code saying whether the returned soc type is "13", and a map of the
 * returned elements plus the current cash sum. They start as TIMEOUT, MISSING and an empty map, so
 * an early return keeps whatever was not yet changed.
 */
package ru.torteza.module.payment.vimpelcom;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;

import ru.torteza.app.LoggerId;
import ru.torteza.app.context.ApplicationContext;
import ru.torteza.app.session.Pack;
import ru.torteza.app.session.Session;
import ru.torteza.cash.manager.CashManager;
import ru.torteza.input.model.Data;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.advanced.actions.request.RequestData;
import ru.torteza.input.model.advanced.actions.request.Response;
import ru.torteza.reference.ReferenceManager;

class VimpelcomUsssThread extends Thread {

    private ApplicationContext context;

    private ResponseCode responseCode;
    private UsssCode usssCode;
    private HashMap<String, Object> data;

    VimpelcomUsssThread(ApplicationContext context) {
        this.context = context;
        this.data = new LinkedHashMap<>();
        this.usssCode = UsssCode.MISSING;
        this.responseCode = ResponseCode.TIMEOUT;

        // Marked daemon so a request still running does not keep the JVM from exiting.
        setName("VimpelcomUsssThread");
        setDaemon(true);
    }

    @Override
    public void run() {
        try {
            Pack pack = Session.getInstance().getPack();

            RequestData rd = new RequestData();


            rd.setFunction("cm-getUSSS");
            rd.setIdService(ReferenceManager.getInstance().getPaymentSystem().getUsssServiceId());

            // A missing "id1" entry makes ie null and getKey throws; the catch below then reports
            // TIMEOUT.
            Object obj = pack.getPayments().get(0).getData().get("id1");

            InputElement ie = (InputElement) obj;

            rd.setParamsIe(Collections.singletonMap(ie.getKey(), ie));

            Response<Data> response = context.getServerConnector().request(rd);

            if (response.getServerError() != 0 || response.getServiceError() != 0) {
                responseCode = ResponseCode.TIMEOUT;
                return;
            }

            // With no data the code stays TIMEOUT from the constructor.
            if (response.getData() == null) {
                return;
            }

            Data dt = response.getData();

            // Only the first "result-code" element is used; an id other than "0", "1" or "2" makes
            // getById return null.
            for (InputElement el : dt.getElements()) {
                if (VimpelcomElementHelper.RESULT_CODE.equals(el.getKey())) {
                    responseCode = ResponseCode.getById(el.getValue());
                    break;
                }
            }

            // Without nested data the code stays at what the result-code element set, or TIMEOUT
            // if there was none.
            if (dt.getNestedData() == null) {
                return;
            }

            // Nested data overrides the server's result code with OK.
            responseCode = ResponseCode.OK;

            // The cash sum is stored first, as a string, so a nested element keyed "amount-before"
            // would replace it.
            data.put(VimpelcomElementHelper.AMOUNT_BEFORE,
                    new InputElement(VimpelcomElementHelper.AMOUNT_BEFORE,
                            "" + CashManager.getDefaultInstance().current().getSum().getSum()));

            // Only the first nested record is read; its elements are stored by key, later
            // duplicates replacing earlier ones.
            Data d = (Data) dt.getNestedData().getData().get(0);

            for (InputElement el : d.getElements()) {
                data.put(el.getKey(), el);
            }

            if (data.containsKey(VimpelcomElementHelper.SOC_TYPE)) {
                InputElement type = (InputElement) data.get(VimpelcomElementHelper.SOC_TYPE);

                // A soc type of "13" selects WITH_AMOUNT and any other value WITHOUT_AMOUNT; with
                // no soc type the code stays MISSING.
                usssCode = "13".equals(type.getValue()) ? UsssCode.WITH_AMOUNT : UsssCode.WITHOUT_AMOUNT;

            }
        } catch (Exception ex) {
            LoggerId.PAY.error(ex, ex);
            responseCode = ResponseCode.TIMEOUT;
        }
    }

    ResponseCode getResponseCode() {
        return responseCode;
    }

    UsssCode getUsssCode() {
        return usssCode;
    }

    HashMap<String, Object> getData() {
        return data;
    }

    enum ResponseCode {
        OK("0"),
        MISSING("1"),
        TIMEOUT("2");


        private final String id;

        ResponseCode(String id) {
            this.id = id;
        }

        static ResponseCode getById(String id) {
            for (ResponseCode type : ResponseCode.values()) {
                if (type.getId().equals(id)) {
                    return type;
                }
            }

            return null;
        }

        private String getId() {
            return id;
        }
    }


    enum UsssCode {
        WITH_AMOUNT(3),
        WITHOUT_AMOUNT(4),
        MISSING(404);

        private final int id;


        UsssCode(int id) {
            this.id = id;
        }

        int getId() {
            return id;
        }
    }


}

/*
 * Asynchronous fiscal lookup for a service. execute builds a "fiscal#get-transaction" request from
 * optional amount and commission plus the input elements of either the data map or the first
 * payment. It sends the request through the server connector and returns the response or the
 * connector exception. onResult expects one of those two values and turns it into a single
 * listener callback: the response elements on success, or a message key on an exception, an error
 * code or an empty response.
 */
package ru.torteza.module.input;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.app.context.ApplicationContext;
import ru.torteza.app.session.Payment;
import ru.torteza.cash.Sum;
import ru.torteza.input.model.Data;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.advanced.AsyncTask;
import ru.torteza.input.model.advanced.actions.request.ConnectorException;
import ru.torteza.input.model.advanced.actions.request.RequestData;
import ru.torteza.input.model.advanced.actions.request.Response;

public class FiscalRequestTask implements AsyncTask {

    private final int serviceId;
    private final ApplicationContext ctx;
    private final FiscalRequestListener listener;
    private final Map<String, Object> data;
    private final List<Payment> payments;
    private final Sum fiscalAmount;
    private final Sum comm;
    private final Logger log = Logger.getLogger("pay");

    /**
     * Leaves amount and commission null, so the request carries neither fiscal parameter.
     */
    public FiscalRequestTask(int serviceId, ApplicationContext ctx, FiscalRequestListener listener, Map<String, Object> data, List<Payment> payments) {
        this(serviceId, ctx, listener, data, payments, null, null);
    }

    public FiscalRequestTask(int serviceId, ApplicationContext ctx, FiscalRequestListener listener, Map<String, Object> data, List<Payment> payments, Sum fiscalAmount, Sum comm) {
        this.serviceId = serviceId;
        this.ctx = ctx;
        this.listener = listener;
        this.data = data;
        this.payments = payments;
        this.fiscalAmount = fiscalAmount;
        this.comm = comm;
    }

    @Override
    public Object execute() {
        RequestData rd = new RequestData();
        // The id is cast to short, so ids above 32767 wrap; 40000 becomes -25536.
        rd.setIdService((short) serviceId);
        rd.setFunction("fiscal#get-transaction");
        Map<String, InputElement> map = new HashMap();
        if (fiscalAmount != null) {
            // getBasicSum is rendered through string concatenation, giving its plain decimal form.
            map.put("fiscal#amount", new InputElement("fiscal#amount", "" + fiscalAmount.getBasicSum()));
        }
        if (comm != null) {
            map.put("fiscal#commission", new InputElement("fiscal#commission", "" + comm.getBasicSum()));
        }
        // Data takes precedence; payments are read only when data is null, and then only the first
        // one, so an empty list throws IndexOutOfBoundsException here.
        if (data != null) {
            for (String key : data.keySet()) {
                if (data.get(key) instanceof InputElement) {
                    InputElement ie = (InputElement) data.get(key);
                    // Keyed by the element's own key, not the map key. Put after the fiscal
                    // parameters, so an element keyed "fiscal#amount" or "fiscal#commission"
                    // replaces them, and a later element with an equal key replaces an earlier
                    // one.
                    map.put(ie.getKey(), ie);
                }
            }
        } else if (payments != null) {
            Map<String, Object> dt = payments.get(0).getData();
            for (String key : dt.keySet()) {
                if (dt.get(key) instanceof InputElement) {
                    InputElement ie = (InputElement) dt.get(key);
                    map.put(ie.getKey(), ie);
                }
            }
        }
        rd.setParamsIe(map);
        try {
            this.log.info("Выполняю запрос фискализации: " + rd);
            return this.ctx.getServerConnector().request(rd);
        } catch (ConnectorException ex) {
            // Returned instead of thrown, so the failure reaches onResult and maps to the
            // exception message key.
            return ex;
        }
    }

    @Override
    public void onResult(Object result) {
        this.log.info("result=" + result);
        // Any Exception result, not only ConnectorException, yields the exception key.
        if ((result instanceof Exception)) {
            this.listener.onRestore("Module.input.fiscal.request.exception");
        } else {
            Response<Data> resp = (Response) result;
            // A nonzero server or service error code yields the error key, even when data is
            // present.
            if ((resp.getServerError() != 0) || (resp.getServiceError() != 0)) {
                this.listener.onRestore("Module.input.fiscal.request.error");
            } else if (resp.getData() != null) {
                // Insertion order keeps the response's element order for the listener.
                LinkedHashMap<String, Object> resData = new LinkedHashMap();
                Data dt = (Data) resp.getData();
                if (dt.getElements() != null) {
                    for (InputElement el : dt.getElements()) {
                        resData.put(el.getKey(), el);
                    }
                }
                this.listener.onResult(resData);
            } else {
                // A response with no errors but null data is treated as an error too.
                this.listener.onRestore("Module.input.fiscal.request.error");
            }
        }
    }

    @Override
    public String toString() {
        // Fixed text, with no field values in it.
        return "FiscalRequestTask{}";
    }
}

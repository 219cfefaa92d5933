/*
 * Runs one server request as a task. It packs a service id, a function name and input elements
 * into request data, sends them through the context's server connector, and passes the outcome to
 * a listener. execute returns either the server response or the exception it caught. onResult
 * takes that same object and routes it to the listener's exception callback or its result
 * callback.
 */
package ru.torteza.module.input.template;

import i18n.B;

import java.util.Locale;
import java.util.Map;

import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.app.context.ApplicationContext;
import ru.torteza.app.task.Task;
import ru.torteza.input.model.Data;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.advanced.actions.request.RequestData;
import ru.torteza.input.model.advanced.actions.request.Response;

public class OnlineRequest implements Task {
    private ApplicationContext context;
    private short serviceId;
    private String function;
    private Map<String, InputElement> data;
    private Locale locale;
    private RequestResultListener listener;

    public OnlineRequest(ApplicationContext context, short serviceId, String function, Map<String, InputElement> data,
                         Locale locale, RequestResultListener listener) {
        this.serviceId = serviceId;
        this.context = context;
        this.function = function;
        this.data = data;
        this.locale = locale;
        this.listener = listener;
    }

    /**
     * Text shown while the request is pending, looked up for the request's locale.
     */
    public String getMessage() {
        return B.get("Keeper.request.wait", locale);
    }

    public Object execute() {
        try {
            RequestData rd = new RequestData();
            // The provider id is optional configuration. When it is absent, the request data's
            // provider is left unset.
            Integer prov = AppDefaults.getInstance().getIntegerValue("Module.input.template.provider.id");
            if (prov != null) {
                rd.setIdProvider(prov.shortValue());
            }
            rd.setIdService(serviceId);
            rd.setFunction(function);
            rd.setParamsIe(data);

            // Returning the exception instead of throwing it lets onResult tell a failure from a
            // response by its type.
            return context.getServerConnector().request(rd);
        } catch (Exception ex) {
            return ex;
        }
    }

    public void onResult(Object result) {
        if (result instanceof Exception) {
            listener.onException((Exception) result);
        } else {
            @SuppressWarnings({"unchecked"})
            Response<Data> resp = (Response<Data>) result;
            // Only a response whose server and service error codes are both zero counts as success
            // and forwards its data. Any other response passes both codes on with null data.
            if (resp.getServerError() == 0 && resp.getServiceError() == 0) {
                if (listener != null) {
                    String res = "";
                    if (resp.getData() != null && resp.getData().getElements() != null && !resp.getData().getElements().isEmpty()) {
                        res = ((InputElement) resp.getData().getElements().get(0)).getValue();
                    }
                    listener.onResult(0, 0, resp.getData());
                }
            } else {
                listener.onResult(resp.getServerError(), resp.getServiceError(), null);
            }
        }
    }
}

/*
 * Sends one TransportMessage to the server as a background Task and routes the outcome to a
 * RequestResultListener. execute serializes the message into a request field and calls the
 * module's server connector for the environment's service. It returns either the RequestResult or
 * the caught exception. onResult turns that object into a listener callback, and shows a generic
 * error dialog itself when there is no listener or the listener returns true.
 */
package ru.torteza.module.input.dynamic;

import i18n.B;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.app.task.Task;
import ru.torteza.dynamic.input.model.transport.MessageSerializer;
import ru.torteza.dynamic.input.model.transport.message.TransportMessage;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.input.model.InputElement;
import ru.torteza.module.ModuleHelper;
import ru.torteza.srv.api.request.RequestResult;

public class OnlineRequest implements Task {
    private DynamicFormInputModule module;
    private TransportMessage meassage;
    private RequestResultListener listener;
    private Logger log = Logger.getLogger("pay");

    public OnlineRequest(DynamicFormInputModule module, TransportMessage meassage, RequestResultListener listener) {
        this.module = module;
        this.meassage = meassage;
        this.listener = listener;
    }

    public String getMessage() {
        return B.get("Module.dynamic.request.wait", module.getLocale());
    }

    /**
     * Failures are returned rather than thrown, so onResult receives them as an Exception result.
     */
    public Object execute() {
        try {
            Map<String, InputElement> data = new HashMap<String, InputElement>();
            // id1 is sent with the fixed value id1, next to the serialized request.
            data.put("id1", new InputElement("id1", "id1", "id1"));
            String v = MessageSerializer.serialize(meassage);
            data.put("request", new InputElement("request", "request", v));
            return module.getContext().getServerConnector().request(module.getEnv().getMenuItem().getService(), data, true);
        } catch (Exception ex) {
            log.error(ex, ex);
            return ex;
        }
    }

    public void onResult(Object result) {
        log.info("Online result: " + result);
        // On an exception, the module's cancel listener is invoked before the listener is told.
        if (result instanceof Exception) {
            Exception ex = (Exception) result;
            ModuleHelper.invoke(module.getCancelListener());
            if (listener == null || listener.onException(ex)) {
                DialogScreen ds = ComponentFactory.getInstance().createDialog(
                        DialogType.Error, B.get("Module.dynamic.request.error", module.getLocale()), 10,
                        DC.cases(8, module.getLocale()), UserCase.Ok);
                module.getContext().showDialog(ds);
            }
        } else {
            RequestResult rr = (RequestResult) result;
            if (rr.getError() == 0) {
                if (listener != null) {
                    TransportMessage tm = null;
                    try {
                        // If deserialization fails, the stack trace is printed and the listener
                        // still gets error 0 with a null message.
                        tm = MessageSerializer.deserialize((String) rr.getData().get("response"));
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                    listener.onResult(0, tm);
                }
            } else {
                ModuleHelper.invoke(module.getCancelListener());
                if (listener == null || listener.onResult(rr.getError(), null)) {
                    DialogScreen ds = ComponentFactory.getInstance().createDialog(
                            DialogType.Error, B.get("Module.dynamic.request.error." + rr.getError(), module.getLocale()), 10,
                            DC.cases(8, module.getLocale()), UserCase.Ok);
                    module.getContext().showDialog(ds);
                }
            }
        }
    }
}

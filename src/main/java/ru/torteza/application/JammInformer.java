/*
 * Reports bill-validator jams to the server as events naming the service and the first form field.
 * Callers may supply the service and form through setData. If they have not done so when a jam
 * status arrives, the data is taken from the session's current pack or its last payment. After an
 * event is sent the data is cleared, so the next jam gathers it again.
 */
package ru.torteza.application;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.torteza.app.session.Pack;
import ru.torteza.app.session.Payment;
import ru.torteza.app.session.Session;
import ru.torteza.hardware.device.cashin.validator.status.ValidatorStatus;
import ru.torteza.hardware.device.cashin.validator.status.ValidatorStatusListener;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.StoreHelper;
import ru.torteza.operation.Operation;
import ru.torteza.reference.service.Service;
import ru.torteza.srv.api.event.Event;
import ru.torteza.srv.api.event.EventType;
import ru.torteza.srv.connector.ClientInterface;

public class JammInformer implements ValidatorStatusListener {
    private ClientInterface client;
    private Service service;
    private Map<String, String> form;

    /**
     * Last status seen. A repeat of the same status is ignored, so one jam produces one event
     * until a different status arrives.
     */
    private ValidatorStatus lastStatus;

    public JammInformer(ClientInterface client) {
        if (client == null) throw new IllegalArgumentException("Нуждаюсь в ClientInterface");

        this.client = client;
    }

    public void clear() {
        service = null;
        form = null;
    }

    public void setData(Service service, Map<String, String> form) {
        this.service = service;
        this.form = form;
    }

    public void update(ValidatorStatus status) {
        if (lastStatus != null && status == lastStatus) return;
        lastStatus = status;
        if (status == ValidatorStatus.JammInHead || status == ValidatorStatus.JammInStack) {
            if (service == null || form == null)
                fillData();

            if (service != null && form != null) {
                // The message is the service name and the value of id1, joined by ': '. Each part
                // becomes '-' when the service equals a blank Service or when the id1 key is
                // absent.
                client.sendEvent(new Event(EventType.Jamm,
                        (service.equals(new Service()) ? "-" : service.getName()) +
                                ": " + (!form.containsKey("id1") ? "-" : form.get("id1"))));

                clear();
            }
        }
    }

    private void fillData() {
        // The correct pack is used first, then the session pack. The form comes from the first
        // payment's data, otherwise from the last payment's form. The service comes from the pack,
        // then the last payment, then a new empty Service.
        Pack pack = Session.getInstance().getCorrectPack();
        Operation lastPayment = Session.getInstance().getLastPayment();
        if (pack == null) pack = Session.getInstance().getPack();

        List<Payment> payments =
                pack == null ? null : pack.getPayments();

        Map<String, String> forms = new LinkedHashMap<String, String>();
        Service s = null;

        if (payments != null && !payments.isEmpty()) {
            for (InputElement ie : StoreHelper.clear(payments.get(0).getData()).values())
                forms.put(ie.getKey(), ie.getValue());
        } else {
            // If getForm returns null, the form stays null and update sends no event for this jam.
            if (lastPayment != null) forms = lastPayment.getForm();
        }

        if (pack != null && pack.getService() != null) {
            s = pack.getService();
        } else {
            if (lastPayment != null && lastPayment.getService() != null)
                s = lastPayment.getService();
            else
                s = new Service();
        }


        setData(s, forms);
    }
}

/*
 * Forwards fiscal printer reports to the server. Errors become software-fault events and Z-report
 * data is passed on, while plain events are ignored.
 */
package ru.torteza.application;

import ru.torteza.hardware.device.print.kkm.KkmListener;
import ru.torteza.operation.Operation;
import ru.torteza.srv.api.event.Event;
import ru.torteza.srv.api.event.EventType;
import ru.torteza.srv.connector.ClientInterface;
import ru.torteza.srv.connector.ZReportInfo;

public class KkmErrorListener implements KkmListener {
    private ClientInterface server;

    public KkmErrorListener(ClientInterface server) {
        if (server == null) throw new IllegalArgumentException("Нуждаюсь в ClientInterface");
        this.server = server;
    }

    public void onError(Operation operation, String procedure, String message) {
        // The message format is '[procedure/message],[operation]', using the operation's string
        // form.
        server.sendEvent(new Event(EventType.SoftwareFault,
                "[" + procedure + "/" + message + "],[" + operation + "]"));
    }

    public void onEvent(String description) {}

    public void onZReportInfo(ZReportInfo info) {
        server.sendZReportInfo(info);
    }
}

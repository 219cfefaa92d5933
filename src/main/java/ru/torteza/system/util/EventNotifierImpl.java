/*
 * Handler that logs each notification and forwards it to the server as an event. A restart request
 * also passes the cause to SafeReboot after the event is sent.
 */
package ru.torteza.system.util;

import org.apache.log4j.Logger;

import ru.torteza.application.SafeReboot;
import ru.torteza.srv.api.event.Event;
import ru.torteza.srv.api.event.EventType;
import ru.torteza.srv.connector.ClientInterface;

public class EventNotifierImpl extends EventNotifier {
    private ClientInterface server;
    private final Logger log;

    public EventNotifierImpl(ClientInterface server, Logger log) {
        if (server==null)
            throw new NullPointerException("ClientInterface is not set");
        if (log==null)
            throw new NullPointerException("Log is not set");
        this.server = server;
        this.log = log;
    }    

    public void onError(Throwable ex) {
         // The event carries only the exception's message, which may be null; the stack trace goes
         // only to the log.
         log.error(ex,ex);
         server.sendEvent(new Event(EventType.SoftwareFault,ex.getMessage()));
     }
    
    public void onError(String message) {
        log.error(message);
        server.sendEvent(new Event(EventType.SoftwareFault,message));
    }    

    @Override
    protected void onErrorType(EventType eventType, String message) {
        // Unlike the other handlers, this one sends the event without logging it.
        server.sendEvent(new Event(eventType, message));
    }
    
    public void onProblem(String message) {
        log.warn(message);
        server.sendEvent(new Event(EventType.Warning,message));
    }

    @Override
    protected void onRequestRestart(String cause) {
        log.error("Software fault, needs restart. Cause: "+cause);
        server.sendEvent(new Event(EventType.SoftwareFault,"Reboot requested: "+cause));
        // Called after sendEvent, so the event carrying the cause is sent before the restart
        // starts.
        SafeReboot.getInstance().restart(cause);       
    }    
}

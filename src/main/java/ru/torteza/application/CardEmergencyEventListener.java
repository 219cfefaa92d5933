/*
 * Logs each emergency reported by the card module and forwards it to the server as a Warning event
 * through the client given at construction. Three known events get a readable prefix, and any
 * other event uses its own text.
 */
package ru.torteza.application;

import org.apache.log4j.Logger;

import ru.torteza.cards.v2.module.EmergencyEvent;
import ru.torteza.cards.v2.module.EmergencyEventListener;
import ru.torteza.srv.api.event.Event;
import ru.torteza.srv.api.event.EventType;
import ru.torteza.srv.connector.ClientInterface;

public class CardEmergencyEventListener implements EmergencyEventListener {

    private static final Logger log = Logger.getLogger("app");

    private final ClientInterface client;

    /**
     * A null client fails at once, so onProblem can send without checks.
     */
    public CardEmergencyEventListener(ClientInterface client) {
        if(client == null){
            throw new NullPointerException("Client interface is needed");            
        }
        this.client = client;
    }


    @Override
    public void onProblem(EmergencyEvent ee, String string) {
        log.error(ee + " " + string);
        String msg;
        switch(ee){
            case CARD_CAPTURED:
                msg = "Card captured " + formatMessage(string);
                break;
            case EPP_MASTER_KEY_ABSENT:
                msg = "Epp master key absent " + formatMessage(string);
                break;
            case EPP_SESSION_KEYS_UPDATE_FAILED:
                msg = "Epp session keys update error " + formatMessage(string);
                break;
            default:
                msg = ee.toString() + formatMessage(string);
                break;
        }
        client.sendEvent(new Event(EventType.Warning, msg));
    }
    
    /**
     * A null detail adds nothing; otherwise a leading space separates it. For example, the default
     * case with "x" gives the event text followed by " x".
     */
    private String formatMessage(String message){
        return message == null ? "" : " " + message; 
    }
}

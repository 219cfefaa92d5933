/*
 * Forwards hopper state changes to the server: a repeated state is ignored. A new one is logged,
 * sent as a CoinDispenser device status and reported as a SoftwareFault event.
 */
package ru.torteza.application;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.DeviceClass;
import ru.torteza.hardware.device.hopper.HopperStateListener;
import ru.torteza.srv.api.event.Event;
import ru.torteza.srv.api.event.EventType;
import ru.torteza.srv.api.status.DeviceStatus;
import ru.torteza.srv.connector.ClientInterface;

public class AppHopperStateListener implements HopperStateListener {

    private ClientInterface server;
    /**
     * Starts at -1, so the first report of any other value is forwarded.
     */
    private int prevState = -1;
    private Logger log;

    public AppHopperStateListener(ClientInterface server) {
        if (server == null) {
            throw new NullPointerException("ClientInterface is not set");
        }
        this.server = server;
        this.log = Logger.getLogger("app");
    }

    @Override
    public void onState(int state) {
        if (state != prevState) {
            log.info("Hopper state is change, new state: " + state);
            prevState = state;
            server.sendStatus(new DeviceStatus(DeviceClass.CoinDispenser.getCode(), state));
            // State 0 is reported as OK and any other value as Error; for example, state 3 sends
            // "Hopper : Error".
            server.sendEvent(new Event(EventType.SoftwareFault, "Hopper : " + (state == 0 ? "OK" : "Error")));
        }
    }

}

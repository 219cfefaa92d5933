/*
 * Forwards each box state change reported by the cash dispenser to the server connector as a
 * BoxStatus record, stamped with the current time and the cash dispenser device class.
 */
package ru.torteza.application.cdm;

import java.util.Date;

import ru.torteza.hardware.device.DeviceClass;
import ru.torteza.hdw.dev.cashdisp.BoxState;
import ru.torteza.hdw.dev.cashdisp.BoxStateListener;
import ru.torteza.srv.connector.ClientInterface;
import ru.torteza.srv.connector.ws.stub.BoxStatus;
import ru.torteza.storage.cash.BoxId;

public class CDMBoxStateListener implements BoxStateListener {

    private ClientInterface clientInterface;

    public CDMBoxStateListener(ClientInterface clientInterface) {
        this.clientInterface = clientInterface;
    }

    @Override
    public void onChange(BoxId boxId, BoxState boxState) {
        BoxStatus bst = new BoxStatus();
        bst.setBoxNumber(boxId.getBoxNumber());
        bst.setDate(new Date());
        bst.setDeviceClass(DeviceClass.CashDispenser.getCode());
        // The device number is fixed at 0, so every status is attributed to the same dispenser
        // regardless of which listener instance reports it.
        bst.setDeviceNumber((short)0);
        bst.setStatus(boxState.getState());

        clientInterface.sendDispenserBoxStatus(bst);
    }
}

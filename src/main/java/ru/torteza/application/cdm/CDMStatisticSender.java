/*
 * Reports dispenser box amounts to the server connector whenever the cash store changes. Each
 * store event is split into per-box, per-denomination calls to onChange, which reads the current
 * count from the store and sends one BoxAmount, so transfers, collections and refills all go
 * through that single path.
 */
package ru.torteza.application.cdm;

import java.util.List;
import java.util.Map;

import ru.torteza.hardware.currency.Denomination;
import ru.torteza.hardware.device.DeviceClass;
import ru.torteza.srv.connector.ClientInterface;
import ru.torteza.srv.connector.ws.stub.BoxAmount;
import ru.torteza.storage.cash.Box;
import ru.torteza.storage.cash.Collection;
import ru.torteza.storage.cash.Store;
import ru.torteza.storage.cash.StoreListener;
import ru.torteza.storage.cash.Transfer;

public class CDMStatisticSender implements StoreListener {

    private Store store;
    private ClientInterface clientInterface;

    public CDMStatisticSender(ClientInterface clientInterface, Store store) {
        this.clientInterface = clientInterface;
        this.store = store;
    }

    @Override
    public void onChange(int index, Denomination denomination) {
        Box[] boxes = store.getBoxes();
        BoxAmount ba = new BoxAmount();
        // The index selects a slot in the store's box array, so it must be within range of
        // getBoxes(), while the box's own id is what gets sent.
        ba.setBoxNumber(boxes[index].getId());
        ba.setAmount(boxes[index].getCounts().get(denomination));
        ba.setDeviceClass(DeviceClass.CashDispenser.getCode());
        ba.setDeviceNumber((short)0);

        clientInterface.sendDispenserBoxAmount(ba);
    }

    @Override
    public void onTransfers(List<Transfer> transfers) {
        for (Transfer t : transfers) {
            for (Denomination d : t.getCounts().getCounts().keySet()) {
                // Source and destination are both resent for each denomination moved, so a
                // transfer touching two denominations produces four messages.
                onChange(t.getBoxFrom(), d);
                onChange(t.getBoxTo(), d);
            }
        }
    }

    @Override
    public void onCollect(Collection collection) {
        for (Denomination d : collection.getCounts().keySet()) {
            onChange(collection.getBoxId(), d);
        }
    }

    @Override
    public void onRefill(Box box, Map<Denomination, Integer> counts) {
        for (Denomination d : counts.keySet()) {
            onChange(box.getId(), d);
        }
    }
}

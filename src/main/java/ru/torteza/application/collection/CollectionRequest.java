/*
 * Immutable value describing a money collection request: which device class to collect from, what
 * triggered it, and, optionally, which server user asked for it.
 */
package ru.torteza.application.collection;

import ru.torteza.hardware.device.DeviceClass;
import ru.torteza.reference.point.ServerUser;

public class CollectionRequest {
    private DeviceClass deviceClass;
    private MoneyCollectionInitiator initiator;
    private ServerUser user;

    /**
     * Shortcut for hardware-triggered requests: the initiator is fixed to CashInHardware and no
     * user is attached, so getUser returns null.
     */
    public CollectionRequest(final DeviceClass deviceClass) {
        this(deviceClass, MoneyCollectionInitiator.CashInHardware, null);
    }

    public CollectionRequest(final DeviceClass deviceClass, final MoneyCollectionInitiator initiator, final ServerUser user) {
        // Only the user may be null; a missing device class or initiator throws
        // NullPointerException instead of being stored.
        if (deviceClass == null) throw new NullPointerException("DeviceClass must be specify");
        if (initiator == null) throw new NullPointerException("MoneyCollectionInitiator must be specify");

        this.deviceClass = deviceClass;
        this.initiator = initiator;
        this.user = user;
    }

    public DeviceClass getDeviceClass() {
        return deviceClass;
    }

    public MoneyCollectionInitiator getInitiator() {
        return initiator;
    }

    public ServerUser getUser() {
        return user;
    }

    @Override
    public String toString() {
        return "CollectionRequest{" +
                "deviceClass=" + deviceClass +
                ", initiator=" + initiator +
                ", user=" + user +
                '}';
    }
}

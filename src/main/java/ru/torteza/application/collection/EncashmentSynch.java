/*
 * Applies remote money collections from EncashmentStore to the local note and coin cash boxes.
 * Every ten seconds it checks the current module type, and if that allows it, it checks each
 * unfinished encashment whose date has passed against the date of the last local collection. Newer
 * encashments are applied under the MoneyCollectionProxy lock, older ones are reported as not
 * needed, and errors are reported as failed. After each attempt the result goes to the server, the
 * encashment is marked finished and persisted, and a RemoteCollectionProcessed event is sent.
 */
package ru.torteza.application.collection;

import java.util.Date;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.app.context.ApplicationContext;
import ru.torteza.app.state.AddStateListener;
import ru.torteza.cash.CashFactory;
import ru.torteza.cash.Keeper;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.encashment.EncashmentStore;
import ru.torteza.hardware.currency.CashProfileException;
import ru.torteza.hardware.device.DeviceClass;
import ru.torteza.hardware.device.cashin.CashBox;
import ru.torteza.module.Module;
import ru.torteza.srv.api.event.Event;
import ru.torteza.srv.api.event.EventType;
import ru.torteza.srv.connector.ClientInterface;
import ru.torteza.srv.connector.ws.stub.Encashment;
import ru.torteza.srv.connector.ws.stub.EncashmentEntred;
import ru.torteza.srv.connector.ws.stub.EncashmentResult;
import ru.torteza.system.util.ThreadUtil;

public class EncashmentSynch implements Runnable {
    /**
     * Status codes stored in EncashmentResult and turned back into text by
     * toString(EncashmentResult).
     */
    private final static short SUCCESS = 1;
    private final static short NO_NEED = 2;
    private final static short FAILED = 3;
    private final CashBox noteBox;
    private final CashBox coinBox;
    private final ClientInterface clientInterface;
    private final Logger log = Logger.getLogger("maintenance");
    private final ApplicationContext context;
    private final AddStateListener listener;
    private final MoneyCollectionProxy mcProxy;

    public EncashmentSynch(final CashBox noteBox, final CashBox coinBox, final ApplicationContext context, final AddStateListener listener, final MoneyCollectionProxy mcProxy) {
        this.noteBox = noteBox;
        this.coinBox = coinBox;
        this.clientInterface = context.getServerConnector();
        this.context = context;
        this.listener = listener;
        this.mcProxy = mcProxy;
    }

    public void run() {
        // The sleep comes before each pass, so the first check happens ten seconds after start;
        // the interrupt flag is tested only between passes.
        while (!Thread.currentThread().isInterrupted()) {
            ThreadUtil.sleep(10L * 1000L);
            if (!canEncash()) continue;
            Encashment[] encashments = EncashmentStore.getInstance().getEncashments();
            for (Encashment enc : encashments) {
                // Skips encashments already reported and those scheduled for a later date; the
                // scheduled ones are looked at again on each later pass.
                if (enc.isFinished() || new Date().before(enc.getMoneyCollection().getDate())) continue;
                EncashmentResult result;
                try {
                    DeviceClass deviceClass = DeviceClass.getValueByCode(enc.getMoneyCollection().getDeviceClass());
                    // The keeper's creation date marks the box's last collection;
                    // processEncashment moves it to the encashment date, so a repeat of the same
                    // encashment lands in the NO_NEED branch.
                    Date last = getCashBox(deviceClass).getKeeper().getCreated();
                    if (last == null) {
                        throw new CashProfileException("Last Money Collection date unknown");
                    }
                    if (last.before(enc.getMoneyCollection().getDate()) && mcProxy.canEncash()) {
                        // A started but unfinished encashment means an earlier pass stopped
                        // midway, so it is reported as FAILED rather than applied a second time.
                        if (enc.isStarted()) throw new CashProfileException("Encashment has been incorrectly finished. Send failed.");
                        log.info("Processing remote encashment: " + enc);
                        log.info("Locking money collection proxy.");
                        // The proxy lock is taken before the cash box is changed; state code 13 is
                        // added here and removed once the result is built.
                        mcProxy.lock();
                        listener.onAddState(13);
                        context.toMainMenu();
                        result = processEncashment(enc, deviceClass);
                    } else {
                        log.info("Encashment alredy processed. id: " + enc.getMoneyCollection().getId());
                        result = abortProcessing(NO_NEED, enc);
                    }
                } catch (Exception ex) {
                    // Any exception, such as an unknown device class, currency or cash unit, or a
                    // shortage, yields FAILED for this encashment, and the loop moves on to the
                    // next one.
                    log.error("Can't to process remote encashment. encashment id: " + enc.getMoneyCollection().getId(), ex);
                    result = abortProcessing(FAILED, enc);
                }
                log.info("Unlocking money collection proxy.");
                // These steps run after every outcome, so the proxy and state are released whether
                // the encashment succeeded, was not needed or failed.
                mcProxy.unlock();
                listener.onRemoveState(13);
                clientInterface.sendEncashmentResult(result);
                log.info("Marking encashment as finished.");
                enc.setFinished();
                EncashmentStore.getInstance().update(enc);

                log.info("Sending event to server.");
                clientInterface.sendEvent(new Event(EventType.RemoteCollectionProcessed, toString(result)));
            }
        }
    }

    private boolean canEncash() {
        final Module module = context.getModuleStore().getModule();
        // Remote encashments are handled only when a module is present and its type is 0 or 1.
        return (module != null) && ((module.getType() == 1) || (module.getType() == 0));
    }

    private EncashmentResult abortProcessing(final short status, final Encashment encashment) {
        log.info("Abort processing encashment.");
        EncashmentResult encashmentResult = new EncashmentResult();
        encashmentResult.setId(encashment.getMoneyCollection().getId());
        encashmentResult.setStatus(status);
        return encashmentResult;
    }

    /**
     * Marks the encashment started and persists it before touching the box. Every requested unit
     * is checked against the box's counts before any is removed, so a shortage leaves the box
     * unchanged: asking for 5 of unit 3 when the box holds 4 throws on that entry. The units are
     * then subtracted as one keeper.
     */
    private EncashmentResult processEncashment(final Encashment encashment, final DeviceClass deviceClass) throws CashProfileException {
        Keeper keeper = new Keeper();
        EncashmentResult result = new EncashmentResult();
        result.setId(encashment.getMoneyCollection().getId());
        log.info("Mark encashment as started.");
        encashment.setStarted();
        EncashmentStore.getInstance().update(encashment);
        CashBox cashBox = getCashBox(deviceClass);
        final Map<CashUnit, Integer> availableCashUnits = cashBox.getKeeper().getCashUnits();

        for (EncashmentEntred ecen : encashment.getEncasmentEntreds()) {
            short idMoneyUnit = ecen.getIdMoneyUnit();
            short remoteAmount = ecen.getAmount();
            CashUnit cashUnit = toCashUnit(idMoneyUnit, ecen.getCurrency(), deviceClass);
            // A unit absent from the box counts as a shortage, just like a smaller count.
            Integer localAmount = availableCashUnits.get(cashUnit);
            if ((localAmount == null) || (localAmount < remoteAmount)) {
                throw new CashProfileException("Insufficient cashunits at local keeper. cashunit: " + idMoneyUnit);
            }
            keeper.addCash(cashUnit, remoteAmount);
        }
        log.info("Reducing cashbox rest.");
        cashBox.sub(keeper);
        cashBox.getKeeper().setCreated(encashment.getMoneyCollection().getDate());
        result.setStatus(SUCCESS);
        return result;
    }

    private CashBox getCashBox(final DeviceClass deviceClass) throws CashProfileException {
        if (DeviceClass.CoinAcceptor.equals(deviceClass)) return coinBox;
        if (DeviceClass.CashAcceptor.equals(deviceClass)) return noteBox;
        throw new CashProfileException("incorrect device class at remote encashment: " + deviceClass);
    }

    /**
     * Finds the currency's factory, picks its coin or note units by device class, and returns the
     * first unit with a matching id; an unknown currency, class or id throws CashProfileException.
     */
    private CashUnit toCashUnit(final short id, final String currency, final DeviceClass deviceClass) throws CashProfileException {
        CashFactory cashFactory = CashFactory.getInstance(currency);
        if (cashFactory == null)
            throw new CashProfileException("Unknown currency at remote encashment: " + currency);
        CashUnit[] cus;
        if (DeviceClass.CoinAcceptor == deviceClass) cus = cashFactory.getCoinUnits();
        else if (DeviceClass.CashAcceptor == deviceClass) cus = cashFactory.getCashUnits();
        else throw new CashProfileException("incorrect device class at remote encashment: " + deviceClass);
        for (CashUnit cu : cus) {
            if (cu.getId() == id) return cu;
        }
        throw new CashProfileException("Unknown cash unit " + id + " for device class " + deviceClass);
    }

    /**
     * Any status other than the three codes is rendered with its number, so the event text still
     * carries the value.
     */
    private String toString(EncashmentResult result) {
        final short status = result.getStatus();
        switch (status) {
            case SUCCESS:
                return "success";
            case NO_NEED:
                return "no need";
            case FAILED:
                return "failed";
            default:
                return "unknown status: " + status;
        }
    }
}

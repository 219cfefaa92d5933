/*
 * Builds the terminal's overall lock and warning state from device, network, fraud, power and
 * server reports. Inner listener objects are handed out through getters and record each report
 * into fields of the enclosing engine. getState then reads those fields together with point,
 * dealer and option data from ReferenceManager. It reduces them to one error code plus a warning
 * bit mask, where the first blocking cause found wins and later checks only add warnings or
 * downgrade errors. A changed state is logged. A jam escalated to error 1 also sends an event
 * through the ClientInterface, which the display listener uses as well.
 */
package ru.torteza.app.state;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import ru.torteza.app.DeviceSummary;
import ru.torteza.app.session.Pack;
import ru.torteza.app.session.Payment;
import ru.torteza.app.session.Session;
import ru.torteza.cash.Keeper;
import ru.torteza.cash.manager.observer.FraudListener;
import ru.torteza.fcontroller.FiscalControllerListener;
import ru.torteza.fcontroller.FiscalControllerStatus;
import ru.torteza.hardware.device.DeviceClass;
import ru.torteza.hardware.device.cashin.CashBox;
import ru.torteza.hardware.device.cashin.validator.status.ValidatorStatus;
import ru.torteza.hardware.device.cashin.validator.status.ValidatorStatusListener;
import ru.torteza.hardware.device.print.status.PrinterStatus;
import ru.torteza.hardware.device.print.status.PrinterStatusObserver;
import ru.torteza.hdw.handling.DeviceState;
import ru.torteza.hdw.handling.DeviceStateListener;
import ru.torteza.input.model.InputElement;
import ru.torteza.module.card.CardModuleStore;
import ru.torteza.module.ups.UPSListener;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.point.Dealer;
import ru.torteza.reference.point.DeviceLockingAction;
import ru.torteza.reference.point.Point;
import ru.torteza.reference.point.PointOptions;
import ru.torteza.srv.api.event.Event;
import ru.torteza.srv.api.event.EventType;
import ru.torteza.srv.api.fiscalinfo.FiscalInfo;
import ru.torteza.srv.api.fiscalinfo.FiscalState;
import ru.torteza.srv.api.fiscalinfo.FiscalType;
import ru.torteza.srv.api.status.DeviceStatus;
import ru.torteza.srv.connector.ClientInterface;
import ru.torteza.srv.queue.Queue;
import ru.torteza.srv.queue.QueueStatus;
import ru.torteza.system.util.network.NetObserver;
import ru.torteza.system.util.network.RemoteStatusObserver;

public class BaseFacadeEngine implements StateFacadeEngine {

    private Queue queue;
    private CashBox cashinBox;
    private  CashBox coinBox;
    private ClientInterface ci;


    private PrinterStatus printerStatus;
    private DeviceClass printerClass;
    private ValidatorStatus validatorStatus;
    private ValidatorStatus coinValidatorStatus;
    /**
     * Time in ms of the latest cash validator report. It gives a StackOut status a 210 second
     * grace period before it counts as an error.
     */
    private long validatorUpdated;

    /**
     * Stays null until the first display report, so that first report always sends a status.
     */
    private Boolean isDisplayOn;

    /**
     * Server lock flag. It is seeded from ReferenceManager in the constructor, then set from bit 0
     * of each remote status update.
     */
    private boolean locked;

    private CashAccListener cashAccListener;
    private CoinAccListener coinAccListener;
    private NetworkListener networkListener;
    private PrinterListener printerListener;
    private LocalDisplayState displayStateLIstener;
    private FControllerListener fControllerListener;
    private FiscalControllerStatus fiscalControllerStatus;

    private LocalFraudListener fraudListener;
    private boolean fraudlock;
    /**
     * fraudlocktime is in seconds; fraudlocklasttime is the ms timestamp when the fraud was
     * detected.
     */
    private int fraudlocktime;
    private long fraudlocklasttime;
    private NetErrorStatistic networkErrors;
    /**
     * Keeps the network lock from being logged more than once per error streak. It is cleared when
     * the network reports success.
     */
    private boolean networkErrorLogged;

    private LocalUPSListener upsListener;
    private boolean onBattery;
    /**
     * Last state returned, so changes are logged, and the jam event sent, only when the state
     * differs.
     */
    private TerminalState lastState;

    private DeviceStateListener cdmStateListener;
    /**
     * Dispenser state code. Any nonzero value raises warning 8.
     */
    private int cdmState;

    private AddStateListener addStateListener;
    /**
     * Extra error codes pushed by other components. Only the first is used, and only when no other
     * error applies.
     */
    private List<Integer> addStates;

    private Logger log = Logger.getLogger("locker");

    /**
     * Each required collaborator is rejected with a NullPointerException named after the argument.
     */
    public BaseFacadeEngine(Queue queue, CashBox cashinBox, CashBox coinBox, ClientInterface ci) {
        if (queue == null)
            throw new NullPointerException("Queue");
        if (cashinBox == null)
            throw new NullPointerException("Cashin box");
        if (coinBox == null)
            throw new NullPointerException("Coin box");
        if (ci == null)
            throw new NullPointerException("ClientInterface");
        this.queue = queue;
        this.cashinBox = cashinBox;
        this.coinBox = coinBox;
        this.ci = ci;
        this.cashAccListener = new CashAccListener();
        this.coinAccListener = new CoinAccListener();
        this.networkListener = new NetworkListener();
        this.printerListener = new PrinterListener();
        this.fraudListener = new LocalFraudListener();
        this.upsListener = new LocalUPSListener();
        this.cdmStateListener = new LocalCDMStateListener();
        this.displayStateLIstener = new LocalDisplayState();
        this.addStateListener = new LocalAddStateListener();
        this.networkErrors = new NetErrorStatistic();
        this.fControllerListener = new FControllerListener();
        addStates = new ArrayList<Integer>();
        // If ReferenceManager is unavailable, locked keeps its default of false until the network
        // listener reports.
        try {
            locked = ReferenceManager.getInstance().isLocked();
        } catch(Throwable t) {

        }
    }

    public ValidatorStatusListener getCashAcceptorListener() {
        return cashAccListener;
    }

    public ValidatorStatusListener getCoinAcceptorListener() {
        return coinAccListener;
    }

    public RemoteStatusObserver getNetworkObserver() {
        return networkListener;
    }

    /**
     * Same object as getNetworkObserver. It implements both the status and the error callbacks.
     */
    public NetObserver getNetworkErrorObserver() {
        return networkListener;
    }

    public PrinterStatusObserver getPrinterListener() {
        return printerListener;
    }

    public LocalFraudListener getFraudListener() {
        return fraudListener;
    }

    public LocalUPSListener getUpsListener() {
        return upsListener;
    }

    public LocalDisplayState getDisplayStateLIstener() {
        return displayStateLIstener;
    }

    public AddStateListener getAddStateListener() {
        return addStateListener;
    }

    public FControllerListener getfControllerListener() {
        return fControllerListener;
    }

    /**
     * Error causes are tested in priority order and the first match sets errorCode. Later blocks
     * run only while errorCode is still 0, except the validator block, which may clear an error it
     * set itself.
     */
    public TerminalState getState() {
        QueueStatus qs = queue.getStatus();
        ReferenceManager rm = null;
        PointOptions po = null;
        Point point = null;
        Dealer dealer = null;
        // Any exception leaves the reference data null. A null rm yields error 10, and a null po
        // disables all option-based limits below.
        try{
            rm = ReferenceManager.getInstance();
            po = rm.getPointOptions();
            point = rm.getPoint();
            dealer = rm.getDealer();
        } catch(Exception e) {

        }
        // Defaults with no point options: broken fiscal devices not allowed, network limits off
        // (0), no locking actions, StackOut not ignored.
        boolean workWithBrokenFiscal = false;
        int netErrorTimeOption = 0;
        int netErrorCountOption = 0;
        DeviceLockingAction lockingActions[] = null;
        boolean ignoreStackOutTimeout = false;
        if (po != null) {
            workWithBrokenFiscal = po.isWorkWithBrokenFiscal();
            netErrorTimeOption = po.getNotConnectedMinute();
            netErrorCountOption = po.getNotConnectedTry();
            lockingActions = po.getLockingActions();
            ignoreStackOutTimeout = po.isIgnoreStackOutTimeout();
        }
        int errorCode = 0;
        int warningMask = 0;
        boolean isCashoutErrorLock = false;
        Integer inLimit = null;
        if (point != null){
            isCashoutErrorLock = point.isCashoutErrorLock();
            inLimit = point.getIncassLimit();
        }
        Long netErrorTime = networkErrors.getNetworkErrorTime();
        // Order: battery 8, no reference manager 10, server lock 4, queue overflow 2, disk error
        // 3, incomplete reference data 6, active fraud lock 1.
        if (onBattery) {
            log.error("Terminal is running on battery");
            errorCode = 8;
        } else if (rm == null) {
            log.error("Can't get reference manager");
            errorCode = 10;
        } else if (locked) {
            log.error("Terminal locked on server");
            errorCode = 4;
        } else if (po != null && (qs.getSize() > po.getQueueSize()
                || qs.getTimeout() > po.getQueueTimeout())) {
            log.error("Too many stored payments");
            errorCode = 2;
        } else if (qs.isDiskError() || cashinBox.isDiskError() || coinBox.isDiskError()) {
            log.error("Disk error: q=" + qs.isDiskError() + ",cash=" + cashinBox.isDiskError() + ",coin=" + coinBox.isDiskError());
            errorCode = 3;
        } else if (dealer == null || rm.getPoint() == null || rm.getPointOptions() == null
                || rm.getMenu() == null || rm.getMenu().getTypes() == null) {
            errorCode = 6;
        } else if (fraudlock) {
            if (System.currentTimeMillis() - fraudlocklasttime < fraudlocktime * 1000) {
                errorCode = 1;
            } else
                fraudlock = false;
        }
        // Minutes are floored by integer division. Example: option 5 and the first error 330 s ago
        // gives 330000/60000 = 5 >= 5, so error 2.
        if (errorCode == 0 && netErrorTimeOption > 0 && netErrorTime != null
                && (System.currentTimeMillis() - netErrorTime) / (60 * 1000) >= netErrorTimeOption) {
            if (!networkErrorLogged) {
                log.error("Lock by NetworkErrorTime. " +
                        (System.currentTimeMillis() - (netErrorTime)) / 1000 + " sec. left");
                networkErrorLogged = true;
            }
            errorCode = 2;
        } else if (errorCode == 0 && netErrorCountOption > 0
                && networkErrors.getNetworkErrorCount() >= netErrorCountOption) {
            if (!networkErrorLogged) {
                log.error("Lock by NetworkErrorCount. Error counts: " + networkErrors.getNetworkErrorCount());
                networkErrorLogged = true;
            }
            errorCode = 2;
        } else if (errorCode == 0 && validatorStatus != null && validatorStatus != ValidatorStatus.Ok &&
                validatorStatus != ValidatorStatus.Init) {
            // Card payments count as available only if the card module is initialised, ready and
            // not reader-only. Any failure leaves this false.
            boolean canCard = false;
            try {
                if (CardModuleStore.getInstance().isInit() && CardModuleStore.getInstance().isReady()
                        && !CardModuleStore.getInstance().isCardReaderOnly())
                    canCard = true;
            } catch(Throwable t) {
            }
            if (validatorStatus.isError()) {
                boolean cAccError = true;
                // StackOut becomes an error only when the option says to ignore the timeout or
                // more than 210 s have passed since the last validator report. Otherwise it
                // neither warns nor blocks.
                if (validatorStatus == ValidatorStatus.StackOut)
                    cAccError = ignoreStackOutTimeout ||
                            System.currentTimeMillis() - validatorUpdated > 210 * 1000;
                if (validatorStatus == ValidatorStatus.JammInHead ||
                        validatorStatus == ValidatorStatus.JammInStack) {
                    // 0x10: bill jammed
                    warningMask |= 0x10;
                } else if (validatorStatus == ValidatorStatus.Servicing) {
                    errorCode = 13;
                } else if (cAccError && coinValidatorStatus != null
                        && coinValidatorStatus == ValidatorStatus.Ok) {
                    warningMask |= 2;
                } else if (cAccError) {
                    errorCode = 1;
                }
            }
            // errorCode can only be nonzero here from this block (1 or 13). A state-1 locking
            // action of 0 clears it, and an action of 1 turns it into warning 2. Without an
            // action, card availability turns it into warning 0x20.
            if (errorCode != 0) {
                // locking action configured for the cash acceptor error state (1)
                DeviceLockingAction dla = getDLA(lockingActions, DeviceClass.CashAcceptor.getCode(), (short) 1);
                if (dla != null) {
                    if (dla.getAction() == 0) {
                        errorCode = 0;
                    } else if (dla.getAction() == 1) {
                        errorCode = 0;
                        warningMask |= 2;
                    }
                } else if (canCard) {
                    errorCode = 0;
                    warningMask |= 0x20;
                }
            } else if (warningMask != 0) {
                if (canCard)
                    warningMask |= 0x20;
                // locking action configured for the cash acceptor warning state (0)
                DeviceLockingAction dla = getDLA(lockingActions, DeviceClass.CashAcceptor.getCode(), (short) 0);
                // Action 0 drops the jam, coin-fallback and card bits. Action 2 escalates to error
                // 1 but keeps the jam bit, which triggers the jam event below.
                if (dla != null)
                    if (dla.getAction() == 0) {
                        warningMask = warningMask & ~0x10 & ~2 &
                                ~0x20;
                    } else if (dla.getAction() == 2) {
                        errorCode = 1;
                        warningMask &= ~0x20;
                    }
            }
        }
        // A coin validator fault warns with bit 4 only while the cash validator is absent or not
        // in error.
        if (errorCode == 0 && coinValidatorStatus != null && coinValidatorStatus != ValidatorStatus.Ok &&
                coinValidatorStatus != ValidatorStatus.Init && (validatorStatus == null || !validatorStatus.isError()))
            warningMask |= 4;
        // A nonzero dispenser state warns with bit 8. It blocks with 11 only if the point enables
        // cashout error locking.
        if (errorCode == 0 && cdmState != 0) {
            warningMask |= 8;
            if (isCashoutErrorLock)
                errorCode = 11;
        }
        // Example: an incass limit of 100000 with box sums of 60000 and 40000 in basic units gives
        // 100000 >= 100000, so error 12.
        if (errorCode == 0 && inLimit != null &&
                cashinBox.getKeeper().getSum().add(coinBox.getKeeper().getSum()).getBasicSum() >= inLimit) {
            errorCode = 12;
        } else if (errorCode == 0 && fiscalControllerStatus != null && !fiscalControllerStatus.isOperable()) {
            // An inoperable fiscal controller blocks (15) only when the current session holds no
            // money. A keeper with a non-empty sum lets the session continue.
            Keeper k = Session.getInstance().getCurrentKeeper();
            if (k == null || k.getSum() == null || k.getSum().isEmpty())
                errorCode = 15;
        }
        // printerClass is set in the same listener call as printerStatus, so it is non-null here.
        if (errorCode == 0 && printerStatus != null && !printerStatus.isWork()) {
            if (printerStatus.isPaperEnd())
                warningMask |= 1;
            else
                warningMask |= 0x40;
            // Action 2 blocks with 5 and action 0 drops both printer bits. Without an action, only
            // a fiscal printer blocks, and only if broken fiscal work is not allowed.
            DeviceLockingAction dla = getDLA(lockingActions, printerClass.getCode(), (short) 1);
            if (dla != null) {
                if (dla.getAction() == 2)
                    errorCode = 5;
                else if (dla.getAction() == 0)
                    warningMask = warningMask & ~1 & ~0x40;
            } else if (printerClass == DeviceClass.FiscalPrinter && !workWithBrokenFiscal)
                errorCode = 5;
            // Error 5 is lifted when ignorePrtError approves it for this dealer.
            if (errorCode == 5 && ignorePrtError(dealer))
                errorCode = 0;
        }
        if (errorCode == 0 && !addStates.isEmpty())
            errorCode = addStates.get(0);
        TerminalState state = new TerminalState(errorCode, warningMask);
        if (lastState == null || !lastState.equals(state)) {
            lastState = state;
            log.info("Current terminal state: " + state);
            // Reached, for example, when a jam warning is escalated to error 1 by a locking action
            // of 2. The event carries the service id and the first payment's id1 field.
            if (state.getErrorCode() == 1
                    && (state.getWarningMask() & 0x10) > 0) {
                Pack pack = Session.getInstance().getPack();
                if (pack != null && pack.getPayments() != null && !pack.getPayments().isEmpty()) {
                    Payment p = pack.getPayments().get(0);
                    Object obj = p.getData().get("id1");
                    if (obj instanceof InputElement) {
                        InputElement ie = (InputElement) obj;
                        String msg = "srv-id: " + (pack.getService() == null ? "-"
                                : pack.getService().getId());
                        // flag 2048: value must be reported masked
                        if (ie.hasFlag(InputElement.FLAG_MASKED)) {
                            msg += " id1=" + ie.getMaskedValue();
                        } else {
                            msg += " id1=" + ie.getValue();
                        }
                        ci.sendEvent(new Event(EventType.Jamm, msg));
                    }
                }
            }
        }
        return state;
    }

    public DeviceStateListener getCDMStateListener() {
        return cdmStateListener;
    }

    /**
     * Returns the first non-null action matching both device class and state code. Returns null
     * when the array is null or nothing matches.
     */
    private DeviceLockingAction getDLA(DeviceLockingAction[] dlas, short deviceClass, short deviceState) {
        if (dlas == null)
            return null;
        for (DeviceLockingAction dla : dlas) {
            if (dla != null) {
                if (dla.getDeviceClass() == deviceClass && dla.getState() == deviceState)
                    return dla;
            }
        }
        return null;
    }

    private class CashAccListener implements ValidatorStatusListener {

        private ValidatorStatus lastStatus;

        /**
         * Only a changed status is logged, but the timestamp is refreshed on every report, even a
         * repeated one.
         */
        public void update(ValidatorStatus status) {
            if (status != lastStatus)
                log.info("New validator state: " + status);
            lastStatus = status;
            validatorUpdated = System.currentTimeMillis();
            validatorStatus = status;
        }
    }

    private class CoinAccListener implements ValidatorStatusListener {
        public void update(ValidatorStatus status) {
            // Unlike the cash listener, this logs every report, changed or not.
            log.info("New coin validator state: " + status);
            coinValidatorStatus = status;
        }
    }

    private class NetworkListener implements RemoteStatusObserver, NetObserver {

        /**
         * Only bit 0 of the remote status is used, as the lock flag. The result is pushed to
         * ReferenceManager, and any failure there is ignored.
         */
        public void update(int remoteStatus) {
            log.debug("Get network state: " + remoteStatus);
            locked = (remoteStatus & 1) != 0;
            try {
                ReferenceManager.getInstance().updateLockedStatus(locked);
            } catch (Throwable t) {
            }
        }

        /**
         * Each failure adds one to the count and records the time only for the first failure of a
         * streak. A success resets time, count and the logged flag.
         */
        public void update(boolean netError) {
            if (netError) {
                networkErrors.setNetworkErrorCount(networkErrors.getNetworkErrorCount() + 1L);
                if (networkErrors.getNetworkErrorTime() == null) {
                    networkErrors.setNetworkErrorTime(System.currentTimeMillis());
                }
            } else {
                networkErrors.setNetworkErrorTime(null);
                networkErrors.setNetworkErrorCount(0L);
                networkErrorLogged = false;
            }
        }
    }

    private class PrinterListener implements PrinterStatusObserver {
        public void update(DeviceClass deviceClass, PrinterStatus status) {
            log.debug("New printer state: " + deviceClass + "->" + status);
            printerStatus = status;
            printerClass = deviceClass;
        }

        public void errorEvent(String s) {

        }
    }

    private class LocalFraudListener implements FraudListener {
        public void fraudDetected(Integer fraudTimeout) {
            log.info("Fraud detected. Lock terminal by " + fraudTimeout + " seconds");
            fraudlock = true;
            // A null timeout becomes 0 seconds, so the next getState finds the elapsed time not
            // below 0 and clears the lock at once.
            fraudlocktime = fraudTimeout == null ? 0 : fraudTimeout.intValue();
            fraudlocklasttime = System.currentTimeMillis();
        }
    }

    private class LocalUPSListener implements UPSListener {
        public void onBatteryMode() {
            onBattery = true;
        }

        public void onLineMode() {
            onBattery = false;
        }
    }

    private class LocalCDMStateListener implements DeviceStateListener {
        public void onState(DeviceState state) {
            // The raw state code is stored. getState treats any nonzero value as a dispenser
            // warning.
            cdmState = state.getState();
        }
    }

    private class LocalDisplayState implements DisplayStateListener {
        public void onDisplayState(boolean isOn) {
            // A status is sent only on the first report or a change: code 0 when on, 2 when off.
            if (isDisplayOn == null ||
                    isDisplayOn.booleanValue() != isOn) {
                isDisplayOn = isOn;
                ci.sendStatus(new DeviceStatus(DeviceClass.Display.getCode(), isOn ? 0 : 2));
            }
        }
    }

    private class LocalAddStateListener implements AddStateListener {
        public void onAddState(Integer newState) {
            // Duplicates are kept. Adding the same code twice needs two removals.
            addStates.add(newState);
        }

        public void onRemoveState(Integer state) {
            // Integer argument selects List.remove(Object), so one matching value is removed, not
            // an element at an index.
            addStates.remove(state);
        }
    }

    private class FControllerListener implements FiscalControllerListener {
        public void onStatusChanged(FiscalControllerStatus status) {
            log.debug("New fiscal controller state: " + status);
            fiscalControllerStatus = status;
        }
    }

    /**
     * True only when a dealer exists, the fiscal info reports a fiscal server in OK state, and the
     * dealer is set not to block on printer errors.
     */
    private static boolean ignorePrtError(Dealer dealer) {
        if (dealer == null)
            return false;
        FiscalInfo fi = DeviceSummary.getFiscalInfo();
        boolean fs = fi != null && fi.getType() == FiscalType.FISCAL_SERVER &&
                fi.getState() == FiscalState.OK;
        return fs && dealer.isNotBlockOnPrinterError();
    }
}

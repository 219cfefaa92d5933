/*
 * Runs a payment session over a set of cash acceptors. Each offered unit is checked against limits
 * and allowed lists, each accepted unit is recorded in a Keeper and a cash or coin box, and an
 * observer is told of every change. addCashDevice wires each device to one shared
 * SessionCashStorage, to a per-validator status listener and to the fraud controller. enable
 * stores the session limits and starts the devices; devices then call cashPermit and addCash.
 * disable stops the devices, waits for their extra timeout and returns the filled Keeper. Devices
 * flagged in connErrors after repeated connection errors are skipped by enable, disable and
 * addCash.
 */
package ru.torteza.cash.manager;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import ru.torteza.app.ProblemNotifier;
import ru.torteza.cash.Keeper;
import ru.torteza.cash.Sum;
import ru.torteza.cash.acceptor.CashAcceptor;
import ru.torteza.cash.acceptor.ManagedCashAcceptor;
import ru.torteza.cash.manager.observer.FraudListener;
import ru.torteza.cash.manager.observer.KeeperObserver;
import ru.torteza.cash.manager.observer.UpdateFirmwareListener;
import ru.torteza.cash.unit.CashBackCard;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.gui.useraction.UserAction;
import ru.torteza.hardware.device.cashin.CashBox;
import ru.torteza.hardware.device.cashin.validator.Validator;
import ru.torteza.hardware.device.cashin.validator.statistics.Event;
import ru.torteza.hardware.device.cashin.validator.statistics.StatisticListener;
import ru.torteza.hardware.device.cashin.validator.status.ValidatorStatus;
import ru.torteza.hardware.device.cashin.validator.status.ValidatorStatusListener;

public class BaseCashManager extends CashManager {

    /**
     * Both boxes are required, but the PermitListener may be null because cashPermit checks it
     * before use. One fraud controller and one storage instance are created here and reused by
     * every later session.
     */
    public BaseCashManager(final CashBox cashBox, final CashBox coinBox, PermitListener l) {
        if (cashBox == null) {
            throw new NullPointerException("CashBox");
        }
        if (coinBox == null) {
            throw new NullPointerException("CoinBox");
        }
        this.cashBox = cashBox;
        this.coinBox = coinBox;
        this.listener = l;
        acceptors = new HashSet<>();
        cashStorage = new SessionCashStorageImpl();
        // Synchronized because the validator status listeners write it while the device loops in
        // enable, disable and addCash read it.
        connErrors = Collections.synchronizedMap(new HashMap<>());
        log = Logger.getLogger("cashin-observer");
        // With additivity off, log4j sends these messages only to the appenders of the
        // "cashin-observer" logger and not to the parent loggers.
        log.setAdditivity(false);
        fraudcontroller = new LocalFraudController();
    }
    private Set<CashAcceptor> acceptors;
    /**
     * Null until the first enable or disable, so current() returns null before then. disable swaps
     * in a new instance after handing out the old one.
     */
    private Keeper keeper;
    private SessionCashStorageImpl cashStorage;
    private boolean enable;
    private Set<CashUnit> cashUnits;
    private Set<CashUnit> coinUnits;
    /**
     * A null max disables the limit check in cashPermit, and getAllowedSum then returns a zero
     * Sum. firstMinNominal applies only while the keeper is still empty.
     */
    private Sum max, firstMinNominal;
    /**
     * TRUE marks a device as deactivated after connection errors. An absent entry or FALSE means
     * the device is used normally.
     */
    private Map<CashAcceptor, Boolean> connErrors;
    private CashBox cashBox;
    private CashBox coinBox;
    private Logger log;
    private KeeperObserver observer;
    /**
     * Only tested for being greater than zero in enable; no other use of its bits is made here.
     */
    private int deviceMask;
    /**
     * Guards the observer and the keeper swap in disable against the notifications sent from
     * notifyKeeperObservers.
     */
    private final Object observerSync = new Object();
    private LocalFraudController fraudcontroller;

    @Override
    @SuppressWarnings("unchecked")
    public final void addCashDevice(final ManagedCashAcceptor acceptor) {
        if (acceptor == null) {
            return;
        }
        // The raw cast lets the ManagedCashAcceptor go into the Set<CashAcceptor>. add returns
        // false for a device already present, so listeners are attached only once per device.
        boolean result = ((Set) acceptors).add(acceptor);
        //Устанавливаем слушателей, если добавление произошло
        if (result) {
            acceptor.setCashStorage(cashStorage);
            if (acceptor instanceof Validator) {
                Validator val = (Validator) acceptor;
                // Each validator gets its own status listener, which keeps that device's error
                // counter. All validators feed their statistic events into the single shared fraud
                // controller.
                val.addStatusObserver(new LocalValidatorListener(val));
                val.addStatisticObserver(fraudcontroller);
            }
        }
    }

    /**
     * Synchronized on the manager, as is the device loop in disable, so enabling and disabling
     * cannot interleave their device loops. need and minNominal are stored for cashPermit, which
     * rejects everything while need is true.
     */
    @Override
    public synchronized final void enable(Keeper parent,
            final Sum max, final Set<CashUnit> cashUnits,
            final Set<CashUnit> coinUnits, final KeeperObserver observer,
            final int deviceMask, final Integer fraudRejectKol,
            final Integer fraudMinNominalNote, final Integer fraudTimeout, Boolean fraudNoNeedMin, final FraudListener l, boolean need, Sum minNominal) {

        this.max = max;
        this.cashUnits = cashUnits;
        this.coinUnits = coinUnits;
        this.observer = observer;
        this.deviceMask = deviceMask;
        this.notTakeBills = need;
        this.firstMinNominal = minNominal;

        UserAction.getInstance().update();
        log.info("-------------------------------------------------------------------");
        log.info("Enable cash devices with max sum=" + max);
        log.info("Allowed cash units: " + cashUnits);
        log.info("Allowed coin units: " + coinUnits);
        //Keeper инициализируется, если он был не задан
        if (parent == null) {
            keeper = new Keeper();
        } else {
            this.keeper = parent;
        }
        //Включаем контроллер фрода
        if (this.fraudcontroller.enable(fraudRejectKol, fraudMinNominalNote, fraudTimeout, fraudNoNeedMin)) {
            this.currentFraudListener = l;
            addFraudListener(l);
        }
        // Sends the starting state with an empty Sum. If the observer passed in is null, this
        // reports a lost bill instead.
        notifyKeeperObservers(keeper, new Sum());

        // Set before the devices start, so that permit requests arriving at once pass the enable
        // check in cashPermit.
        enable = true;
        // With a mask of zero or less, the manager counts as enabled but no device is started.
        if (deviceMask > 0) {
            // For example, with max 1000 and 300 already in the keeper, devices are told 700. A
            // null max is passed on as null.
            Sum maxSum = (max == null) ? null : max.sub(keeper.getSum());
            for (CashAcceptor device : acceptors) {
                if (Boolean.TRUE.equals(connErrors.get(device))) {
                    log.info("Device " + device + " is deactivated. Skip");
                    continue;
                }
                log.info("Enable " + device);
                device.enable(cashUnits, coinUnits);
                device.setMaxSum(maxSum);
            }
        }
    }

    /**
     * Runs without fraud settings or a first-unit minimum. Both reject settings are null, so the
     * fraud controller stays off.
     */
    @Override
    public void enable(Keeper parent, Sum max, Set<CashUnit> cashUnits, Set<CashUnit> coinUnits, KeeperObserver observer, int deviceMask, boolean need) {
        this.enable(parent, max, cashUnits, coinUnits, observer, deviceMask, null, null, null, null, null, need, null);
    }

    @Override
    public final Keeper disable() {
        Keeper result = null;
        log.info("Disable the devices");
        // Takes the largest extra timeout of all devices, deactivated ones included, since it is
        // read before the skip check. For timeouts of 200 and 500, the method sleeps 500 ms.
        int extraTimeout = 0;
        synchronized (this) {
            enable = false;
            // The fraud status count is kept per session and starts from zero for the next one.
            this.fraudOfflineErrorCount = 0;
            this.fraudcontroller.disable(); //Отключаем локальный фрод контроллер
            removeFraudListener(currentFraudListener); //Отписываемся от локального фрод контроллера
            currentFraudListener = null; //Отписались от контроллера
            for (CashAcceptor device : acceptors) {
                int dt = device.getExtraTimeout();
                if (dt > extraTimeout) {
                    extraTimeout = dt;
                }
                if (Boolean.TRUE.equals(connErrors.get(device))) {
                    log.info("Device " + device + " is deactivated. Skip");
                    continue;
                }
                log.info("Disable " + device);
                device.disable();
                log.info("Ready");
            }
        }
        log.info("Devices are disabled, extra timeout: " + extraTimeout);
        // The sleep runs outside the manager lock, so a concurrent enable is not held up by the
        // wait.
        if (extraTimeout > 0) {
            try {
                Thread.sleep(extraTimeout);
            } catch (InterruptedException ex) {
                // Restores the interrupt flag and carries on, so the keeper is still swapped and
                // returned.
                Thread.currentThread().interrupt();
            }
        }
        log.info("Remove observer");
        // After this, the observer is null, so any unit still reported through addCash lands in
        // the new keeper and is reported as a lost bill.
        synchronized (observerSync) {
            observer = null;
            result = keeper;
            keeper = new Keeper();
        }
        return result;
    }

    @Override
    public Keeper current() {
        return keeper;
    }
    private boolean notTakeBills;

    @Override
    public void setNotTakeBills(boolean need) {
        this.notTakeBills = need;
    }

    /**
     * Counts the fraud-class statuses reported by all validators together. It is reset in disable.
     */
    private int fraudOfflineErrorCount;

    @Override
    public void addFraudListener(FraudListener l) {
        if (l != null) {
            this.fraudcontroller.addListener(l);
        }
    }
    /**
     * Указатель на текущего слушателя (исключает множественную подписку
     * слушателей)
     */
    private FraudListener currentFraudListener;

    /**
     * Метод осуществляет отписку указанного слушателя от получения событий
     * фрода
     *
     * @param l
     */
    public void removeFraudListener(FraudListener l) {
        if (l != null) {
            this.fraudcontroller.removeListener(l);
        }
    }

    /**
     * Inner class reading the manager's fields directly. Its methods synchronize on this one
     * instance, so permit and add calls from all devices run one at a time.
     */
    private class SessionCashStorageImpl
            implements SessionCashStorage {

        public SessionCashStorageImpl() {
        }

        /**
         * Checks run in a fixed order: null unit, disabled manager, notTakeBills, cash list,
         * first-unit minimum, coin list, then max. The first failing check rejects the unit.
         */
        public synchronized boolean cashPermit(final CashUnit cashUnit) {
            UserAction.getInstance().update();
            log.info("Cash permit: " + cashUnit);
            if (cashUnit == null) {
                log.error("Reject: cashUnit is null");
                return false;
            }
            if (!enable) {
                log.info("Reject: cash manager is disabled");
                return false;
            }
            if (notTakeBills) {
                log.info("Reject: The total amount more than need to pay" + max);
                if (cashUnit.getType() == 3) {
                    observer.notifyNoMoreNeed();
                }
                return false;
            }

            // Type 3 units must be in cashUnits when that set is given, and only this rejection
            // calls the PermitListener. A null set allows any type 3 unit.
            if (cashUnit.getType() == 3) {
                if (cashUnits != null && !cashUnits.contains(cashUnit)) {
                    log.info("Reject: cash unit not found in cash list");
                    if (listener != null) {
                        listener.onPermit();
                    }
                    return false;
                }
            }
            // For example, with firstMinNominal 100 a first unit of 50 is rejected. After a 100 is
            // accepted, the keeper is no longer empty and a 50 passes this check.
            if (firstMinNominal != null && keeper.getSum().isEmpty()) {
                if (cashUnit.getNominal().compareTo(firstMinNominal) < 0) {
                    log.info("Reject: " + cashUnit + " - first bill is less than the authorized nominal " + firstMinNominal);
                    return false;
                }
            }
            // Type 4 units must be in coinUnits when that set is given. There is no listener
            // callback on this rejection.
            if (cashUnit.getType() == 4) {
                if (coinUnits != null && !coinUnits.contains(cashUnit)) {
                    log.info("Reject: cash unit not found in coin list");
                    return false;
                }
            }
            // With max 1000 and 900 already kept, a 200 unit gives 1100 and is rejected, while a
            // 100 unit gives exactly 1000 and is allowed. A null or empty max skips this check.
            if (max != null && !max.isEmpty() && max.compareTo(keeper.getSum().add(cashUnit.getNominal())) < 0) {
                log.info("Reject: The total amount exceeds the maximum allowable, max=" + max);

                return false;
            }

            log.info("Permit");
            return true;
        }

        /**
         * Checks a whole sum against the manager state and max only. The lists, the first-unit
         * minimum and notTakeBills are not consulted, and a total equal to max is allowed.
         */
        public synchronized boolean sumPermit(final Sum sum) {
            UserAction.getInstance().update();
            if (sum == null) {
                return false;
            }
            if (!enable) {
                return false;
            }
            if (keeper.getSum().add(sum).compareTo(max) > 0) {
                return false;
            }
            return true;
        }

        @Override
        public synchronized void addCbc(CashBackCard cbc) {
            UserAction.getInstance().update();
            keeper.addCashBackCard(cbc);
            notifyKeeperObservers(keeper, cbc.getNominal());
        }

        /**
         * Records the unit in the keeper first. A unit with a negative id counts in the keeper but
         * goes to neither box. Type 3 units go to the cash box and all others to the coin box.
         */
        public synchronized void addCash(final CashUnit moneyUnit) {
            log.info("Add " + moneyUnit);
            UserAction.getInstance().update();
            keeper.addCash(moneyUnit);
            if (moneyUnit.getId() >= 0) {
                if (moneyUnit.getType() == 3) {
                    cashBox.addCash(moneyUnit);
                } else {
                    coinBox.addCash(moneyUnit);
                }
            }
            notifyKeeperObservers(keeper, moneyUnit.getNominal());
            // Lowers each active device's limit to what is left. With max 1000 and 700 kept after
            // this unit, devices get 300.
            for (CashAcceptor device : acceptors) {
                if (Boolean.TRUE.equals(connErrors.get(device))) {
                    continue;
                }
                device.setMaxSum(getAllowedSum());
            }
        }

        public Sum getCurrentSum() {
            return keeper.getSum();
        }

        public Sum getMaximumSum() {
            return max;
        }

        @Override
        public Sum getAllowedSum() {
            if (max == null) {
                return new Sum(0);
            }
            return max.sub(keeper.getSum());
        }
    }

    /**
     * Tracks one device's connection state. It flags the device in connErrors after more than ten
     * ConnectionError statuses in a row and clears the flag on any other status.
     */
    private class LocalValidatorListener implements ValidatorStatusListener {

        private CashAcceptor ca;
        private int errorCount = 0;
        private boolean error = false;

        public LocalValidatorListener(CashAcceptor ca) {
            this.ca = ca;
        }

        @Override
        public void update(ValidatorStatus status) {
            // Fraud-class statuses increment the manager-wide counter whatever the device's
            // connection state.
            if (isFraudError(status)) {
                fraudOfflineErrorCount++;
            }
            if (ValidatorStatus.ConnectionError.equals(status)) {
                errorCount++;
                // The eleventh consecutive ConnectionError flags the device and restarts the
                // count. Further errors keep counting, but the error flag stops a second log
                // entry.
                if (errorCount > 10) {
                    errorCount = 0;
                    if (!error) {
                        error = true;
                        log.info("Device " + ca + " deactivate because i/o error was detected");
                        connErrors.put(ca, true);
                    }
                }
            } else {
                if (error) {
                    log.info("Device " + ca + " activate");
                }
                errorCount = 0;
                error = false;
                // Any status other than ConnectionError writes FALSE, so a device gets a map entry
                // even if it never failed.
                connErrors.put(ca, false);
            }
        }

        private boolean isFraudError(ValidatorStatus status) {
            // Counts eight statuses as fraud-related: motor faults, sensing channel errors and
            // jams in the head or stack.
            return ValidatorStatus.AlignMotorError.equals(status)
                    || ValidatorStatus.CapacitanceCanalError.equals(status)
                    || ValidatorStatus.JammInHead.equals(status)
                    || ValidatorStatus.JammInStack.equals(status)
                    || ValidatorStatus.MagneticCanalError.equals(status)
                    || ValidatorStatus.OpticCanalError.equals(status)
                    || ValidatorStatus.StackMotorError.equals(status)
                    || ValidatorStatus.TransportMotorError.equals(status);
        }
    }

    protected void notifyKeeperObservers(Keeper keeper, Sum sum) {
        log.info("New keeper state: " + keeper);
        // Holding observerSync keeps the observer from being cleared by disable mid-call. The
        // fraud controller is updated only while an observer is present. Without one, the change
        // is reported as a lost bill.
        synchronized (observerSync) {
            if (observer != null) {
                observer.update(keeper, sum);
                fraudcontroller.update(keeper, sum);
            } else {
                ProblemNotifier.notifyProblem("Lost bill: " + sum);
            }
        }
    }

    @Override
    public int getFraudOfflineErrorCount() {
        return fraudOfflineErrorCount;
    }

    /**
     * Called only when a type 3 unit is rejected because it is missing from the allowed cash list.
     */
    public static interface PermitListener {

        public void onPermit();
    }

    private PermitListener listener;

    /**
     * Fires fraudDetected on every listener, with the configured timeout, in two cases. One is
     * when non-insert statistic events reach fraudRejectKol while the keeper holds a unit of at
     * least the minimum nominal. The other is when a keeper update follows an Insert event within
     * 800 ms.
     */
    public class LocalFraudController implements StatisticListener, KeeperObserver {

        private boolean enable;
        private Integer fraudRejectKol;
        private Integer fraudMinNominalNote;
        private Integer fraudTimeout;
        private Boolean noNeedMin;
        private int attempts;
        /**
         * Besides the synchronized set, every access goes through sync, so that iterating in
         * notify and update cannot overlap an add or remove.
         */
        private Set<FraudListener> listeners;
        protected final Object sync = new Object();
        /**
         * Zero until the first Insert event, so the elapsed time is huge and the timing check
         * cannot fire before then.
         */
        private long insertTime;

        public LocalFraudController() {
            listeners = Collections.synchronizedSet(new HashSet<>());
        }

        public void addListener(FraudListener l) {
            synchronized (sync) {
                listeners.add(l);
            }
        }

        public void removeListener(FraudListener l) {
            synchronized (sync) {
                listeners.remove(l);
            }
        }

        /**
         * Both the reject count and the minimum nominal are required, while the timeout and
         * noNeedMin may be null. With either required value null, the flag is returned as it was
         * left, which is false after disable.
         */
        public boolean enable(Integer fraudRejectKol, Integer fraudMinNominalNote,
                final Integer fraudTimeout, Boolean noNeedMin) {
            if (fraudRejectKol != null && fraudMinNominalNote != null) {
                log.info("Enable FraudController");
                enable = true;
                this.fraudRejectKol = fraudRejectKol;
                this.fraudMinNominalNote = fraudMinNominalNote;
                this.fraudTimeout = fraudTimeout;
                this.noNeedMin = noNeedMin;
            }
            return enable;
        }

        /**
         * Resets the attempt count but keeps the thresholds and the last insert time.
         */
        public void disable() {
            if (enable) {
                log.info("Disable FraudController");
                enable = false;
                attempts = 0;
            }
        }

        /**
         * Insert events only stamp the time. Every other event counts as one attempt. Once
         * attempts reach fraudRejectKol, each further event fires again while a qualifying unit is
         * kept; with a threshold of 3, it fires on the third, fourth and later events.
         */
        public void notify(Event event) {
            if (enable) {
                if (event == Event.Insert) {
                    insertTime = System.currentTimeMillis();
                } else {
                    attempts++;
                    if (enable && attempts >= fraudRejectKol && contains(fraudMinNominalNote)) {
                        log.error("Превышено число непринятых купюр и присутствует купюра >= мин.номинала. Число непринятых купюр: " + attempts + ", мин. номинал:" + fraudMinNominalNote);
                        synchronized (sync) {
                            for (FraudListener l : listeners) {
                                if (l != null) {
                                    l.fraudDetected(fraudTimeout);
                                }
                            }
                        }
                    }
                }
            }
        }

        @Override
        public void update(Keeper keeper, Sum sum) {
            if (fraudRejectKol != null && fraudMinNominalNote != null) {
                if (enable && attempts >= fraudRejectKol && contains(fraudMinNominalNote)) {
                    log.error("Превышено число непринятых купюр и присутствует купюра >= мин.номинала. Число непринятых купюр: " + attempts + ", мин. номинал:" + fraudMinNominalNote);
                    synchronized (sync) {
                        for (FraudListener l : listeners) {
                            if (l != null) {
                                l.fraudDetected(fraudTimeout);
                            }
                        }
                    }
                }
            }
            if (enable) {
                long l = System.currentTimeMillis() - insertTime;
                if (l > 0 && l < 800) {  // проверка чита с использованием эмулятора
                    log.info("Emulator cheat detected");
                    synchronized (sync) {
                        for (FraudListener lst : listeners) {
                            if (lst != null) {
                                lst.fraudDetected(fraudTimeout);
                            }
                        }
                    }
                }
            }
        }

        /**
         * Intentionally empty: the controller reacts only to keeper updates.
         */
        @Override
        public void notifyNoMoreNeed() {

        }

        /**
         * Reads the manager's current keeper. With a minimum of 500 and a keeper holding 100 and
         * 1000 units, the 1000 makes this true. noNeedMin set to TRUE makes it true without
         * looking at the keeper.
         */
        private boolean contains(Integer minnominal) {
            if (Boolean.TRUE.equals(noNeedMin)) {
                return true;
            }
            if (keeper.getCashUnits() == null || keeper.getCashUnits().isEmpty() || minnominal == null) {
                return false;
            } else {
                for (Map.Entry<CashUnit, Integer> cu : keeper.getCashUnits().entrySet()) {
                    if (new Sum(minnominal.intValue()).compareTo(cu.getKey().getNominal()) <= 0) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    @Override
    public void updateFirmware(File updateFolder, String model, UpdateFirmwareListener l) {
        for (CashAcceptor device : acceptors) {
            log.info("Send command for update firmware to " + device);
            device.updateFirmware(updateFolder, model, l);
        }
    }
}

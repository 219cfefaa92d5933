/*
 * Runs a money collection on a cash box and reports it. The box is emptied into a Keeper, the
 * amounts are recorded for the service Z-report, and a collection number is taken from a sequence.
 * A receipt is then printed, and the MoneyCollection is handed to the fraud queue if one exists,
 * or else sent to the server. A busy flag, set by the public entry points and cleared in finally
 * blocks, rejects a new collection while one is running, and synchronized methods serialize access
 * to it. setApplicationContext must be called first, since the collection paths use the context.
 */
package ru.torteza.application.collection;

import org.apache.log4j.Logger;

import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.app.context.ApplicationContext;
import ru.torteza.app.session.ServiceZReportStorage;
import ru.torteza.cash.Keeper;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.gui.useraction.UserAction;
import ru.torteza.hardware.device.cashin.CashBox;
import ru.torteza.hardware.device.cashin.MoneyCollection;
import ru.torteza.reference.ReferenceException;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.point.PointOptions;
import ru.torteza.reference.point.ServerUser;
import ru.torteza.sequence.Sequence;
import ru.torteza.sequence.SequenceManager;
import ru.torteza.srv.api.event.Event;
import ru.torteza.srv.api.event.EventType;
import ru.torteza.system.util.CalibrationHelper;

public class MoneyCollectionHandler {
    private static final String MONEY_COLLECTION_ID_KEY = "MoneyCollection.sequence.id";
    private CashBox box;
    private Logger log;
    private ApplicationContext context;
    private ServerUser user;
    /**
     * True from the moment an entry point accepts a request until setFree runs; an entry point
     * that finds it set only logs an error.
     */
    private boolean busy;
    private CashBox flowDownBox;

    public MoneyCollectionHandler(CashBox box) {
        if (box == null) {
            throw new IllegalArgumentException("Нуждаюсь в CashBox");
        }
        this.box = box;
        log = Logger.getLogger("maintenance");
    }

    /**
     * The second box holds drained coins and is collected only through onFlowDownMoneyCollection;
     * with the one-argument constructor it stays null, and that method returns at once.
     */
    public MoneyCollectionHandler(CashBox flowUp, CashBox flowDown) {
        this(flowUp);
        flowDownBox = flowDown;
    }

    public CashBox getBox() {
        return box;
    }

    public void setApplicationContext(ApplicationContext context) {
        this.context = context;
    }

    public synchronized void onMoneyCollection() {
        if (!busy) {
            busy = true;
            onMoneyCollection(MoneyCollectionInitiator.CashInHardware, null, null);
        } else {
            log.error("Обрабатывается предыдущая инкассация");
        }
    }

    public synchronized void onMoneyCollection(final MoneyCollectionInitiator initiator, final ServerUser user) {
        if (!busy) {
            busy = true;
            onMoneyCollection(initiator, user, null);
        } else {
            log.error("Обрабатывается предыдущая инкассация");
        }
    }

    public synchronized void onMoneyCollection(final ServerUser user) {
        // The cast selects the (ServerUser, CashUnit) overload; the null unit is passed on to
        // CashBox.collect unchanged.
        onMoneyCollection(user, (CashUnit) null);
    }

    public synchronized void onMoneyCollection(final ServerUser user, final CashUnit cu) {
        if (!busy) {
            UserAction.getInstance().update();
            busy = true;
            // Defaults used when point options are missing or cannot be read: strategy 0 and no
            // calibration check.
            int strategy = 0;
            boolean checkColibration = false;
            try {
                PointOptions po = ReferenceManager.getInstance().getPointOptions();
                if (po != null) {
                    strategy = po.getCollectionStrategy2();
                    checkColibration = po.isCheckTouchScreen();
                }
            } catch (ReferenceException e) {
                ;
            }
            if (checkColibration) {
                log.info("Шаг проверки калибровки");
                // When calibration is checked, the collection itself is started from the callback
                // handed to CalibrationHelper.
                CalibrationHelper.checkCalibrate(context, strategy, user, new Runnable() {
                    public void run() {
                        onMoneyCollection(MoneyCollectionInitiator.CashInPerson, user, cu);
                    }
                });
            } else {
                onMoneyCollection(MoneyCollectionInitiator.CashInPerson, user, cu);
            }
        } else {
            log.error("Обрабатывается предыдущая инкассация");
        }
    }

    public synchronized void onFlowDownMoneyCollection(final ServerUser user) {
        if (flowDownBox == null) return;
        if (!busy) {
            UserAction.getInstance().update();
            busy = true;
            this.user = user;
            log.info("Запрос на инкассацию cлитых монет, инициатор: " + MoneyCollectionInitiator.CashInPerson);
            log.info("Инкассируем " + flowDownBox + " " + flowDownBox.getKeeper());
            try {
            // The event text is the initiator and device class joined by a comma, and it is sent
            // before the box is collected.
            context.getServerConnector().sendEvent(new Event(EventType.MoneyCollection, "" + MoneyCollectionInitiator.CashInPerson + "," + flowDownBox.getDeviceClass()));
            Keeper keeper = flowDownBox.collect();
            // A null keeper means nothing is printed or sent; busy is still cleared by the finally
            // block.
            if (keeper != null) {
                int id = 0;
                try {
                    Sequence seq = SequenceManager.getInstance().getSequence("collection-id");
                    // If the sequence fails, the collection keeps id 0 and is still printed and
                    // delivered.
                    id = seq.next();
                } catch (Exception ex) {
                    log.error("Ошибка при получении номера инкассации: ", ex);
                }
                MoneyCollection mc = new MoneyCollection(id, keeper, flowDownBox.getDeviceClass(), keeper.getCreated(), user);
                context.getPrinterQueue().print(mc);
                if (context.getFraudQueue() != null) {
                    context.getFraudQueue().putMoneyCollection(mc);
                } else {
                    context.getServerConnector().sendMoneyCollection(mc);
                }
            }
            } finally {
                setFree();
            }
            log.info("Проинкассировано");
        } else {
            log.error("Обрабатывается предыдущая инкассация");
        }
    }

    private synchronized void onMoneyCollection(final MoneyCollectionInitiator initiator, final ServerUser user, final CashUnit cu) {
        UserAction.getInstance().update();
        this.user = user;
        log.info("Запрос на инкассацию, инициатор: " + initiator);
        try {
            collect(initiator, cu);
        } finally {
            setFree();
        }
        log.info("Проинкассировано");
    }

    private void collect(final MoneyCollectionInitiator initiator, final CashUnit cu) {
        log.info("Инкассируем " + box);
        context.getServerConnector().sendEvent(new Event(EventType.MoneyCollection, "" + initiator + "," + box.getDeviceClass()));
        Keeper keeper = box.collect(cu);
        if (keeper != null) {
            try {
                // Bill acceptor or operator collections fill the first Z-report sum slot, and
                // other initiators fill the second; errors here are logged and do not stop the
                // collection.
                if (initiator == MoneyCollectionInitiator.CashInHardware || initiator == MoneyCollectionInitiator.CashInPerson)
                    ServiceZReportStorage.getInstance().setCurrentMCSum(keeper, null);
                else
                    ServiceZReportStorage.getInstance().setCurrentMCSum(null, keeper);
                ServiceZReportStorage.getInstance().clearAllSnapshots();
            } catch (Exception ex) {
                log.error(ex, ex);
            }
            int id = 0;
            String sqName = AppDefaults.getInstance().getProperty(MONEY_COLLECTION_ID_KEY, null);
            // When the property is fiscalkz, the id is the fiscal operation sequence's current
            // value plus one, read without advancing it: current 41 gives id 42. Otherwise the
            // collection-id sequence is advanced.
            if (("fiscalkz".equals(sqName))) {
                try {
                    Sequence seq = SequenceManager.getInstance().getSequence("fiscalkz-operation-id");
                    id = seq.current() + 1;
                } catch (Exception ex) {
                    log.error("Ошибка при получении номера инкассации: ", ex);
                }
            } else {
                try {
                    Sequence seq = SequenceManager.getInstance().getSequence("collection-id");
                    id = seq.next();
                }
                catch (Exception ex) {
                    log.error("Ошибка при получении номера инкассации: ", ex);
                }
            }
            MoneyCollection mc = new MoneyCollection(id, keeper, box.getDeviceClass(), keeper.getCreated(), user);
            context.getPrinterQueue().print(mc);
            // Delivery goes to the fraud queue when one is configured, and straight to the server
            // only when it is not.
            if (context.getFraudQueue() != null) {
                context.getFraudQueue().putMoneyCollection(mc);
            } else {
                context.getServerConnector().sendMoneyCollection(mc);
            }
        }
    }

    private void setFree() {
        busy = false;
    }
}

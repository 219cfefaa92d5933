/*
 * Runs a background loop that delivers fraud-queue records through a ClientInterface. On each pass
 * it reports the combined contents of the local and client queues to listeners. It then sends
 * operations and group operations that are due, and sends money collections only once no
 * operations of either kind remain locally. Records are removed from the FraudQueue only after the
 * ClientInterface has processed them.
 */
package ru.torteza.system.util.fraud;

import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.log4j.Logger;

import ru.torteza.application.QueueAgentListener;
import ru.torteza.cash.manager.CashManager;
import ru.torteza.hardware.device.cashin.MoneyCollection;
import ru.torteza.operation.GroupOperation;
import ru.torteza.operation.Operation;
import ru.torteza.srv.connector.ClientInterface;
import ru.torteza.srv.connector.ConnectorException;
import ru.torteza.system.util.ThreadUtil;

/**
 * Meant to run on its own thread; interrupting that thread ends the loop and closes the
 * FraudQueue.
 */
public class FraudQueueAgent implements Runnable {
    private FraudQueue queue;
    private ClientInterface clientInterface;
    private Logger log;
    /**
     * Keeps listeners in insertion order and ignores duplicates.
     */
    private LinkedHashSet<QueueAgentListener> agentListeners;

    public FraudQueueAgent(FraudQueue queue, ClientInterface clientInterface) {
        if (queue == null)
            throw new IllegalArgumentException("Нуждаюсь в FraudQueue");
        if (clientInterface == null)
            throw new IllegalArgumentException("Нуждаюсь в ClientInterface");
        this.queue = queue;
        this.clientInterface = clientInterface;
        agentListeners = new LinkedHashSet<>();
        log = Logger.getLogger("net");
        log.setAdditivity(false);
    }

    public void addAgentListener(QueueAgentListener listener) {
        if (listener != null)
            agentListeners.add(listener);
    }

    @Override
    public void run() {
        log.info("Start FraudQueueAgent thread ");
        // Each pass runs the four steps in order and then waits 5 s. Any other throwable, such as
        // a ConnectorException, is logged, and the loop waits 10 s before retrying.
        while (!Thread.currentThread().isInterrupted()) {
            try {
                processInfo();
                process();
                processGroup();
                processMoneyCollections();
                Thread.currentThread().sleep(5000);
            } catch (InterruptedException ex) {
                // Restores the interrupt status cleared by sleep, so the while condition ends the
                // loop.
                Thread.currentThread().interrupt();
            } catch (Throwable ex) {
                log.error(ex, ex);
                ThreadUtil.sleep(10 * 1000);
            }
        }
        queue.close();
        log.info("Stop thread");
    }

    private void processInfo() {
        try {
            // ArrayUtils.addAll returns a copy of the other array when one side is null, and null
            // when both are, so listeners may receive null arrays.
            Operation[] operations =
                    (Operation[]) ArrayUtils.addAll(queue.getOperations(), clientInterface.getQueue().getOperations());
            GroupOperation[] groupOperations =
                    (GroupOperation[]) ArrayUtils.addAll(queue.getGroupOperations(), clientInterface.getQueue().getGroupOperations());
            MoneyCollection[] moneyCollections =
                    (MoneyCollection[]) ArrayUtils.addAll(queue.getMoneyCollections(), clientInterface.getQueue().getMoneyCollections());
            for (QueueAgentListener qal : agentListeners) {
                qal.onPaymentsInfo(operations, groupOperations, moneyCollections);
            }
        } catch (Exception ex) {
            log.error(ex, ex);
        }
    }

    private void process() throws ConnectorException {
        Operation[] operations = queue.getOperations();
        if (operations != null && operations.length > 0) {
            // When the bill acceptor has fraud offline errors, every pending operation is marked
            // with the fraud block flag and sent at once, without waiting for any rule's timeout.
            int errors = CashManager.getDefaultInstance().getFraudOfflineErrorCount();
            if (errors > 0) {
                log.info("Ошибок купюроприемника " + errors + ", ставлю блокировку fraud");
                for (Operation op : operations) {
                    // флаг блокировки fraud
                    op.setFlags(op.getFlags() | 0x40);
                    clientInterface.process(op);
                }
                // Deletion runs only after every process call has succeeded; if one throws, the
                // whole batch stays queued and is sent again on a later pass.
                queue.deleteOperations(operations);
            } else {
                List<Operation> opers = new LinkedList<>();
                for (Operation op : operations) {
                    // An operation with no rule is sent at once; otherwise it waits until its date
                    // plus the timeout in seconds has passed. For example, a date of 10:00:00 with
                    // a timeout of 30 makes it eligible after 10:00:30.
                    if (op.getFraudControlRule() == null ||
                            (System.currentTimeMillis() > op.getDate().getTime() + op.getFraudControlRule().getSendTimeout() * 1000)) {
                        opers.add(op);
                        clientInterface.process(op);
                    }
                }
                queue.deleteOperations(opers.toArray(new Operation[opers.size()]));
            }
        }
    }

    /**
     * Same flow as process, applied to group operations.
     */
    private void processGroup() throws ConnectorException {
        GroupOperation[] operations = queue.getGroupOperations();
        if (operations != null && operations.length > 0) {
            int errors = CashManager.getDefaultInstance().getFraudOfflineErrorCount();
            if (errors > 0) {
                log.info("Ошибок купюроприемника " + errors + ", ставлю блокировку fraud");
                for (GroupOperation gp : operations) {
                    // флаг блокировки fraud
                    gp.setFlags(gp.getFlags() | 0x40);
                    clientInterface.process(gp);
                }
                queue.deleteGroupOperations(operations);
            } else {
                List<GroupOperation> opers = new LinkedList<>();
                for (GroupOperation op : operations) {
                    if (op.getFraudControlRule() == null ||
                            (System.currentTimeMillis() > op.getDate().getTime() + op.getFraudControlRule().getSendTimeout() * 1000)) {
                        opers.add(op);
                        clientInterface.process(op);
                    }
                }
                queue.deleteGroupOperations(opers.toArray(new GroupOperation[opers.size()]));
            }
        }
    }

    private void processMoneyCollections() throws ConnectorException {
        Operation[] ops = queue.getOperations();
        GroupOperation[] gops = queue.getGroupOperations();
        // Money collections are held back while any operation or group operation is still queued
        // locally, so they are sent after them.
        if ((ops == null || ops.length == 0) && (gops == null || gops.length == 0)) {
            MoneyCollection[] moneyCollections = queue.getMoneyCollections();
            if (moneyCollections != null && moneyCollections.length > 0) {
                for (MoneyCollection mc : moneyCollections) {
                    clientInterface.sendMoneyCollection(mc);
                }
            }
            // Runs even when moneyCollections is null; deleteMoneyCollections then does nothing.
            queue.deleteMoneyCollections(moneyCollections);
        }
    }
}

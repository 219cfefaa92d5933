/*
 * Keeps a persisted queue of fraud-system records: plain operations, group operations and money
 * collections, all in one financial list inside a QueueData object. Each add, delete or lock
 * change under the object's monitor is written at once to two files, first the ".tmp" copy and
 * then the main one. On startup the main file is read first, then the temporary one, and an empty
 * QueueData is used if neither yields data. Write failures set a disk error flag that shows up in
 * getStatus and notify the DiskErrorListener.
 */
package ru.torteza.system.util.fraud;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.cashin.MoneyCollection;
import ru.torteza.operation.GroupOperation;
import ru.torteza.operation.Operation;
import ru.torteza.srv.api.operation.ProcessingResult;
import ru.torteza.srv.api.operation.ProcessingResultType;
import ru.torteza.srv.queue.DiskErrorListener;
import ru.torteza.srv.queue.QueueData;
import ru.torteza.srv.queue.QueueStatus;
import ru.torteza.system.util.ObjectReadWriteStream;

/**
 * Очередь платежей fraud системы
 */
public class FraudQueue {
    /**
     * Holds the financial list and the remote lock flag; it is never null once the constructor
     * returns, because readData falls back to a new instance.
     */
    private QueueData queueData;
    private Logger log;
    /**
     * Once set to true, it is never reset by this class, so the status keeps reporting the error
     * after one failed open or save.
     */
    private boolean diskError;
    private ObjectReadWriteStream mainFile;
    private ObjectReadWriteStream tmpFile;
    private DiskErrorListener listener;

    /**
     * Always ends with readData, even when opening the files failed; in that case both reads
     * throw, the exceptions are caught, and the queue starts empty.
     */
    public FraudQueue(String fileName, DiskErrorListener listener) {
        this.listener = listener;
        log = Logger.getLogger("net");
        log.setAdditivity(false);
        printFileSize(fileName);
        printFileSize(fileName + ".tmp");
        try {
            mainFile = new ObjectReadWriteStream(fileName);
            tmpFile = new ObjectReadWriteStream(fileName + ".tmp");
            diskError = false;
        } catch (Exception ex) {
            log.error("Ошибка при чтении хранилища", ex);
            diskError = true;
        }
        readData();
    }

    /**
     * The age is divided by 60000, so an age of 180000 is reported as 3. The debug line is written
     * only when the queue is not idle.
     */
    public synchronized QueueStatus getStatus() {
        QueueStatus qs = new QueueStatus(queueData.getAge() / 60000L, queueData.getSize(),
                diskError, queueData.isRemoteLock());
        if (qs.getSize() > 0 || qs.getTimeout() > 0) {
            log.debug("Состояние очереди " + qs);
        }
        return qs;
    }

    /**
     * Always returns Ok, even when a null is ignored or the save fails; only a disk error reported
     * through the listener and the status shows a failed save.
     */
    public synchronized ProcessingResult putOperation(Operation operation) {
        if (operation != null) {
            log.info("Добавлена операция: " + operation);
            queueData.getFinancialQueue().add(operation);
            saveData();
        }
        return new ProcessingResult(ProcessingResultType.Ok);
    }

    /**
     * Returns null rather than an empty array when nothing matches. GroupOperation entries are
     * skipped here, so each group operation is returned only by getGroupOperations.
     */
    public synchronized Operation[] getOperations() {
        List<Operation> op = null;
        if (!queueData.getFinancialQueue().isEmpty()) {
            op = new LinkedList<>();
            for (Object obj : queueData.getFinancialQueue()) {
                if (obj instanceof Operation && !(obj instanceof GroupOperation)) {
                    op.add((Operation) obj);
                }
            }
        }

        return op != null && !op.isEmpty() ? op.toArray(new Operation[op.size()]) : null;
    }

    /**
     * Each element is removed through List.remove, which drops only the first entry equal to it;
     * the file is rewritten once after the whole batch.
     */
    public synchronized void deleteOperations(Operation[] opers) {
        if (opers != null) {
            for (Operation op : opers) {
                if (queueData.getFinancialQueue().remove(op)) {
                    log.info("Удалена операция из финансовой очереди " + op);
                } else {
                    log.error("Ошибка при удалении операции из очереди " + op);
                }
            }
            saveData();
        }
    }

    public synchronized ProcessingResult putGroupOperation(GroupOperation operation) {
        if (operation != null) {
            log.info("Добавлена операция: " + operation);
            queueData.getFinancialQueue().add(operation);
            saveData();
        }
        return new ProcessingResult(ProcessingResultType.Ok);
    }

    public synchronized GroupOperation[] getGroupOperations() {
        List<GroupOperation> op = null;
        if (!queueData.getFinancialQueue().isEmpty()) {
            op = new LinkedList<>();
            for (Object obj : queueData.getFinancialQueue()) {
                if (obj instanceof GroupOperation) {
                    op.add((GroupOperation) obj);
                }
            }
        }

        return op != null && !op.isEmpty() ? op.toArray(new GroupOperation[op.size()]) : null;
    }

    public synchronized void deleteGroupOperations(GroupOperation[] opers) {
        if (opers != null) {
            for (GroupOperation op : opers) {
                if (queueData.getFinancialQueue().remove(op)) {
                    log.info("Удалена операция из финансовой очереди " + op);
                } else {
                    log.error("Ошибка при удалении операции из очереди " + op);
                }
            }
            saveData();
        }
    }

    /**
     * Unlike the other put methods, this one reports the outcome of the save: false if writing
     * failed, and true for a null argument, which is ignored.
     */
    public synchronized boolean putMoneyCollection(MoneyCollection mc) {
        if (mc != null) {
            log.info("Добавлена инкассация: " + mc);
            queueData.getFinancialQueue().add(mc);
            return saveData();
        }
        return true;
    }

    public synchronized MoneyCollection[] getMoneyCollections() {
        List<MoneyCollection> mcs = null;
        if (!queueData.getFinancialQueue().isEmpty()) {
            mcs = new LinkedList<>();
            for (Object obj : queueData.getFinancialQueue()) {
                if (obj instanceof MoneyCollection) {
                    mcs.add((MoneyCollection) obj);
                }
            }
        }
        return mcs != null && !mcs.isEmpty() ? mcs.toArray(new MoneyCollection[mcs.size()]) : null;
    }

    public synchronized void deleteMoneyCollections(MoneyCollection[] mcs) {
        if (mcs != null) {
            for (MoneyCollection mc : mcs) {
                if (queueData.getFinancialQueue().remove(mc)) {
                    log.info("Удалена инкассация из финансовой очереди: " + mc);
                } else {
                    log.error("Ошибка при удалении инкассации: " + mc);
                }
            }
            saveData();
        }
    }

    /**
     * Reads the flag without taking the monitor that setRemoteLock uses.
     */
    public boolean isRemoteLock() {
        return queueData.isRemoteLock();
    }

    public synchronized void setRemoteLock(boolean remoteLock) {
        queueData.setRemoteLock(remoteLock);
        saveData();
    }

    private void readData() {
        try {
            log.info("Read main store");
            queueData = (QueueData) mainFile.readObject();
            if (queueData != null) {
                log.info("Success");
            } else {
                log.info("Store have no data");
            }
        } catch (Exception ex) {
            log.info("Error on read main store: " + ex.getMessage());
        }
        // The temporary copy is read only when the main file gave no data or failed to read.
        if (queueData == null) {
            try {
                log.info("Read secondary store");
                queueData = (QueueData) tmpFile.readObject();
                if (queueData != null) {
                    log.info("Success");
                } else {
                    log.info("Store have no data");
                }
            } catch (Exception ex) {
                log.info("Error on read secondary store: " + ex.getMessage());
            }
        }
        if (queueData == null) {
            queueData = new QueueData();
        } else {
            log.info("===========================================================");
            log.info("Store contains: " + queueData);
            log.info("===========================================================");
        }
    }

    /**
     * The temporary copy is written before the main one, so if a write is interrupted, readData
     * can still fall back to the other file. Returns false after flagging the error and calling
     * the listener.
     */
    private boolean saveData() {
        try {
            log.info("Сохраняю предварительную копию");
            tmpFile.writeObject(queueData);
            log.info("Сохраняю основную копию");
            mainFile.writeObject(queueData);
            return true;
        } catch (Exception ex) {
            diskError = true;
            if (listener != null) {
                listener.onDiskError();
            }
            log.error("Ошибка при сохранении данных: ", ex);
            return false;
        }
    }

    /**
     * Any IOException from closing either file is ignored so that the second file is still closed.
     */
    public void close() {
        if (mainFile != null)
            try {
                mainFile.close();
            } catch (IOException e) {
            }
        if (tmpFile != null)
            try {
                tmpFile.close();
            } catch (IOException e) {
            }
    }

    private void printFileSize(String name) {
        File f = new File(name);
        if (f.canRead()) {
            log.info(f.getAbsolutePath() + ", size=" + f.length());
        } else {
            log.info(f.getAbsolutePath() + ", n/a");
        }
    }
}

/*
 * Exports payments to a CSV file the user chooses. unloadPayments asks for a target file and
 * queues a LocalUnloadPaymentsTask. That task registers a writer callback in the UnloadSync
 * singleton and polls until the slot is empty again and a result is available. The callback,
 * writePaymentsToCSV, groups operations by calendar day and, within each day, by the keeper sum
 * bands in ranges; operations without a keeper go in a block of their own. onResult turns the
 * returned value into an info or error dialog and sets the state of the unload button. Only one
 * unloader can be registered at a time, and a second request ends without a dialog.
 */
package ru.torteza.module.input.admin;

import i18n.B;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeoutException;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.apache.log4j.Logger;

import ru.torteza.app.FrameStore;
import ru.torteza.app.context.InputModuleContext;
import ru.torteza.app.task.Task;
import ru.torteza.cash.Sum;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.module.input.InputModule;
import ru.torteza.module.input.admin.panels.LabeledClickButton;
import ru.torteza.operation.Operation;
import ru.torteza.system.util.OsDetector;
import ru.torteza.system.util.ThreadUtil;

public class UnloaderPayments {

    /**
     * One day in milliseconds, used as the fixed step between day windows.
     */
    private static final long DAY = 24 * 60 * 60 * 1000;

    private InputModuleContext context;
    private Locale locale;
    private File lastFile;
    private Logger log;
    private LabeledClickButton button;
    /**
     * Band bounds for keeper sums: seven values define six half-open bands [ranges[k],
     * ranges[k+1]), so a sum of 0 falls in the first band and a sum of 1500100 or more falls in
     * none.
     */
    private Sum[] ranges;
    /**
     * Limit for waiting on the unload; 0 means wait without limit.
     */
    private int timeOut;//in Seconds

    public UnloaderPayments(InputModuleContext context, InputModule inputModule, Locale locale, Logger log, LabeledClickButton button, int timeOutSec) {
        this.context = context;
        this.locale = locale;
        this.log = log;
        this.button = button;
        this.timeOut = timeOutSec;
        ranges = new Sum[7];
        ranges[0] = new Sum(0);
        ranges[1] = new Sum(10000);
        ranges[2] = new Sum(50000);
        ranges[3] = new Sum(100000);
        ranges[4] = new Sum(500000);
        ranges[5] = new Sum(1000000);
        ranges[6] = new Sum(1500100);
        // Start folder for the chooser; after each approval it is replaced by what the user last
        // chose.
        lastFile = new File(".");
        if (OsDetector.current() == OsDetector.LINUX) {
            lastFile = new File("/media/./");
        }
    }

    /**
     * Shows the save dialog and, on approval, hands the chosen path to the task executor;
     * cancelling only logs.
     */
    public void unloadPayments() {
        JFileChooser fc = createJFileChooser();
        int returnVal = fc.showSaveDialog(FrameStore.getFrame());

        if (returnVal != JFileChooser.APPROVE_OPTION) {
            log.info(B.get("Provider.admin.payments.unload.dialog.info.result.cancel", locale));
            return;
        } else {
            // Remembers the choice for next time; an existing file is reduced to its folder, while
            // a new name is kept as it is.
            lastFile = fc.getSelectedFile();
            if (lastFile.isFile()) {
                lastFile = lastFile.getParentFile();
            }
            // The path is passed on as selected; writePaymentsToCSV adds the .csv suffix if it is
            // missing.
            context.getTaskExecutor().execute(new LocalUnloadPaymentsTask(fc.getSelectedFile().getAbsolutePath()));
        }
    }

    private JFileChooser createJFileChooser() {
        // Asks before overwriting an existing file: Yes approves, while No or closing the prompt
        // keeps the chooser open.
        JFileChooser fc = new JFileChooser() {
            @Override
            public void approveSelection() {
                File f = getSelectedFile();
                if (f.exists() && getDialogType() == SAVE_DIALOG) {
                    int result = JOptionPane.showConfirmDialog(this, B.get("Provider.admin.payments.unload.dialog.confirm.message", locale), B.get("Provider.admin.payments.unload.dialog.confirm.title", locale), JOptionPane.YES_NO_OPTION);
                    switch (result) {
                        case JOptionPane.YES_OPTION:
                            super.approveSelection();
                            return;
                        case JOptionPane.NO_OPTION:
                            return;
                        case JOptionPane.CLOSED_OPTION:
                            return;
                    }
                }
                super.approveSelection();
            }
        };
        fc.setSelectedFile(lastFile);
        fc.setDialogTitle(B.get("Provider.admin.payments.unload.dialog.title", locale));
        fc.setMultiSelectionEnabled(false);
        fc.setDialogType(JFileChooser.SAVE_DIALOG);
        fc.setApproveButtonText(B.get("Provider.admin.payments.unload.dialog.button", locale));
        fc.setFileFilter(new FileNameExtensionFilter("Файлы *.csv", "csv"));
        return fc;
    }

    /**
     * Writes the operations grouped by day and sum band and returns only those it wrote; an
     * operation whose keeper sum lies outside every band is neither written nor returned.
     */
    private Operation[] writePaymentsToCSV(Operation[] operations, String fileName) throws IOException {
        log.info("Обрабатываю данные для выгрузки");
        // Adds .csv unless the name already ends with it, so "pay" becomes "pay.csv".
        FileWriter writer = new FileWriter(fileName.endsWith(".csv") ? fileName : fileName + ".csv");


        Date min, max;
        min = new Date(Long.MAX_VALUE);
        max = new Date(Long.MIN_VALUE);
        // Starts from the extreme dates so that the first operation replaces both bounds.
        for (Operation o : operations) {
            if (min.after(o.getDate())) {
                min = o.getDate();
            }
            if (max.before(o.getDate())) {
                max = o.getDate();
            }
        }
        // Works on a copy so the operation's own Date stays unchanged; setSeconds(-1) rolls back
        // to one second before midnight, so 14:30 on the 5th becomes 23:59:59 on the 4th.
        min = new Date(min.getTime());
        min.setHours(0);
        min.setMinutes(0);
        min.setSeconds(-1);
        // setHours(24) rolls into the next day, so 14:30 on the 7th becomes 00:00:01 on the 8th.
        max = new Date(max.getTime());
        max.setHours(24);
        max.setMinutes(0);
        max.setSeconds(1);

        log.debug("min date = " + min.toString());
        log.debug("max date = " + max.toString());

        List<Operation> unloadOpers = new LinkedList<Operation>();
        // Buffer reused for each day's matches; it is sized to all operations, so a single day
        // cannot overflow it.
        Operation[] opers = new Operation[operations.length];
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yy");
        // With the example bounds, the windows start at 23:59:59 on the 4th, 5th, 6th and 7th.
        for (; min.before(max); min = new Date(min.getTime() + DAY)) {

            int i = 0;
            Date min2 = new Date(min.getTime() + DAY);
            for (Operation o : operations) {
                // Both comparisons are strict, so an operation dated exactly at min or at min2 is
                // outside this window.
                if (min.before(o.getDate()) && min2.after(o.getDate())) {
                    opers[i++] = o;
                }
            }
            if (i > 0) {
                // min2 falls on the day the window covers, so a window starting at 23:59:59 on the
                // 4th prints the 5th.
                writer.append(sdf.format(min2)).append('\n');

                // ops is reused for every band and for the keeper-less block; the count passed
                // along with it says how many leading entries are current.
                Operation[] ops = new Operation[i];
                int k, m, n;
                // A keeper sum of 20000 is >= ranges[1] and < ranges[2], so it goes into the 10000
                // - 50000 band.
                for (k = 0; k < ranges.length - 1; k++) {
                    m = 0;
                    for (n = 0; n < i; n++) {
                        if (opers[n].getKeeper() != null) {
                            if (opers[n].getKeeper().getSum().compareTo(ranges[k]) >= 0 && opers[n].getKeeper().getSum().compareTo(ranges[k + 1]) < 0) {
                                ops[m++] = opers[n];
                                unloadOpers.add(opers[n]);
                            }
                        }
                    }

                    if (m > 0) {
                        // The band label, header and rows are written only for bands that contain
                        // operations.
                        writer.append(ranges[k].toString() + " - " + ranges[k + 1].toString()).append('\n');
                        writer.append(UnloaderPrintHelper.printHeader(locale));
                        writer.append(UnloaderPrintHelper.printOperations(ops, m, locale));
                    }
                }


                // The day's keeper-less operations follow a blank line under their own header,
                // with no band label.
                int i2 = 0;
                writer.append('\n');
                for (int j = 0; j < i; j++) {
                    if (opers[j].getKeeper() == null) {
                        ops[i2++] = opers[j];
                        unloadOpers.add(opers[j]);
                    }
                }
                if (i2 > 0) {
                    writer.append(UnloaderPrintHelper.printHeader(locale));
                    writer.append(UnloaderPrintHelper.printOperations(ops, i2, locale));
                    writer.append('\n');
                }

            }
        }
        log.info("Старт записи данных в csv-файл: " + Arrays.toString(unloadOpers.toArray()));
        writer.flush();
        writer.close();
        log.info("Данные о платежах успешно записаны в csv-файл");
        // Each written operation appears once, because day windows and bands don't overlap and
        // keeper-less operations are collected separately.
        return unloadOpers.toArray(new Operation[unloadOpers.size()]);
    }

    /**
     * A running task reads the new value on its next poll.
     */
    public void setTimeOut(int timeOut) {
        this.timeOut = timeOut;
    }


    private class LocalUnloadPaymentsTask implements Task {

        /**
         * Path as the user chose it; it may lack the .csv suffix.
         */
        private String fileAbsolutePath;

        public LocalUnloadPaymentsTask(String fileAbsolutePath) {
            this.fileAbsolutePath = fileAbsolutePath;
        }

        @Override
        public String getMessage() {
            return B.get("Provider.admin.payments.unload.dialog.wait", locale);
        }


        @Override
        public Object execute() {
            long tStart = System.currentTimeMillis();
            log.info("Начинаю выполнение задания выгрузки платежей");
            UnloadSync us = UnloadSync.getInstance();
            // The check and the registration run under one lock, so two tasks cannot both
            // register; -1 marks an unload that is already registered.
            synchronized (us) {
                if (us.getUnloader() != null) {
                    return -1;
                }
                us.setUnloader(new Unloader() {
                    @Override
                    public Operation[] onUnload(Operation[] operations) throws IOException {
                        return writePaymentsToCSV(operations, fileAbsolutePath);
                    }
                });
            }
            log.info("Передал метод выгрузки в UnloadSync");
            // The loop ends only when the slot is empty again and returns the result stored at
            // that time; it polls every 3 seconds after an initial 3-second wait.
            ThreadUtil.sleep(3000);
            while (true) {
                synchronized (us) {
                    if (us.getUnloader() == null) {
                        return us.getResult();
                    }
                }
                long tCurr = System.currentTimeMillis();
                // Elapsed time is cut to whole seconds and must exceed timeOut: with timeOut 60
                // the task gives up at the first poll at 61 s or later. The exception is returned,
                // not thrown.
                if (timeOut != 0 && (tCurr - tStart) / 1000 > timeOut) {
                    return new TimeoutException(B.get("Provider.admin.payments.unload.dialog.timeout"));
                }

                ThreadUtil.sleep(3000);
            }
        }


        @Override
        public void onResult(Object object) {
            log.info("Обрабатываю результат выгрузки платежей");
            String message;
            DialogType dt;
            // The button is disabled for every result and re-enabled only for the IOException and
            // TimeoutException cases.
            if (button != null) {
                button.setEnabled(false);
            }
            // A value of -1 means another unload was already registered and ends without a dialog;
            // any other Integer is shown in the success message.
            if (object instanceof Integer) {
                if (((Integer) object) == -1) {
                    log.info("Выгрузка платежей уже выполняется");
                    return;
                }
                message = MessageFormat.format(B.get("Provider.admin.payments.unload.dialog.info.result.ok", locale), object);
                dt = DialogType.Info;
            } else if (object instanceof IOException) {
                IOException ioe = (IOException) object;
                message = MessageFormat.format(B.get("Provider.admin.payments.unload.dialog.info.result.error", locale), ioe.getMessage());
                if (button != null) {
                    button.setEnabled(true);
                }
                dt = DialogType.Error;
            } else if (object instanceof TimeoutException) {
                TimeoutException toe = (TimeoutException) object;
                message = MessageFormat.format(B.get("Provider.admin.payments.unload.dialog.info.result.error", locale), toe.getMessage());
                if (button != null) {
                    button.setEnabled(true);
                }
                dt = DialogType.Error;
            } else if (object == null) {
                message = "В очереди нет платежей для выгрузки";
                dt = DialogType.Info;
            } else {
                message = "Unknown error";
                dt = DialogType.Error;
            }
            log.info("result message: " + message);
            log.info("Show result screen");
            DialogScreen dialog = ComponentFactory.getInstance().createDialog(dt, message, 15, DC.cases(1, locale), UserCase.Ok);
            context.showDialog(dialog);
        }
    }

}

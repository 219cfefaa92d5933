/*
 * Runs a report for the given KkmOperation through the printer queue and then shows the outcome in
 * a dialog. execute blocks on reportAndWait and returns either the ReportResult or the caught
 * exception, so a failure comes back as a return value instead of being thrown. onResult takes
 * that value, chooses an info or an error dialog from its type and passes the dialog to the
 * context. getMessage supplies the localized waiting text.
 */
package ru.torteza.module.input.admin;

import i18n.B;

import java.text.MessageFormat;

import ru.torteza.app.context.InputModuleContext;
import ru.torteza.app.task.Task;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.hardware.device.print.kkm.KkmOperation;
import ru.torteza.hardware.device.print.kkm.ReportResult;
import ru.torteza.hardware.device.print.queue.ReportRequest;

public class ReportTask implements Task {
    private final KkmOperation operation;
    private final InputModuleContext context;

    public ReportTask(KkmOperation operation, InputModuleContext context) {
        this.operation = operation;
        this.context = context;
    }

    @Override
    public String getMessage() {
        return B.get("ServiceMenu.report.wait");
    }

    @Override
    public Object execute() {
        try {
            // Any exception is returned rather than thrown, so onResult can turn it into an error
            // dialog.
            return context.getPrinterQueue().reportAndWait(new ReportRequest(operation));
        } catch (Exception ex) {
            return ex;
        }
    }

    @Override
    public void onResult(Object object) {
        DialogScreen dialog = null;
        if (object instanceof ReportResult) {
            ReportResult result = (ReportResult) object;
            // The pattern receives the result's message as its first argument and the result value
            // as its second.
            dialog = ComponentFactory.getInstance().createDialog(DialogType.Info, MessageFormat.format(B.get("ServiceMenu.report.result"), result.getMessage(), result.getResult()), 15, DC.cases(1), UserCase.Ok);
        } else {
            if (object instanceof Exception) {
                Exception ex = (Exception) object;
                dialog = ComponentFactory.getInstance().createDialog(DialogType.Error, MessageFormat.format(B.get("ServiceMenu.report.failure"), ex), 15, DC.cases(1), UserCase.Ok);

            }
        }
        context.showDialog(dialog);
    }
}

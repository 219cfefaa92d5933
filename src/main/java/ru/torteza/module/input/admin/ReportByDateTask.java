/*
 * Runs a by-date report on the printer queue as a task and shows the outcome in a dialog. execute
 * waits on the queue's reportAndWait and returns either the ReportResult or the caught exception.
 * onResult turns that object into an info dialog or an error dialog and passes it to the context.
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
import ru.torteza.hardware.device.print.kkm.ReportByDate;
import ru.torteza.hardware.device.print.kkm.ReportResult;

public class ReportByDateTask implements Task {

	private ReportByDate operation;
	private InputModuleContext context;

	public ReportByDateTask(ReportByDate operation, InputModuleContext context) {
		super();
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
			return context.getPrinterQueue().reportAndWait(operation);
		} catch (Exception ex) {
			// Returning the exception instead of throwing it lets onResult report a failure the
			// same way it reports a result.
			return ex;
		}
	}

	@Override
	public void onResult(Object object) {

		DialogScreen dialog = null;
		// Success text fills the pattern with the result's message and result. A failure passes
		// the exception object itself, so its string form appears in the text.
		if (object instanceof ReportResult) {
			ReportResult result = (ReportResult) object;
			dialog = ComponentFactory.getInstance().createDialog(//
					DialogType.Info,//
					MessageFormat.format(B.get("ServiceMenu.report.result"), result.getMessage(), result.getResult()),//
					15,//
					DC.cases(1),//
					UserCase.Ok//
			);
		} else if (object instanceof Exception) {
			Exception ex = (Exception) object;
			dialog = ComponentFactory.getInstance().createDialog(//
					DialogType.Error, //
					MessageFormat.format(B.get("ServiceMenu.report.failure"), ex),//
					15,//
					DC.cases(1),//
					UserCase.Ok//
			);
		}

		context.showDialog(dialog);
	}
}

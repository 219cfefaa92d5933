/*
 * Asks the printer queue for copies of the last reports and shows the outcome in a dialog. execute
 * sends a LastReportsReqest built from count, waits for it, and returns the ReportResult or the
 * caught exception. onResult builds a dialog from whichever came back and passes it to the
 * context.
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
import ru.torteza.hardware.device.print.kkm.LastReportsReqest;
import ru.torteza.hardware.device.print.kkm.ReportResult;

public class ReportCopyTask implements Task {

	/**
	 * Passed unchanged to LastReportsReqest.
	 */
	private int count;
	private InputModuleContext context;

	public ReportCopyTask(int count, InputModuleContext context) {
		this.count = count;
		this.context = context;
	}

	@Override
	public String getMessage() {
		return B.get("ServiceMenu.report.wait");
	}

	@Override
	public Object execute() {

		try {
			return context.getPrinterQueue().reportAndWait(new LastReportsReqest(count));
		} catch (Exception ex) {
			// Failures are returned rather than thrown, so they reach onResult as an object.
			return ex;
		}
	}

	@Override
	public void onResult(Object object) {

		DialogScreen dialog = null;
		// The text fills the result pattern with the result's message and result, or fills the
		// failure pattern with the exception's string form.
		if (object instanceof ReportResult) {
			ReportResult result = (ReportResult) object;
			dialog = ComponentFactory.getInstance().createDialog(//
					DialogType.Error,//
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

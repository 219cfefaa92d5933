/*
 * Lets an operator pick a .crc file or a folder on local storage, then hands the update in that
 * folder to the shared update handler. checkUpdate shows a file chooser and reduces the choice to
 * a directory. It then builds an UpdateRequest whose GuiStateListener turns skip, success and
 * error callbacks into dialogs. Every dialog is posted to the Swing event thread through
 * EventQueue.invokeLater, so callbacks may arrive on any thread. The chosen directory stays in
 * lastFile, so the next chooser opens where the previous one ended.
 */
package ru.torteza.module.input.admin;

import i18n.B;

import java.awt.EventQueue;
import java.io.File;
import java.text.MessageFormat;
import java.util.Locale;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.filechooser.FileNameExtensionFilter;

import ru.torteza.app.FrameStore;
import ru.torteza.gui.GuiContext;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.module.input.InputModule;
import ru.torteza.module.utils.ExitDialogListener;
import ru.torteza.system.util.OsDetector;
import ru.torteza.system.util.PathUtils;
import ru.torteza.update.updater.AutoUpdateControl;
import ru.torteza.update.updater.FileUpdateStore;
import ru.torteza.update.updater.StateListener;
import ru.torteza.update.updater.UpdateMetric;
import ru.torteza.update.updater.UpdateRequest;
import ru.torteza.update.updater.UpdateSize;
import ru.torteza.update.updater.UpdateSystem;

public class LocalUpdater {

	private GuiContext context;
	private InputModule inputModule;
	private Locale locale;
	private JFrame parent;
	/**
	 * Start point of the chooser. After a successful pick it holds a directory, because a selected
	 * file is replaced by its parent.
	 */
	private File lastFile;

	public LocalUpdater(GuiContext context, InputModule inputModule, Locale locale) {
		this.context = context;
		this.inputModule = inputModule;
		this.locale = locale;
		this.lastFile = new File(".");
		// 1 - Linux
		if(OsDetector.current() == OsDetector.LINUX){
			lastFile = new File("/media/./");
		}
	}

	public void checkUpdate() {
		final JFileChooser fc = new JFileChooser();
		fc.setSelectedFile(lastFile);
		fc.setDialogTitle(B.get("Provider.admin.update.local.dialog.title", locale));
		fc.setMultiSelectionEnabled(false);
		fc.setDialogType(JFileChooser.OPEN_DIALOG);
		fc.setApproveButtonText(B.get("Provider.admin.update.local.dialog.button", locale));
		fc.setFileFilter(new FileNameExtensionFilter("Файлы *.crc", "crc"));

		int returnVal = fc.showOpenDialog(FrameStore.getFrame());
		// Cancel, closing the window and a chooser error all return here, leaving lastFile and the
		// update system untouched.
		if (returnVal != JFileChooser.APPROVE_OPTION) {
			return;
		}
		this.lastFile = fc.getSelectedFile();
		// Example: picking /media/usb/upd.crc leaves lastFile as /media/usb, and that directory
		// goes to FileUpdateStore. Picking a directory keeps it as it is.
		if (this.lastFile.isFile()) {
			this.lastFile = this.lastFile.getParentFile();
		}

		UpdateRequest ur = new UpdateRequest(//
				new FileUpdateStore(this.lastFile),//
				new AutoUpdateControl(1),//
				new File(PathUtils.getAppHome()),//
				new File(PathUtils.getAppHome(), "/update/"),//
				new GuiStateListener()//
		);

		// A false return means the handler refused the request, and the user sees only the reject
		// message.
		if (!UpdateSystem.getUpdateHandler().addUpdateRequest(ur)) {
			showDialog("Provider.admin.update.request.reject");
		}

	}

	/**
	 * Turns update callbacks into dialogs. Start, confirm, cancel and progress do nothing here.
	 */
	private class GuiStateListener implements StateListener {

		@Override
		public void onStart() {
		}

		@Override
		public void onSkip() {
			showDialog("Provider.admin.update.skip");
		}

		@Override
		public void onConfirm(UpdateSize updateSize) {

		}

		@Override
		public void onSuccess(UpdateMetric updateMetric) {
			EventQueue.invokeLater(new Runnable() {
				@Override
				public void run() {
					// The success dialog carries an ExitDialogListener built on inputModule, so
					// its closing is routed there.
					DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Info,
							B.get("Provider.admin.update.success", locale), 20,
							DC.cases(8, locale), UserCase.Ok);
					dialog.addListener(new ExitDialogListener(inputModule));
					context.showDialog(dialog);
				}
			});
		}

		@Override
		public void onCancel() {
		}

		@Override
		public void onLocalError(Exception ex, UpdateMetric updateMetric) {
			// The localized pattern receives the exception message as its single argument.
			String msg = MessageFormat.format(B.get("Provider.admin.update.error.local", locale), ex.getMessage());
			showDialogMsg(msg);
		}

		@Override
		public void onGlobalError(Exception ex) {
			String msg = MessageFormat.format(B.get("Provider.admin.update.error.global", locale), ex.getMessage());
			showDialogMsg(msg);
		}

		@Override
		public void onProgress(String fileName, int total, int progress) {

		}
	}

	/**
	 * Looks up the message key in the current locale and shows it as an error dialog on the event
	 * thread.
	 */
	private void showDialog(final String messageId) {
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Error,
						B.get(messageId, locale), 6, DC.cases(8, locale), UserCase.Ok);
				context.showDialog(dialog);
			}
		});
	}

	/**
	 * Posts an error dialog to the event thread with text that is already formatted.
	 */
	private void showDialogMsg(final String message) {
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Error,
						message, 6, DC.cases(8, locale), UserCase.Ok);
				context.showDialog(dialog);
			}
		});
	}

}

/*
 * Starts an update download over HTTP and tracks it on a JProgressBar and in dialogs. checkUpdate
 * reads the point and update options from ReferenceManager and builds the store URL from base,
 * version and OS. It then submits an UpdateRequest that pairs two helpers: GuiUpdateControl
 * answers the confirmation, retry and restart questions, and GuiStateListener logs each stage to
 * the "pay" logger and resets the bar. Dialogs and bar changes are posted to the Swing event
 * thread. confirmUpdate blocks its caller until the user answers.
 */
package ru.torteza.module.input.admin;

import i18n.B;

import java.awt.EventQueue;
import java.io.File;
import java.text.MessageFormat;
import java.util.Locale;

import javax.swing.JProgressBar;

import org.apache.log4j.Logger;

import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.app.configuration.SystemProp;
import ru.torteza.app.context.InputModuleContext;
import ru.torteza.gui.GuiContext;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.gui.useraction.UserAction;
import ru.torteza.module.input.InputModule;
import ru.torteza.module.utils.ExitDialogListener;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.point.Point;
import ru.torteza.reference.updater.UpdateOptions;
import ru.torteza.system.util.OsDetector;
import ru.torteza.system.util.PathUtils;
import ru.torteza.update.updater.HttpUpdateStore;
import ru.torteza.update.updater.StateListener;
import ru.torteza.update.updater.UpdateControl;
import ru.torteza.update.updater.UpdateMetric;
import ru.torteza.update.updater.UpdateRequest;
import ru.torteza.update.updater.UpdateSize;
import ru.torteza.update.updater.UpdateSystem;

public class NetworkUpdater {

	private GuiContext context;
	private InputModule inputModule;
	private Locale locale;
	private JProgressBar progressBar;
	private Logger log;

	public NetworkUpdater(InputModuleContext context, InputModule inputModule, Locale locale, JProgressBar progressBar) {
		this.context = context;
		this.inputModule = inputModule;
		this.locale = locale;
		this.progressBar = progressBar;
		// With additivity off, entries stay in the pay logger's own appenders and are not passed
		// on to parent loggers.
		this.log = Logger.getLogger("pay");
		this.log.setAdditivity(false);
	}

	public void checkUpdate() {
		try {
			Point point = ReferenceManager.getInstance().getPoint();
			UpdateOptions uo = ReferenceManager.getInstance().getUpdateOptions();
			// If either reference is missing, the method stops before any request is built.
			if (point == null || uo == null) {
				showDialog("Provider.admin.update.reference-error");
				return;
			}

			if (uo.getUpdateUrl() == null || uo.getUpdateUrl().isEmpty()) {
				showDialog("Provider.admin.update.url-error");
				return;
			}

			UpdateRequest ur = new UpdateRequest(//
					new HttpUpdateStore(updateUrl(uo.getUpdateUrl()), uo.getUpdateLogin(), uo.getUpdatePassword(),
							point.getId(), AppDefaults.getInstance().getIntegerValue("system.update.socket.timeout")),//
					new GuiUpdateControl(),//
					new File(PathUtils.getAppHome()),//
					new File(PathUtils.getAppHome(), "/update/"),//
					new GuiStateListener()//
			);

			if (!UpdateSystem.getUpdateHandler().addUpdateRequest(ur)) {
				showDialog("Provider.admin.update.request.reject");
			} else {
				// The bar turns indeterminate only after the handler accepts the request. Later
				// callbacks such as onSkip or onConfirm reset it through stopProgress.
				progressBar.setString(B.get("Provider.admin.update.check", locale));
				progressBar.setIndeterminate(true);
			}
		} catch (Exception ex) {
			showDialogMsg(ex.getMessage());
		}
	}

	/**
	 * Example: base U with no version property, on Linux, gives U/v5/linux/. A non-empty property
	 * replaces v5.
	 */
	private String updateUrl(String url) {
		String version = "v5";
		String v = SystemProp.getUpdateVersion();
		if (v != null && !v.isEmpty()) {
			version = v;
		}
		// 1 - Linux
		String osName = OsDetector.current() == OsDetector.LINUX ? "linux" : "windows";
		return url + "/" + version + "/" + osName + "/";
	}

	private class GuiStateListener implements StateListener {

		@Override
		public void onStart() {
			log.info("Start update");
		}

		@Override
		public void onSkip() {
			stopProgress();
			log.info("No update avaliable");
			showDialog("Provider.admin.update.skip");
		}

		@Override
		public void onConfirm(UpdateSize updateSize) {
			stopProgress();
			log.info("Update confirmed");
		}

		@Override
		public void onSuccess(UpdateMetric updateMetric) {
			stopProgress();
			log.info("Update success: " + updateMetric);
			EventQueue.invokeLater(new Runnable() {
				@Override
				public void run() {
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
			stopProgress();
			log.info("Update cancel");
		}

		@Override
		public void onLocalError(Exception ex, UpdateMetric updateMetric) {

			stopProgress();
			log.info("Local error", ex);
			String msg = MessageFormat.format(B.get("Provider.admin.update.error.local", locale), ex.getMessage());
			showDialogMsg(msg);
		}

		@Override
		public void onGlobalError(Exception ex) {

			stopProgress();
			log.info("Global error", ex);
			String msg = MessageFormat.format(B.get("Provider.admin.update.error.global", locale), ex.getMessage());
			showDialogMsg(msg);
		}

		@Override
		public void onProgress(final String fileName, final int total, final int progress) {
			// Reports activity to UserAction on the calling thread, then queues the bar change:
			// file name as its text, total as its maximum, progress as its value.
			UserAction.getInstance().update();
			EventQueue.invokeLater(new Runnable() {
				@Override
				public void run() {
					progressBar.setString(fileName);
					progressBar.setMaximum(total);
					progressBar.setValue(progress);
				}
			});
		}
	}

	/**
	 * Answers the update system's questions. Size confirmation goes to a dialog, retries stop at
	 * five errors, and restart is always accepted.
	 */
	private class GuiUpdateControl implements UpdateControl {

		/**
		 * Case chosen in the confirmation dialog. It is written on the event thread and read by
		 * the thread waiting in confirmUpdate.
		 */
		private UserCase confirmUpdate;

		public GuiUpdateControl() {
		}

		@Override
		public boolean confirmUpdate(final int size) {
			log.info("Update size=" + size + ", needs to confirm");
			EventQueue.invokeLater(new Runnable() {
				@Override
				public void run() {
					String msg = MessageFormat.format(B.get("Provider.admin.update.confirm"),
							String.format("%.2f", size * 1.0 / (1024)));
					DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Question, msg,
							20, DC.cases(2, locale), UserCase.Ok);
					dialog.addListener(new DialogListener() {

						@Override
						public void dialogClosed(UserCase userCase) {
							log.info("Selected case: " + userCase);
							// The answer is stored before notifyAll, so the woken thread reads the
							// new value.
							confirmUpdate = userCase;
							synchronized (GuiUpdateControl.this) {
								GuiUpdateControl.this.notifyAll();
							}
						}
					});
					context.showDialog(dialog);
				}
			});
			// waits until the user closes the confirmation dialog
			try {
				// The waiting thread uses the same monitor that the dialog listener notifies
				// through GuiUpdateControl.this.
				synchronized (this) {
					this.wait();
				}
				// Only the Ok case confirms; any other closing case declines.
				return confirmUpdate == UserCase.Ok;
			} catch (InterruptedException e) {
				// Interruption restores the flag and falls through to return false, which declines
				// the update.
				Thread.currentThread().interrupt();
			}
			return false;
		}

		@Override
		public boolean confirmRetry(int errorCount, Exception ex) {

			// An errorCount of 4 allows another try; 5 or more stops retrying.
			if (errorCount >= 5) {
				return false;
			}
			return true;
		}

		@Override
		public boolean confirmRestart() {
			return true;
		}

	}

	// Util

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

	private void showDialogMsg(final String message) {
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Error, message, 6,
						DC.cases(8, locale), UserCase.Ok);
				context.showDialog(dialog);
			}
		});
	}

	/**
	 * Clears the text and value and leaves indeterminate mode. Every listener stage calls it
	 * except start and progress.
	 */
	private void stopProgress() {
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				progressBar.setString("");
				progressBar.setValue(0);
				progressBar.setIndeterminate(false);
			}
		});
	}

}

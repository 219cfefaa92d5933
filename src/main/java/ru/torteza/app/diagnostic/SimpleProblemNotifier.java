/*
 * Reports faults to the log and as SoftwareFault events through the context's server connector.
 * onError also shows an error dialog, and only after the user closes it does it send the event and
 * return to the main menu. onProblem sends every message, while onProblemOnce skips messages
 * already reported. onRequestRestart logs, reports its cause through onProblemOnce and then
 * requests a restart.
 */
package ru.torteza.app.diagnostic;

import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

import ru.torteza.app.ProblemNotifier;
import ru.torteza.app.context.ApplicationContext;
import ru.torteza.application.SafeReboot;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.srv.api.event.Event;
import ru.torteza.srv.api.event.EventType;

public class SimpleProblemNotifier extends ProblemNotifier {
	private final ApplicationContext context;
	/**
	 * Hash codes of messages already sent by onProblemOnce; nothing removes entries, so
	 * suppression lasts as long as this notifier. Because only hash codes are kept, a different
	 * message with an equal hash counts as already sent.
	 */
	private final Set<Integer> problems;
	private final Logger log;

	public SimpleProblemNotifier(ApplicationContext context) {
		this.context = context;
		problems = new HashSet<Integer>();
		log = Logger.getLogger("start");
	}

	@Override
	public void onError(final Exception ex) {
		log.error("Error was detected, " + ex.getClass().getSimpleName(), ex);
		DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Error, ex.getMessage(), 10, DC.cases(1), UserCase.Ok);

		dialog.addListener(new DialogListener() {
			@Override
			public void dialogClosed(UserCase userCase) {
				// Runs whichever case closes the dialog, so the event and the return to the main
				// menu both wait for the dialog to close.
				context.getServerConnector().sendEvent(
						new Event(EventType.SoftwareFault, ex.getClass().getSimpleName() + ": " + ex.getMessage()));
				context.toMainMenu();
			}
		});

		context.showDialog(dialog);
	}

	@Override
	public void onProblem(String message) {
		log.info("Problem detected: " + message);
		context.getServerConnector().sendEvent(new Event(EventType.SoftwareFault, message));
	}

	@Override
	public void onProblemOnce(String message) {
		// A null message is dropped without logging. Calling twice with "disk full" logs and sends
		// once; the second call finds the hash and does nothing.
		if (message != null && !problems.contains(message.hashCode())) {
			log.info("Problem detected: " + message);
			context.getServerConnector().sendEvent(new Event(EventType.SoftwareFault, message));
			problems.add(message.hashCode());
		}
	}

	@Override
	public void onRequestRestart(String cause) {
		log.error("Software fault, needs restart. Cause: " + cause);
		// Going through onProblemOnce means a repeated restart request with the same cause is
		// reported only once, though the restart is still requested each time.
		onProblemOnce("Reboot requested: " + cause);
		SafeReboot.getInstance().restart("_flag_sffault");
	}
}

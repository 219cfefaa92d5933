package ru.torteza.input.model.advanced;

import java.util.Map;

import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.advanced.actions.cardmodule.CardModuleRequestListener;
import ru.torteza.input.model.advanced.actions.cardmodule.CardOperation;
import ru.torteza.input.model.advanced.actions.dialog.DialogAction;
import ru.torteza.input.model.advanced.actions.request.CardRequestListener;
import ru.torteza.input.model.advanced.actions.request.ServerConnector;

/**
 * What the steps of a scenario can ask of the terminal that runs it.
 */
public interface Environment {

	/**
	 * Shows the dialog. The dialog's onButton later runs the steps of the chosen button.
	 */
	void showDialog(DialogAction dialog);

	/** Shows the screen of the scenario with the id (or "exit", "previous", "pay"). */
	void showScreen(String nextScreen, Map<String, Object> localData);

	/**
	 * ActionContext.fail calls this only after the screen's cancel listener has run.
	 */
	void showError(Exception ex);

	/** Logs an error that does not stop the scenario. */
	void handleError(Exception ex);

	/** Runs the task in the background; its onResult is called when it ends. */
	void execute(AsyncTask task);

	/**
	 * RequestStep calls the connector only inside a background task, never on the screen thread.
	 */
	ServerConnector getConnector();

	AdvancedHardwareApi getHardwareApi();

	/**
	 * OpenServiceStep passes only the non-null values of its keys.
	 */
	void openService(short serviceId, Map<String, Object> params);

	void openUrl(String url, OpenUrlTarget target, MethodType method, String callbackUrl, Map<String, String> data);

	/** The text of the offer file (an HTML template of the home), or null. */
	String getOffer(String fileName);

	Map<String, String> getPointParams();

	/**
	 * The listener gets null when no track was read, and CardTrackStep then cancels the action.
	 */
	void getCardTrack(int track, CardRequestListener listener);

	void executeCardModuleTask(CardOperation operation, boolean needReject, CardModuleRequestListener listener);

	void play(String file);

	/** The id of the mobile operator of the number, or null. */
	Short getOperator(String number);

	/** The value of an attribute of the environment ("$alias"). */
	InputElement getValue(String code);

	AdvancedCommissionCalculator getCommissionCalculator();
}

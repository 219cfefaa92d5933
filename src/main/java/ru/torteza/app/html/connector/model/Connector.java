/*
 * Commands the GUI side issues to the connector, one method per request: page load, references,
 * session begin, payment, finish, cancel, commissions, online checks, printing, cash dispensing
 * and card payment. Only onCancel returns a value. ConnectorStateController relies on that value:
 * its session timer calls onCancel(0) and calls onCancel(1) when the first result is nonzero.
 */
package ru.torteza.app.html.connector.model;

import java.util.List;
import java.util.Map;

import ru.torteza.cash.Sum;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.advanced.actions.request.RequestData;

public interface Connector {

	public void onLoad(BrowserInfo bi);

	public void onReferences(int version);

	public void onPing();

	public void onLog(int level, String message);

	public void onBegin(String macros, int idLimit);

	/**
	 * Payments carries a list of PaymentData for one service; its getSum adds up the individual
	 * payment sums.
	 */
	public void onPayment(Payments payments);

	/**
	 * lastPaymentCode is a boxed Integer, so callers can pass null.
	 */
	public void onFinish(boolean collectorFullYet, Integer lastPaymentCode);

	/**
	 * A nonzero result makes the session timer in ConnectorStateController repeat the call with
	 * reason 1.
	 */
	public int onCancel(int reason);

	public void onCbcActivate(String pincode);
	
	public void onState();

	public void onUnknownMethod();

	public void onOnline(int idService, Map<String, String> params);

	public void onServiceMenu(String macros, String command, String subcommand, Map<String, String> params);

	public void onCommission(int idService, int sum, List<InputElement> elements);

	public void onTextInfo(String MessageSerial);

	public void onCheckCopy(long idOperation, String pin);

	public void onSendEvent(String id, String param);

	public void onStackOut(int password, int cash, int coin, int report, int menu);

	public void onCollectorPassword(String pass);

	public void onStackOutCompletion(int status);

	public void onSetModule(int module);

	public void onPrintCustom(String name, Map<String, Object> params);

	public void onOnlineRequest(RequestData requestData);

	public void onDemandRequest(Payments payments);

	public void onReinit(int idService);

	public void onCanDistribute(int sum);

	public void getMobileProvider(String msisdn);

	public void onCommissionCalc(int id, int sum, List<InputElement> elements, boolean inverse,
			boolean fromIn);

	public void onSmsNotificationInfo();

	public void onSmsNotificationSwitch(boolean selected);

	public void onSetSumPurchase(Sum inputSum);

	public void onContinuePayment();

	public void onCardPayment(Sum sum);

	public void onCheckDispenser();

}

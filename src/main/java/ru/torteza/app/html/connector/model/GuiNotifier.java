/*
 * Callbacks through which the connector reports to the GUI: session results, errors, commission
 * text, online check and request responses, dispenser and payment progress, and card and barcode
 * events. BeginResult brings session start and reinit outcomes to onBegin and onReinit.
 * ConnectorStateController calls onError when a session runs past its lifetime.
 */
package ru.torteza.app.html.connector.model;

import org.json.JSONObject;

import ru.torteza.cash.Sum;
import ru.torteza.input.model.Data;
import ru.torteza.input.model.advanced.actions.request.Response;
import ru.torteza.service.comission.SumResult;
import ru.torteza.srv.api.verify.VerifyResult;

/**
 * Инструмент уведомления GUI о работе коннектора
 * 
 */
public interface GuiNotifier {

	public void onState(int errorCode, int warningMask, String connectorState);

	public void onChangeSum(boolean is_request, String info1, String info2, String info3, String questFooter,
			int sum_min, int sum_max, int sum_next, int precision, int auth_type, boolean key);

	public void onlyResultCode(int code, String error);

	public void onBegin(BeginResult bres);

	public void onReinit(BeginResult result);

	public void onCancel(int code, int reason);

	/**
	 * code is one of the ConnectorErrors values; for example, the session timer sends
	 * SessionTimeIsUp (0x3333) with an English message.
	 */
	public void onError(int code, String message);

	public void onOnline(int idService, VerifyResult result);

	public void onServiceMenu(String macroses, JSONObject jMenu);

	public void onCommission(String SumString);

	public void onCommissionCalc(SumResult result);

	public void onTextInfo(String message);

	public void onStackOut(int password, int cash, int coin, int report, int menu);

	public void onUpdate(String partialID, JSONObject data);

	public void onOnlineRequest(Response<Data> response);

	public void onSumRequired(String data);

	public void onProcess(int resultCode, Sum change);

	/**
	 * The four sums are plain ints, unlike the Sum objects that onProcess and
	 * onSmsNotificationInfo take.
	 */
	public void onCanDistribute(boolean payEnabled, int bsumIncome, int bsumOutcome, int bsumComm, int bsumChange);

	public void onBarcodeScanner(String barcode);

	public void onMobileService(Integer idService);

	public void onSmsNotificationInfo(boolean enabled, boolean selected, Sum smsCost, short type);

	public void onPayment(boolean start, boolean finish);

	public void onDispenserAvailable(boolean available);

	public void onCMEvent(int eventCode, String data);

	public void onPinEdit(String message);

	public void onCheckNumber(int number);

}

/*
 * Turns events from the payment logic into JSON text messages for a GUI reached through a
 * WebSocketServer. Each GuiNotifier callback builds a fresh JSONObject whose "what" key names the
 * event. It copies the arguments into further keys, writes the object to the "gui" logger at debug
 * level and passes its string form to the one server given to the constructor. No state besides
 * that server is shared, so the callbacks need no particular call order and each message stands
 * alone. A Throwable raised while building or sending is logged at error level and not rethrown.
 */
package ru.torteza.app.html.connector;

import org.apache.log4j.Logger;
import org.json.JSONObject;

import ru.torteza.app.DaemonVersion;
import ru.torteza.app.html.connector.model.BeginResult;
import ru.torteza.app.html.connector.model.GuiNotifier;
import ru.torteza.app.html.connector.websocket.WebSocketServer;
import ru.torteza.cash.Sum;
import ru.torteza.input.model.Data;
import ru.torteza.input.model.advanced.actions.request.Response;
import ru.torteza.service.comission.SumResult;
import ru.torteza.srv.api.verify.VerifyDataItem;
import ru.torteza.srv.api.verify.VerifyResult;

public class InterfaceNotifier implements GuiNotifier {
	/**
	 * A logger named "gui" rather than one keyed to this class, so all GUI traffic falls under a
	 * single category in the log4j configuration.
	 */
	private final Logger log = Logger.getLogger("gui");
	
	/**
	 * The only outlet for every message. It is set once in the constructor and used by every
	 * callback, so a null server makes each send throw into that callback's catch block.
	 */
	private WebSocketServer server;
	
	public InterfaceNotifier(WebSocketServer server){
		this.server = server;
	}
	
	
	@Override
	public void onState(int errorCode, int warningMask, String connectorState) {
		// The pattern every callback follows is build, log, send, all inside one try. A failure at
		// any step skips the send and ends as an error log entry instead of an exception for the
		// caller.
		try {
			JSONObject res = new JSONObject();
			res.put("what", "state");
			res.put("error\u0441ode", errorCode);
			res.put("warningmask", warningMask);
			res.put("connectorstate", connectorState);
			// Every state message also carries DaemonVersion.version, read at the moment of
			// sending.
			res.put("version", DaemonVersion.version);

			log.debug("Ответ от метода <state>:" + res);
			server.sendMessage(res.toString());
		} catch (Throwable e) {
			log.error("Ошибка формирования ответа от метода <state>: ", e);
		}
	}

	@Override
	public void onChangeSum(boolean payEnabled, String sumIncome,
			String sumOutcome, String sumComm, String sumChange,
			int bsumIncome, int bsumOutcome, int bsumComm, int bsumChange,
			int commService, boolean payPartEnabled) {
		try {
			JSONObject res = new JSONObject();
			res.put("what", "cash");
			// Amounts arrive twice, as ready-made strings (income, outcome, comm, change) and as
			// the b-prefixed ints, and both sets are forwarded unchanged with no check that they
			// agree.
			res.put("enabled", payEnabled);
			res.put("income", sumIncome);
			res.put("outcome", sumOutcome);
			res.put("comm", sumComm);
			res.put("change", sumChange);
			res.put("bincome", bsumIncome);
			res.put("boutcome", bsumOutcome);
			res.put("bcomm", bsumComm);
			res.put("bchange", bsumChange);
			res.put("commservice", commService);
			res.put("partEnabled", payPartEnabled);

			log.debug("Ответ от метода <change sum>: " + res);
			server.sendMessage(res.toString());
		} catch (Throwable e) {
			log.error("Ошибка формирования ответа от метода <change sum>: ", e);
		}
	}

	@Override
	public void onlyResultCode(int ResultCode, String method) {
		try {
			JSONObject res = new JSONObject();
			res.put("what", "onlyresultcode");
			// The caller's method name goes out as "from", so one message type can report a bare
			// result code for any request.
			res.put("from", method);
			res.put("result", ResultCode);
			
			log.debug("Ответ от метода <onlyResultCode>: " + res);
			server.sendMessage(res.toString());
		} catch (Throwable e) {
			log.error("Ошибка формирования ответа от метода <onlyResultCode>: ", e);
		}
	}

	@Override
	public void onBegin(BeginResult br) {
		try {
			JSONObject res = new JSONObject();
			res.put("what", "begin");
			// The begin and reinit messages carry the same two BeginResult fields and differ only
			// in their "what" value.
			res.put("errorCode", br.getErrorCode());
			res.put("idService", br.getIdService());
			
			log.debug("Ответ от метода <begin>: " + res);
			server.sendMessage(res.toString());
		} catch (Throwable e) {
			log.error("Ошибка формирования ответа от метода <begin>: ", e);
		}
	}

	@Override
	public void onReinit(BeginResult br) {
		try {
			JSONObject res = new JSONObject();
			res.put("what", "reinit");
			res.put("errorCode", br.getErrorCode());
			res.put("idService", br.getIdService());
			
			log.debug("Ответ от метода <reinit>: " + res);
			server.sendMessage(res.toString());
		} catch (Throwable e) {
			log.error("Ошибка формирования ответа от метода <reinit>: ", e);
		}
	}

	@Override
	public void onCancel(int code, int result) {
		try {
			JSONObject res = new JSONObject();
			res.put("what", "cancel");
			res.put("code", code);
			res.put("result", result);
			
			log.debug("Ответ от метода <cancel>: " + res);
			server.sendMessage(res.toString());
		} catch (Throwable e) {
			log.error("Ошибка формирования ответа от метода <cancel>: ", e);
		}
	}

	@Override
	public void onError(int code, String message) {
		try {
			JSONObject res = new JSONObject();
			res.put("what", "error");
			res.put("code", code);
			// In org.json, putting a null value removes the key, so a null message yields an error
			// object that has no "message" key at all.
			res.put("message", message);
			
			log.debug("сообщение об ошибке: " + res);
			server.sendMessage(res.toString());
		} catch (Throwable e) {
			log.error("Ошибка формирования ответа об ошибке: ", e);
		}
	}

	@Override
	public void onOnline(int idService, VerifyResult vresult) {
		try {
			JSONObject res = new JSONObject();
			res.put("what", "online");
			res.put("idService", idService);
			// The result type sits beside "output", which is filled from the data items below.
			res.put("result", vresult.getResultType());
			JSONObject output = new JSONObject();
			// A null item list still leaves an empty "output" object, so that key is present in
			// every online message.
			if (vresult.getDataItems()!=null){
			  for (VerifyDataItem di : vresult.getDataItems()){
				  // Null entries in the list are skipped one by one rather than ending the loop.
				  if (di!=null){
					 JSONObject o = new JSONObject();
					 o.put("KeyTitle", di.getKeyTitle());
					 o.put("Value", di.getValue());
					 o.put("ValueTitle", di.getValueTitle());
					 // Flags is added only when non-null; the other three fields rely on org.json
					 // dropping null values.
					 if (di.getFlags()!=null) o.put("Flags", di.getFlags());
					 // Items are indexed by their own key, so a later item with the same key
					 // replaces an earlier one. A null key makes put throw, which drops the whole
					 // message through the catch below.
					 output.put(di.getKey(), o);
				  }
			  }
			}
			res.put("output", output);
			
			log.debug("Ответ от метода <online>: " + res);
			server.sendMessage(res.toString());
		} catch (Throwable e) {
			log.error("Ошибка формирования ответа от метода <online>: ", e);
		}

	}

	@Override
	public void onServiceMenu(String button, JSONObject ob) {
		try {
			JSONObject res = new JSONObject();
			res.put("what", "ServiceMenu");
			res.put("button", button);
			// The caller's JSONObject is nested as is under "result", so its layout is whatever
			// the service menu code produced.
			res.put("result", ob);
			
			log.debug("Ответ от метода <ServiceMenu>: " + res);
			server.sendMessage(res.toString());
		} catch (Throwable e) {
			log.error("Ошибка формирования ответа от метода <ServiceMenu>: ", e);
		}

	}

	@Override
	public void onCommission(String com) {
		try {
			JSONObject res = new JSONObject();
			res.put("what", "commission");
			res.put("text", com);
			
			log.debug("Ответ от метода <commission>: " + res);
			server.sendMessage(res.toString());
		} catch (Throwable e) {
			log.error("Ошибка формирования ответа от метода <commission>: ", e);
		}
	}

	@Override
	public void onCommissionCalc(SumResult result) {
		try {
			JSONObject res = new JSONObject();
			res.put("what", "commissionCalc");
			JSONObject o = new JSONObject();
			// Each of the six Sum values is null-checked before getBasicSum. A null Sum puts null,
			// which org.json treats as removing the key. For example, if only out and comm are
			// set, "result" holds just those two keys.
			o.put("out", result.getOut() == null ? null: result.getOut().getBasicSum());
			o.put("outProv", result.getOutProv() == null ? null:result.getOutProv().getBasicSum());
			o.put("comm", result.getCommission() == null ? null: result.getCommission().getBasicSum());
			o.put("change", result.getChange() == null ? null:result.getChange().getBasicSum());
			o.put("cash", result.getCash() == null ? null:result.getCash().getBasicSum());
			o.put("cashLess", result.getCashLess() == null ? null:result.getCashLess().getBasicSum());
			
			res.put("result", o);
			
			log.debug("Ответ от метода <commissionCalc>: " + res);
			server.sendMessage(res.toString());
		} catch (Throwable e) {
			log.error("Ошибка формирования ответа от метода <commission>: ", e);
		}
		
	}

	@Override
	public void onTextInfo(String text) {
		try {
			JSONObject res = new JSONObject();
			res.put("what", "textinfo");
			// Unlike the other text fields, a null text is replaced by an empty string, so "text"
			// is always present.
			res.put("text", text == null ? "" : text);
			
			log.debug("Ответ от метода <textinfo>: " + res);
			server.sendMessage(res.toString());
		} catch (Throwable e) {
			log.error("Ошибка формирования ответа от метода <textinfo>: ", e);
		}
	}

	@Override
	public void onUpdate(String action, JSONObject o) {
		try {
			JSONObject res = new JSONObject();
			res.put("what", "update");
			res.put("action",action);
			// Both the action and its parameter object are passed through untouched; a null object
			// leaves "params" out.
			res.put("params", o);
			
			log.debug("Ответ от метода <update>: " + res);
			server.sendMessage(res.toString());
		} catch (Throwable e) {
			log.error("Ошибка формирования ответа от метода <update>: ", e);
		}
	}

	@Override
	public void onStackOut(int Password, int Cash, int Coin, int Report, int Menu) {
		try {
			JSONObject res = new JSONObject();
			res.put("what", "stackout");
			// The five int arguments are copied one-to-one under lower-case keys, with no checks
			// on their values.
			res.put("password", Password);
			res.put("cash", Cash);
			res.put("coin", Coin);
			res.put("report", Report);
			res.put("menu", Menu);
			
			log.debug("Ответ от метода <stackout>: " + res);
			server.sendMessage(res.toString());
		} catch (Throwable e) {
			log.error("Ошибка формирования ответа от метода <stackout>: ", e);
		}
	}

	@Override
	public void onOnlineRequest(Response<Data> response) {
		try {
			JSONObject res = new JSONObject();
			JSONObject responseobj = new JSONObject();
			res.put("what", "onlinerequest");
			// A non-null Response is converted by org.json's bean constructor, which reads its
			// public getters. A null response keeps the empty object, so "response" is at least
			// {}.
			if (response != null) responseobj = new JSONObject(response);
			res.put("response", responseobj);
			
			log.debug("Ответ от метода <onlinerequest>: " + res);
			server.sendMessage(res.toString());
		} catch (Throwable e) {
			log.error("Ошибка формирования ответа от метода <request>: ", e);
		}
	}

	@Override
	public void onSumRequired(String text) {
		try {
			JSONObject res = new JSONObject();
			res.put("what", "sumrequired");
			res.put("sum", text);
			
			log.debug("Ответ от метода <sumrequired>: " + res);
			server.sendMessage(res.toString());
		} catch (Throwable e) {
			log.error("Ошибка формирования ответа от метода <commission>: ", e);
		}
	}

	@Override
	public void onProcess(int ResultCode, Sum change) {
		try {
			JSONObject res = new JSONObject();
			res.put("what", "process");
			// The result code goes out under the key "response", not "result" as in the other
			// code-carrying messages.
			res.put("response", ResultCode);
			// A null Sum, or one whose isEmpty() returns true, leaves "change" out, so the message
			// then carries only "what" and "response".
			if (change!=null && !change.isEmpty()){
				res.put("change", change.getBasicSum());
			}
			
			log.debug("Ответ от метода <process>: " + res);
			server.sendMessage(res.toString());
		} catch (Throwable e) {
			log.error("Ошибка формирования ответа от метода <process>: ", e);
		}
	}

	@Override
	public void onCanDistribute(boolean payEnabled, int bsumIncome,
			int bsumOutcome, int bsumComm, int bsumChange) {
		try {
			JSONObject res = new JSONObject();
			// Carries the same enabled flag and b-prefixed ints as the cash message, without the
			// string amounts, commservice or partEnabled.
			res.put("what", "candistribute");
			res.put("enabled", payEnabled);
			res.put("bincome", bsumIncome);
			res.put("boutcome", bsumOutcome);
			res.put("bcomm", bsumComm);
			res.put("bchange", bsumChange);

			log.debug("Ответ от метода <candistribute>: " + res);
			server.sendMessage(res.toString());
		} catch (Throwable e) {
			log.error("Ошибка формирования ответа от метода <change sum>: ", e);
		}
	}

	@Override
	public void onBarcodeScanner(String data) {
		try {
			JSONObject res = new JSONObject();
			res.put("what", "barcodescanner");
			// The scanned data string is sent as received; a null value drops the "data" key.
			res.put("data", data);

			log.debug("Ответ от метода <barcodescanner>: " + res);
			server.sendMessage(res.toString());
		} catch (Throwable e) {
			log.error("Ошибка формирования ответа от метода <barcodescanner>: ", e);
		}
	}

	@Override
	public void onMobileService(Integer serviceId) {
		try {
			JSONObject res = new JSONObject();
			res.put("what", "mobileservice");
			JSONObject responseobj = new JSONObject();
			// A null serviceId removes "service", so the GUI then receives an empty response
			// object.
			responseobj.put("service", serviceId);
			res.put("response", responseobj);

			log.debug("Ответ от метода <mobileservice>: " + res);
			server.sendMessage(res.toString());
		} catch (Throwable e) {
			log.error("Ошибка формирования ответа от метода <request>: ", e);
		}
	}

	@Override
	public void onSmsNotificationInfo(boolean enabled, boolean selected, Sum smsCost, short type) {
		try {
			JSONObject res = new JSONObject();
			res.put("what", "smsnotificationinfo");
			res.put("enabled", enabled);
			res.put("selected", selected);
			// The short type is sent as a JSON number; the cost is added only when a Sum is
			// supplied.
			res.put("type", type);
			if (smsCost != null) {
				res.put("smscost", smsCost.getBasicSum());
			}

			log.debug("Ответ от метода <smsnotificationinfo>: " + res);
			server.sendMessage(res.toString());
		} catch (Throwable e) {
			log.error("Ошибка формирования ответа от метода <smsnotificationinfo>: ", e);
		}
	}

	@Override
	public void onPayment(boolean askQuestion, boolean needSumPurchase) {
		try {
			JSONObject res = new JSONObject();
			res.put("what", "payment");
			res.put("askquestion", askQuestion);
			res.put("needsumpurchase", needSumPurchase);

			log.debug("Ответ от метода <payment>: " + res);
			server.sendMessage(res.toString());
		} catch (Throwable e) {
			log.error("Ошибка формирования ответа от метода <payment>: ", e);
		}
	}

	@Override
	public void onDispenserAvailable(boolean available) {
		try {
			JSONObject res = new JSONObject();
			res.put("what", "dispavailable");
			// A single boolean, sent on every call, including when the value has not changed.
			res.put("available", available);

			log.debug("Ответ от метода <dispavailable>: " + res);
			server.sendMessage(res.toString());
		} catch (Throwable e) {
			log.error("Ошибка формирования ответа от метода <dispavailable>: ", e);
		}
	}

	@Override
	public void onCMEvent(int eventCode, String message) {
		try {
			JSONObject res = new JSONObject();
			res.put("what", "cmevent");
			// The event code and message are passed through unchanged; a null message is left out
			// of the object.
			res.put("eventCode", eventCode);
			res.put("message", message);

			log.debug("Ответ от метода <cmevent>: " + res);
			server.sendMessage(res.toString());
		} catch (Throwable e) {
			log.error("Ошибка формирования ответа от метода <cmevent>: ", e);
		}
	}

	@Override
	public void onPinEdit(String pin) {
		try {
			JSONObject res = new JSONObject();
			res.put("what", "pinedit");
			res.put("pin", pin);

			// the PIN itself is kept out of the log
			log.debug("Ответ от метода <pinedit>");
			// Only the log line leaves the PIN out; the message sent to the GUI still carries it
			// in the "pin" field.
			server.sendMessage(res.toString());
		} catch (Throwable e) {
			log.error("Ошибка формирования ответа от метода <pinedit>: ", e);
		}
	}

	@Override
	public void onCheckNumber(int checkNumber) {
		try {
			JSONObject res = new JSONObject();
			res.put("what", "checknumber");
			// The number is sent under a key with the same name as the event.
			res.put("checknumber", checkNumber);

			log.debug("Ответ от метода <checknumber>: " + res);
			server.sendMessage(res.toString());
		} catch (Throwable e) {
			log.error("Ошибка формирования ответа от метода <checknumber>: ", e);
		}
	}

}

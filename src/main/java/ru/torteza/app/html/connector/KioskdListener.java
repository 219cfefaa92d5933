/*
 * Receives text messages from a WebSocket, parses each one as a JSON object, and uses its "what"
 * field to choose one Connector callback. Each branch reads the fields that command needs and
 * builds model objects from them, such as Payments, PaymentData, InputElement lists, BrowserInfo
 * or RequestData. It then hands the result to the matching connector method. An empty message is
 * dropped without any call. An unrecognised command, and any exception thrown while parsing or
 * inside the callback, ends in onUnknownMethod. The only state is the connector, so each message
 * is handled on its own.
 */
package ru.torteza.app.html.connector;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

import ru.torteza.app.html.connector.model.BrowserInfo;
import ru.torteza.app.html.connector.model.Connector;
import ru.torteza.app.html.connector.model.PaymentData;
import ru.torteza.app.html.connector.model.Payments;
import ru.torteza.app.html.connector.websocket.WebSocketMessageListener;
import ru.torteza.cash.Sum;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.advanced.actions.request.RequestData;

/**
 * Turns incoming JSON commands into calls on the connector it wraps.
 */
public class KioskdListener implements WebSocketMessageListener {
    private final Logger log = Logger.getLogger("gui");
    /**
     * Receives every dispatched call and is fixed at construction, so one listener always forwards
     * to the same connector.
     */
    private final Connector connector;

    public KioskdListener(Connector connector) {
        this.connector = connector;
    }

    /**
     * Makes at most one regular connector call per message, then onUnknownMethod if that call
     * throws. Every required field is read with a get method, so a missing or wrongly typed field
     * throws and ends in the catch at the bottom.
     */
    @Override
    public void onMessage(String message) {

        // An empty string is treated as a cancelled request and returns before parsing, because
        // parsing "" would throw and be reported as an unknown method.
        if ("".equals(message)) {
            log.debug("Запрос отменен, получено пустое сообщение");
            return;
        }

        try {

            // The message is parsed twice so that masking the copy for the log leaves the real
            // password and pin values in req for the handlers.
            JSONObject req = new JSONObject(message);
            // passwords and pin codes are masked before the request is logged
            JSONObject logged = new JSONObject(message);
            // Only top-level keys are checked, so values with these names inside nested objects
            // are logged as they are.
            for (String key : new String[] {"password", "pincode", "pin"}) {
                if (logged.has(key)) {
                    logged.put(key, "***");
                }
            }
            log.debug("Получен запрос: " + logged);
            // A message without a string "what" throws here and goes to the outer catch, so
            // onUnknownMethod is called instead of any command handler.
            String what = req.getString("what");
            if ("begin".equals(what)) {
                log.debug("Запрошен <begin> метод");
                String language = req.getString("language");
                int idService = req.getInt("idservice");
                connector.onBegin(language, idService);
            } else if ("reinit".equals(what)) {
                log.debug("Запрошен <reinit> метод");
                int idS = req.getInt("idservice");
                connector.onReinit(idS);
            } else if ("payment".equals(what)) {
                log.debug("Запрошен <payment> метод");
                Payments pack = new Payments();

                // Both idservice and distributiontype are required; either one missing aborts the
                // whole payment before onPayment is reached.
                pack.setIdService(req.getInt("idservice"));
                pack.setDistributionType(req.getString("distributiontype"));

                List<PaymentData> payments = new LinkedList<>();

                // Each array element becomes one PaymentData, added in array order, so the
                // connector sees payments in the order the client sent them.
                JSONArray pamentsarray = req.getJSONArray("payments");
                for (int i = 0; i < pamentsarray.length(); i++) {
                    JSONObject p = pamentsarray.getJSONObject(i);

                    PaymentData pd = new PaymentData();
                    // A sum that is absent or JSON null gives a Sum built with no argument, while
                    // a number such as 150.5 gives new Sum(150.5).
                    pd.setSum(p.isNull("sum") ? new Sum() : new Sum(p.getDouble("sum")));

                    List<InputElement> list = new LinkedList<>();
                    JSONObject input = p.getJSONObject("input");
                    // Each key of the input object becomes one InputElement whose value, value
                    // title and key title come from its "data", "view" and "title" strings; all
                    // three are required.
                    for (String name : JSONObject.getNames(input)) {
                        JSONObject o = input.getJSONObject(name);
                        InputElement inputData = new InputElement();
                        inputData.setKey(name);
                        inputData.setValue(o.getString("data"));
                        inputData.setValueTitle(o.getString("view"));
                        inputData.setKeyTitle(o.getString("title"));
                        list.add(inputData);
                    }
                    pd.setData(list);

                    payments.add(pd);

                }

                pack.setPayments(payments);

                connector.onPayment(pack);

            } else if ("demandrequest".equals(what)) {
                log.debug("Запрошен <demandrequest> метод");
                // Builds the same Payments structure as the payment branch, field for field, but
                // hands it to onDemandRequest instead of onPayment.
                Payments pack = new Payments();

                pack.setIdService(req.getInt("idservice"));
                pack.setDistributionType(req.getString("distributiontype"));

                List<PaymentData> payments = new LinkedList<>();

                JSONArray pamentsarray = req.getJSONArray("payments");
                for (int i = 0; i < pamentsarray.length(); i++) {
                    JSONObject p = pamentsarray.getJSONObject(i);

                    PaymentData pd = new PaymentData();
                    pd.setSum(p.isNull("sum") ? new Sum() : new Sum(p.getDouble("sum")));

                    List<InputElement> list = new LinkedList<>();
                    JSONObject input = p.getJSONObject("input");
                    for (String name : JSONObject.getNames(input)) {
                        JSONObject o = input.getJSONObject(name);
                        InputElement inputData = new InputElement();
                        inputData.setKey(name);
                        inputData.setValue(o.getString("data"));
                        inputData.setValueTitle(o.getString("view"));
                        inputData.setKeyTitle(o.getString("title"));
                        list.add(inputData);
                    }
                    pd.setData(list);

                    payments.add(pd);

                }

                pack.setPayments(payments);

                connector.onDemandRequest(pack);

            } else if ("finish".equals(what)) {
                log.debug("Запрошен <finish> метод");
                // savechange is required. distribute is optional: absent or null gives a null
                // Integer, while "distribute": 2 gives 2.
                boolean saveChange = req.getBoolean("savechange");
                Integer distribute = !req.isNull("distribute") ? req.getInt("distribute") : null;
                connector.onFinish(saveChange, distribute);
            } else if ("cancel".equals(what)) {
                log.debug("Запрошен <cancel> метод");
                // The numeric cancel code is passed through unchanged.
                int code = req.getInt("code");
                connector.onCancel(code);
            } else if ("cbcactivate".equals(what)) {
                log.debug("Запрошен <cbcActivate> метод");
                String pincode = req.getString("pincode");
                // Dashes are removed before activation, so "1234-5678" reaches the connector as
                // "12345678"; a missing pincode throws before the call.
                connector.onCbcActivate(pincode.replace("-", ""));
            } else if ("log".equals(what)) {
                log.debug("Запрошен <log> метод");
                // Both level and message are required, and the pair is forwarded to the connector
                // without any check on the level's range.
                int level = req.getInt("level");
                String msg = req.getString("message");
                connector.onLog(level, msg);
            } else if ("ping".equals(what)) {
                log.debug("Запрошен <ping> метод");
                connector.onPing();
            } else if ("refs".equals(what)) {
                log.debug("Запрошен <refs> метод");
                // The version number from the client is passed through unchanged.
                int version = req.getInt("version");
                connector.onReferences(version);
            } else if ("load".equals(what)) {
                log.debug("Запрошен <load> метод");
                BrowserInfo browserInfo = new BrowserInfo();
                // All five browser properties are required; if any one is missing, onLoad is not
                // called.
                browserInfo.setUiVersion(req.getInt("uiversion"));
                browserInfo.setUserAgent(req.getString("useragent"));

                browserInfo.setWidth(req.getInt("width"));
                browserInfo.setHeight(req.getInt("height"));
                browserInfo.setColorDepth(req.getInt("colordepth"));
                connector.onLoad(browserInfo);

            } else if ("state".equals(what)) {
                log.debug("Запрошен <state> метод");
                connector.onState();
            } else if ("online".equals(what)) {
                log.debug("Запрошен <online> метод");
                int idService = req.getInt("idservice");
                // Keeps only the "data" string of each input entry, not view or title. The map
                // keeps entries in the order getNames returned them.
                Map<String, String> data = new LinkedHashMap<>();
                JSONObject input = req.getJSONObject("input");
                for (String name : JSONObject.getNames(input)) {
                    JSONObject o = input.getJSONObject(name);
                    data.put(name, o.getString("data"));
                }
                connector.onOnline(idService, data);
            } else if ("servicemenu".equals(what)) {
                log.debug("Запрошен <ServiceMenu> метод");
                String login = req.getString("login");
                String password = req.getString("password");
                String button = req.getString("button");
                Map<String, String> params = new HashMap<>();
                // All four params are required, so a message without param3 fails even if the
                // button would not use it.
                params.put("param1", req.getString("param1"));
                params.put("param2", req.getString("param2"));
                params.put("param3", req.getString("param3"));
                params.put("param4", req.getString("param4"));
                // The button name is lowercased first, so "OK" and "ok" reach the connector as the
                // same value.
                connector.onServiceMenu(login, password, button.toLowerCase(), params);
            } else if ("commission".equals(what)) {
                log.debug("Запрошен <commission> метод");
                int simple = req.getInt("simple");
                int idService = req.getInt("idservice");
                // list stays null when the "data" object is missing, because getJSONObject then
                // throws and the empty catch drops the exception. onCommission is still called,
                // with a null list.
                List<InputElement> list = null;
                try {
                    JSONObject obj = req.getJSONObject("data");
                    if (obj != null) {
                        list = new LinkedList<>();
                        for (String name : JSONObject.getNames(obj)) {
                            JSONObject o = obj.getJSONObject(name);
                            InputElement inputData = new InputElement();
                            inputData.setKey(name);
                            inputData.setValue(o.getString("data"));
                            inputData.setValueTitle(o.getString("view"));
                            inputData.setKeyTitle(o.getString("title"));
                            list.add(inputData);
                        }
                    }
                } catch (Exception e) {
                }
                connector.onCommission(idService, simple, list);
            } else if ("commissionCalc".equals(what)) {
                log.debug("Запрошен <commissionCalc> метод");
                int idService = req.getInt("idservice");
                // Unlike idservice and sum, the two flags use optBoolean, so a missing inverse or
                // fromin is read as false.
                int sum = req.getInt("sum");
                boolean inverse = req.optBoolean("inverse");
                boolean fromIn = req.optBoolean("fromin");

                List<InputElement> list = null;
                try {
                    // As in the commission branch, a missing "data" object leaves list null, and
                    // onCommissionCalc still runs.
                    JSONObject obj = req.getJSONObject("data");
                    if (obj != null) {
                        list = new LinkedList<>();
                        for (String name : JSONObject.getNames(obj)) {
                            JSONObject o = obj.getJSONObject(name);
                            InputElement inputData = new InputElement();
                            inputData.setKey(name);
                            inputData.setValue(o.getString("data"));
                            inputData.setValueTitle(o.getString("view"));
                            inputData.setKeyTitle(o.getString("title"));
                            list.add(inputData);
                        }
                    }
                } catch (Exception e) {
                }
                connector.onCommissionCalc(idService, sum, list, inverse, fromIn);
            } else if ("textinfo".equals(what)) {
                log.debug("Запрошен <textinfo> метод");
                String fname = req.getString("fname");
                connector.onTextInfo(fname);
            } else if ("checkcopy".equals(what)) {
                log.debug("Запрошен <checkcopy> метод");
                // The operation id is read as a long, and the pin is passed through without the
                // dash stripping used for cbcactivate.
                long idOperation = req.getLong("idoperation");
                String pin = req.getString("pin");
                connector.onCheckCopy(idOperation, pin);
            } else if ("sendevent".equals(what)) {
                log.debug("Запрошен <sendevent> метод");
                // Both event and message strings are required, and they are passed to the
                // connector unchanged.
                String event = req.getString("event");
                String mes = req.getString("message");
                connector.onSendEvent(event, mes);
            } else if ("setmodule".equals(what)) {
                log.debug("Запрошен <allowupdating> метод");
                // The module number is passed through unchanged, with no range check.
                int module = req.getInt("module");
                connector.onSetModule(module);
            } else if ("collectorpassword".equals(what)) {
                log.debug("Запрошен <collectorpassword> метод");
                String password = req.getString("password");
                connector.onCollectorPassword(password);
            } else if ("stackoutcompletion".equals(what)) {
                log.debug("Запрошен <stackoutcompletion> метод");
                // The step number from the client is forwarded as it is.
                int step = req.getInt("step");
                connector.onStackOutCompletion(step);
            } else if ("printcustom".equals(what)) {
                log.debug("Запрошен <printcustom> метод");
                String templateName = req.getString("name");
                // Values are whole InputElement objects keyed by field name, so the map is typed
                // Object for the print call.
                Map<String, Object> data = new HashMap<>();
                JSONObject input = req.getJSONObject("data");
                // getNames returns null for an empty JSON object, so this guard turns "data": {}
                // into an empty map instead of failing in the loop.
                if (input != null && JSONObject.getNames(input) != null) {
                    for (String name : JSONObject.getNames(input)) {
                        JSONObject o = input.getJSONObject(name);
                        InputElement inputData = new InputElement();
                        inputData.setKey(name);
                        inputData.setValue(o.getString("data"));
                        inputData.setValueTitle(o.getString("view"));
                        inputData.setKeyTitle(o.getString("title"));
                        data.put(name, inputData);
                    }
                }
                connector.onPrintCustom(templateName, data);
            } else if ("onlinerequest".equals(what)) {
                log.debug("Запрошен <onlinerequest> метод");
                RequestData rd = new RequestData();
                // The int is narrowed to short, so any value above 32767 wraps, for example 70000
                // becomes 4464, and is then boxed to Short.
                Short idService = (short)req.getInt("idservice");
                Short idProvider = (short)req.getInt("idprovider");
                String function = req.getString("function");
                Map<String, InputElement> params = new HashMap<>();
                JSONObject input = req.getJSONObject("params");
                if (input != null && JSONObject.getNames(input) != null) {
                    for (String name : JSONObject.getNames(input)) {
                        // Each param is a plain string here, not an object with data, view and
                        // title. The param name is passed as both of the first two constructor
                        // arguments.
                        String v = input.getString(name);
                        params.put(name, new InputElement(name, name, v));
                    }
                }
                rd.setIdService(idService);
                rd.setFunction(function);
                rd.setIdProvider(idProvider);
                rd.setParamsIe(params);
                connector.onOnlineRequest(rd);
            } else if ("candistribute".equals(what)) {
                log.debug("Запрошен <commissioncalc> метод");
                // Unlike finish, distribute is required here, and a missing value throws instead
                // of giving null.
                Integer distribute = req.getInt("distribute");
                connector.onCanDistribute(distribute);
            } else if ("mobileservice".equals(what)) {
                log.debug("Запрошен <mobileservice> метод");
                String number = req.getString("number");
                // The number string is passed unchanged to getMobileProvider.
                connector.getMobileProvider(number);
            } else if ("smsnotificationinfo".equals(what)) {
                log.debug("Запрошен <smsnotificationinfo> метод");
                connector.onSmsNotificationInfo();
            } else if ("smsnotificationswitch".equals(what)) {
                log.debug("Запрошен <smsnotificationswitch> метод");
                // selected is required and is passed to the connector as it is.
                boolean selected = req.getBoolean("selected");
                connector.onSmsNotificationSwitch(selected);
            } else if ("setsumpurchase".equals(what)) {
                log.debug("Запрошен <setsumpurchase> метод");
                double sum = req.getDouble("sum");
                // A negative sum is sent as null, and zero still becomes new Sum(0). For example,
                // -1 gives null and 0 gives a zero Sum.
                if (sum < 0) {
                    connector.onSetSumPurchase(null);
                } else {
                    connector.onSetSumPurchase(new Sum(sum));
                }
            } else if ("continuepayment".equals(what)) {
                log.debug("Запрошен <continuepayment> метод");
                connector.onContinuePayment();
            } else if ("cardpayment".equals(what)) {
                log.debug("Запрошен <cardpayment> метод");
                double sum = req.getDouble("sum");
                // Here zero is also sent as null, so only a sum above 0, such as 100.0, reaches
                // onCardPayment as a Sum.
                if (sum <= 0) {
                    connector.onCardPayment(null);
                } else {
                    connector.onCardPayment(new Sum(sum));
                }
            } else if ("checkdisp".equals(what)) {
                log.debug("Запрошен <checkdisp> метод");
                connector.onCheckDispenser();
            } else {
                // Covers every value of "what" not matched above, including differences in case:
                // "Ping" is not "ping".
                log.error("Запрошен неизвестный метод");
                connector.onUnknownMethod();
            }
        } catch (Throwable e) {
            // Catching Throwable also covers exceptions thrown by the connector's own handlers.
            // After being logged, they are reported through onUnknownMethod, the same way as a
            // malformed message.
            log.error("Сбой при работе с методом.", e);
            connector.onUnknownMethod();
        }
    }
}

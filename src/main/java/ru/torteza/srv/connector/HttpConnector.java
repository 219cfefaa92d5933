package ru.torteza.srv.connector;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import ru.torteza.cash.Sum;
import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.cashin.MoneyCollection;
import ru.torteza.hardware.device.cashin.validator.statistics.Statistics;
import ru.torteza.input.model.Data;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.advanced.actions.request.RequestData;
import ru.torteza.input.model.advanced.actions.request.Response;
import ru.torteza.operation.GroupOperation;
import ru.torteza.operation.Operation;
import ru.torteza.operation.OperationState;
import ru.torteza.reference.adv.AdvStatistic;
import ru.torteza.reference.pos.CloseDayReport;
import ru.torteza.service.comission.PaymentSource;
import ru.torteza.srv.api.adv.BannerObserver;
import ru.torteza.srv.api.card.SaleConfirm;
import ru.torteza.srv.api.cbc.ActivationResult;
import ru.torteza.srv.api.cbc.CbcStatus;
import ru.torteza.srv.api.command.CommandResult;
import ru.torteza.srv.api.event.Event;
import ru.torteza.srv.api.fcontroller.FiscalControllerState;
import ru.torteza.srv.api.fiscalinfo.FiscalInfo;
import ru.torteza.srv.api.iface.NetworkDevice;
import ru.torteza.srv.api.modem.ModemState;
import ru.torteza.srv.api.network.NetworkStatistics;
import ru.torteza.srv.api.oth.Demand;
import ru.torteza.srv.api.oth.FindOperationResult;
import ru.torteza.srv.api.oth.JammInfo;
import ru.torteza.srv.api.oth.SystemInfo;
import ru.torteza.srv.api.refs.References;
import ru.torteza.srv.api.request.RequestResult;
import ru.torteza.srv.api.security.EnvRiskFactors;
import ru.torteza.srv.api.status.DeviceStatus;
import ru.torteza.srv.api.status.UpdateState;
import ru.torteza.srv.api.verify.VerifyResult;
import ru.torteza.srv.connector.ws.stub.BonusResult;
import ru.torteza.srv.connector.ws.stub.BoxAmount;
import ru.torteza.srv.connector.ws.stub.BoxInfo;
import ru.torteza.srv.connector.ws.stub.BoxStatus;
import ru.torteza.srv.connector.ws.stub.EncashmentResult;
import ru.torteza.srv.connector.ws.stub.HoldResponse;
import ru.torteza.system.util.network.NetObserver;
import ru.torteza.system.util.network.RefVersionObserver;
import ru.torteza.system.util.network.RemoteStatusObserver;

/**
 * Коннектор к серверу процессинга: JSON поверх HTTP.
 * <p>
 * Каждый вызов - запрос POST на адрес http://&lt;server&gt;:&lt;http-port&gt;/&lt;метод&gt; с
 * телом - массивом JSON аргументов метода ({@link JsonCodec}). Сервер отвечает объектом JSON
 * {"result": ..., "status": удалённый статус, "refVersion": версия справочников} или при ошибке
 * {"error": текст} (код HTTP не 200). Параметры коннектора в configuration.xml: server - адрес
 * сервера, http-port - порт HTTP (по умолчанию 80), timeout - таймаут соединения и чтения в
 * секундах (по умолчанию 30), terminal - номер автомата, передаётся в заголовке X-Terminal.
 */
public class HttpConnector implements ServerInterface {

	private static final Logger log = Logger.getLogger("net");

	/**
	 * In seconds; applied when the timeout parameter is absent, not a number, or not positive.
	 */
	private static final int DEFAULT_TIMEOUT = 30;

	private final ConnectorConfiguration configuration;
	private final ProxyConfiguration proxy;
	private final AppStateWatcher stateWatcher;

	/**
	 * Copy-on-write lists let observers be added while a call is notifying them; each loop walks a
	 * snapshot without locking.
	 */
	private final List<RemoteStatusObserver> remoteStatusObservers = new CopyOnWriteArrayList<RemoteStatusObserver>();
	private final List<RefVersionObserver> refVersionObservers = new CopyOnWriteArrayList<RefVersionObserver>();
	private final List<NetObserver> netObservers = new CopyOnWriteArrayList<NetObserver>();
	private final List<BannerObserver> bannerObservers = new CopyOnWriteArrayList<BannerObserver>();

	/** Адрес, выбранный проверкой адресов; null - адрес из параметров коннектора */
	private volatile String address;
	/** Адреса сервера из справочников */
	private volatile String[] serverAddresses;

	/**
	 * Only the configuration is required; a null proxy means a direct connection, a null watcher
	 * means pings carry no state.
	 */
	public HttpConnector(ConnectorConfiguration configuration, ProxyConfiguration proxy, AppStateWatcher stateWatcher) {
		if (configuration == null) {
			throw new IllegalArgumentException("Нуждаюсь в ConnectorConfiguration");
		}
		this.configuration = configuration;
		this.proxy = proxy;
		this.stateWatcher = stateWatcher;
	}

	@Override
	public void addRemoteStatusObserver(RemoteStatusObserver observer) {
		// Null observers are dropped here, as in the other add methods, so the notification loops
		// need no null checks.
		if (observer != null) {
			remoteStatusObservers.add(observer);
		}
	}

	@Override
	public void addRefVersionObserver(RefVersionObserver observer) {
		if (observer != null) {
			refVersionObservers.add(observer);
		}
	}

	@Override
	public void addNetObserver(NetObserver observer) {
		if (observer != null) {
			netObservers.add(observer);
		}
	}

	@Override
	public void addBannerObserver(BannerObserver observer) {
		if (observer != null) {
			bannerObservers.add(observer);
		}
	}

	/**
	 * Адрес из параметров коннектора: server[:http-port].
	 */
	private String configuredAddress() {
		// Example: server=host, http-port=8080 gives host:8080; server=host:9000 keeps 9000 and
		// ignores http-port; a missing or blank server gives localhost.
		Map<String, String> params = configuration.getParams();
		String server = params.get("server");
		if (server == null || server.trim().isEmpty()) {
			server = "localhost";
		}
		String port = params.get("http-port");
		if (port != null && !port.trim().isEmpty() && !server.contains(":")) {
			server = server.trim() + ":" + port.trim();
		}
		return server.trim();
	}

	private String currentAddress() {
		// The volatile field is read once so the null check and the returned value agree even if
		// checkServerAddresses changes it meanwhile.
		String a = address;
		return a != null ? a : configuredAddress();
	}

	private int timeoutMillis() {
		// Example: "15" gives 15000 ms; a missing value, "abc", "0" or "-5" gives 30000 ms.
		String t = configuration.getParams().get("timeout");
		int sec = DEFAULT_TIMEOUT;
		if (t != null && !t.trim().isEmpty()) {
			try {
				sec = Integer.parseInt(t.trim());
			} catch (NumberFormatException ex) {
				log.warn("Неверный таймаут коннектора: " + t);
			}
		}
		return (sec > 0 ? sec : DEFAULT_TIMEOUT) * 1000;
	}

	@Override
	public void checkServerAddresses() {
		// The configured address is always tried first, then reference addresses in their order,
		// trimmed, with blanks and duplicates dropped.
		List<String> candidates = new ArrayList<String>();
		candidates.add(configuredAddress());
		String[] refs = serverAddresses;
		if (refs != null) {
			for (String a : refs) {
				if (a != null && !a.trim().isEmpty() && !candidates.contains(a.trim())) {
					candidates.add(a.trim());
				}
			}
		}
		for (String a : candidates) {
			try {
				// A bare exchange: unlike call, it notifies no observers and ignores status and
				// refVersion; success is just the absence of an exception.
				exchange(a, "ping", new JSONArray());
				if (!a.equals(currentAddress())) {
					log.info("Перехожу на адрес сервера " + a);
				}
				// Null is stored for the configured address so later edits to the connector
				// parameters take effect without another check.
				address = a.equals(configuredAddress()) ? null : a;
				return;
			} catch (ConnectorException ex) {
				log.info("Адрес сервера " + a + " недоступен: " + ex.getMessage());
			}
		}
		// When every candidate fails, the previously chosen address is kept.
		log.error("Ни один адрес сервера не доступен: " + candidates);
	}

	/**
	 * Вызывает метод сервера с аргументами args объявленных типов types и восстанавливает ответ
	 * как значение типа resultType.
	 */
	private Object call(String method, Type resultType, Type[] types, Object... args) throws ConnectorException {
		// types must be at least as long as args, one declared type per argument in the same
		// order.
		JSONArray body = new JSONArray();
		try {
			for (int i = 0; i < args.length; i++) {
				body.put(JsonCodec.encode(args[i], types[i]));
			}
		} catch (JSONException ex) {
			throw new ConnectorException("Ошибка кодирования запроса " + method + ": " + ex.getMessage(), ex);
		}
		JSONObject answer;
		try {
			answer = exchange(currentAddress(), method, body);
		} catch (ConnectorException ex) {
			// Net observers hear of the failure before it is rethrown; success is reported once
			// the exchange returns, even if decoding the result fails afterwards.
			notifyNet(true);
			throw ex;
		}
		notifyNet(false);
		// Status and refVersion are pushed only when present; a non-numeric value arrives as 0.
		if (answer.has("status")) {
			int status = answer.optInt("status");
			for (RemoteStatusObserver o : remoteStatusObservers) {
				o.update(status);
			}
		}
		if (answer.has("refVersion")) {
			long version = answer.optLong("refVersion");
			for (RefVersionObserver o : refVersionObservers) {
				o.update(version);
			}
		}
		try {
			// An absent "result" key passes null to the decoder.
			return JsonCodec.decode(answer.opt("result"), resultType);
		} catch (JSONException ex) {
			throw new ConnectorException("Неверный ответ сервера на " + method + ": " + ex.getMessage(), ex);
		}
	}

	private void notifyNet(boolean error) {
		for (NetObserver o : netObservers) {
			try {
				// An observer's RuntimeException is logged so it cannot stop the other observers
				// or the call itself.
				o.update(error);
			} catch (RuntimeException ex) {
				log.error("Сбой наблюдателя связи", ex);
			}
		}
	}

	private JSONObject exchange(String addr, String method, JSONArray body) throws ConnectorException {
		HttpURLConnection conn = null;
		try {
			// The method name is the URL path; an address without a port uses the HTTP default.
			URL url = new URL("http://" + addr + "/" + method);
			// The proxy port is parsed here; a bad value raises NumberFormatException, turned into
			// ConnectorException below.
			conn = (HttpURLConnection) (useProxy() ? url.openConnection(new Proxy(Proxy.Type.HTTP,
					new InetSocketAddress(proxy.getProxyHost(), Integer.parseInt(proxy.getProxyPort().trim()))))
					: url.openConnection());
			int timeout = timeoutMillis();
			// The same value bounds connecting and each single read, so a response arriving in
			// many reads may take longer in total.
			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(timeout);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			String terminal = configuration.getParams().get("terminal");
			// The header is sent only when the terminal parameter is non-empty.
			if (terminal != null && !terminal.isEmpty()) {
				conn.setRequestProperty("X-Terminal", terminal);
			}
			if (useProxy() && proxy.isAuthProxy() && proxy.getProxyUser() != null) {
				// A null password is sent as empty, e.g. user alone gives "user:" before Base64.
				String auth = proxy.getProxyUser() + ":" + (proxy.getProxyPassword() != null ? proxy.getProxyPassword() : "");
				conn.setRequestProperty("Proxy-Authorization",
						"Basic " + Base64.getEncoder().encodeToString(auth.getBytes(StandardCharsets.UTF_8)));
			}
			// UTF-8 here matches the charset declared in Content-Type.
			byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
			log.debug("-> " + method + " " + data.length + " байт");
			try (OutputStream out = conn.getOutputStream()) {
				out.write(data);
			}
			int code = conn.getResponseCode();
			// Codes from 400 up carry their body on the error stream, which may be null; the text
			// is then empty.
			InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
			String text = in != null ? read(in) : "";
			// An empty body parses as an empty object, so a bare 200 succeeds with no result.
			JSONObject answer = text.isEmpty() ? new JSONObject() : new JSONObject(new JSONTokener(text));
			// A 200 carrying "error" still fails; any other code without an error text fails as,
			// e.g., "HTTP 302".
			if (code != HttpURLConnection.HTTP_OK || answer.has("error")) {
				throw new ConnectorException(answer.has("error") ? answer.optString("error") : "HTTP " + code);
			}
			log.debug("<- " + method + " " + text.length() + " символов");
			return answer;
		} catch (IOException | JSONException | NumberFormatException ex) {
			throw new ConnectorException("Сбой обмена с сервером " + addr + " (" + method + "): " + ex.getMessage(), ex);
		} finally {
			// Disconnect on every path, success or failure.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private boolean useProxy() {
		// A proxy is used only when enabled and both host and port are non-blank.
		return proxy != null && proxy.isUseProxy() && proxy.getProxyHost() != null && !proxy.getProxyHost().isEmpty()
				&& proxy.getProxyPort() != null && !proxy.getProxyPort().trim().isEmpty();
	}

	private static String read(InputStream in) throws IOException {
		try (InputStream is = in) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			// read returns -1 at end of stream, which ends the loop.
			while ((n = is.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			// Decoded as UTF-8 whatever charset the response declares.
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * Turns a type list into the array call expects; t() gives an empty array for no-argument
	 * methods.
	 */
	private static Type[] t(Type... types) {
		return types;
	}

	/**
	 * arg is a single Object, so an array goes as one JSON argument. A null or false answer both
	 * give false.
	 */
	private boolean send(String method, Type type, Object arg) throws ConnectorException {
		Boolean res = (Boolean) call(method, Boolean.class, t(type), arg);
		return res != null && res;
	}

	@Override
	public Date ping() throws ConnectorException {
		Object state = null;
		if (stateWatcher != null) {
			try {
				// A failure to read the state is logged and the ping goes on with a null state.
				state = stateWatcher.getTerminalState();
			} catch (RuntimeException ex) {
				log.error("Не могу получить состояние автомата", ex);
			}
		}
		// Unlike the ping in checkServerAddresses, this goes through call and so notifies
		// observers.
		return (Date) call("ping", Date.class, t(Object.class), state);
	}

	@Override
	public References getReferences() throws ConnectorException {
		References refs = (References) call("getReferences", References.class, t());
		if (refs != null) {
			// The address list is replaced only when the answer carries one, so references without
			// addresses keep the previous list for checkServerAddresses.
			if (refs.getServerAddresses() != null) {
				serverAddresses = refs.getServerAddresses();
			}
			if (refs.getBanners() != null) {
				// Observers receive the banners on the calling thread, before the references are
				// returned.
				for (BannerObserver o : bannerObservers) {
					o.update(refs.getBanners());
				}
			}
		}
		return refs;
	}

	@Override
	public boolean sendSystemInfo(SystemInfo[] infos) throws ConnectorException {
		return send("sendSystemInfo", SystemInfo[].class, infos);
	}

	@Override
	public boolean sendEnvRiskFactors(EnvRiskFactors factors) throws ConnectorException {
		return send("sendEnvRiskFactors", EnvRiskFactors.class, factors);
	}

	@Override
	public boolean sendEvents(Event[] events) throws ConnectorException {
		return send("sendEvents", Event[].class, events);
	}

	@Override
	public boolean sendZReportInfos(ZReportInfo[] infos) throws ConnectorException {
		return send("sendZReportInfos", ZReportInfo[].class, infos);
	}

	@Override
	public boolean sendDeviceInfo(DeviceInfo[] infos) throws ConnectorException {
		return send("sendDeviceInfo", DeviceInfo[].class, infos);
	}

	@Override
	public boolean sendStatuses(DeviceStatus[] statuses) throws ConnectorException {
		return send("sendStatuses", DeviceStatus[].class, statuses);
	}

	@Override
	public boolean sendBoxInfos(BoxInfo[] infos) throws ConnectorException {
		return send("sendBoxInfos", BoxInfo[].class, infos);
	}

	@Override
	public boolean sendBoxStatuses(BoxStatus[] statuses) throws ConnectorException {
		return send("sendBoxStatuses", BoxStatus[].class, statuses);
	}

	@Override
	public boolean sendBoxAmounts(BoxAmount[] amounts) throws ConnectorException {
		return send("sendBoxAmounts", BoxAmount[].class, amounts);
	}

	@Override
	public OperationState[] processWithResult(Operation[] operations) throws ConnectorException {
		// The cast to Object keeps the array as one argument; without it the operations would be
		// spread into separate varargs. A null result becomes an empty array, which
		// ClientInterface treats as a failure.
		OperationState[] res = (OperationState[]) call("processWithResult", OperationState[].class, t(Operation[].class), (Object) operations);
		return res != null ? res : new OperationState[0];
	}

	@Override
	public boolean processGroup(GroupOperation[] operations) throws ConnectorException {
		return send("processGroup", GroupOperation[].class, operations);
	}

	@Override
	public boolean sendMoneyCollection(MoneyCollection[] collections) throws ConnectorException {
		return send("sendMoneyCollection", MoneyCollection[].class, collections);
	}

	@Override
	public boolean sendStatistics(Statistics[] statistics) throws ConnectorException {
		return send("sendStatistics", Statistics[].class, statistics);
	}

	@Override
	public boolean sendAdvStatistics(AdvStatistic[] statistics) throws ConnectorException {
		return send("sendAdvStatistics", AdvStatistic[].class, statistics);
	}

	@Override
	public boolean registerSales(SaleConfirm[] confirms) throws ConnectorException {
		return send("registerSales", SaleConfirm[].class, confirms);
	}

	@Override
	public boolean sendModemState(ModemState state) throws ConnectorException {
		return send("sendModemState", ModemState.class, state);
	}

	@Override
	public boolean sendFiscalControllerState(FiscalControllerState state) throws ConnectorException {
		return send("sendFiscalControllerState", FiscalControllerState.class, state);
	}

	@Override
	public boolean sendFiscalInfoState(FiscalInfo info) throws ConnectorException {
		return send("sendFiscalInfoState", FiscalInfo.class, info);
	}

	@Override
	public boolean sendNetworkDevices(NetworkDevice[] devices) throws ConnectorException {
		return send("sendNetworkDevices", NetworkDevice[].class, devices);
	}

	@Override
	public boolean commandConfirm(CommandResult[] results) throws ConnectorException {
		return send("commandConfirm", CommandResult[].class, results);
	}

	@Override
	public boolean sendEncashmentResult(EncashmentResult result) throws ConnectorException {
		return send("sendEncashmentResult", EncashmentResult.class, result);
	}

	@Override
	public boolean sendSpace(int space) throws ConnectorException {
		return send("sendSpace", int.class, space);
	}

	@Override
	public boolean sendJamm(JammInfo[] jamms) throws ConnectorException {
		return send("sendJamm", JammInfo[].class, jamms);
	}

	@Override
	public boolean sendNetworkStatistics(NetworkStatistics[] statistics) throws ConnectorException {
		return send("sendNetworkStatistics", NetworkStatistics[].class, statistics);
	}

	@Override
	public boolean sendActivateStatus(CbcStatus[] statuses) throws ConnectorException {
		return send("sendActivateStatus", CbcStatus[].class, statuses);
	}

	@Override
	public boolean sendUpdateState(UpdateState state) throws ConnectorException {
		return send("sendUpdateState", UpdateState.class, state);
	}

	@Override
	public boolean demand(Demand[] demands) throws ConnectorException {
		return send("demand", Demand[].class, demands);
	}

	@Override
	public boolean sendCloseDayReports(CloseDayReport[] reports) throws ConnectorException {
		return send("sendCloseDayReports", CloseDayReport[].class, reports);
	}

	@Override
	public VerifyResult verify(int idService, Map<String, InputElement> data) throws ConnectorException {
		// Declared types follow the parameter list: int for the id, raw Map for the data.
		return (VerifyResult) call("verify", VerifyResult.class, t(int.class, Map.class), idService, data);
	}

	@Override
	@SuppressWarnings("unchecked")
	public Response<Data> request(RequestData data) throws ConnectorException {
		// Sent as requestData, so it does not share the path request with the per-service overload
		// below.
		return (Response<Data>) call("requestData", responseType(), t(RequestData.class), data);
	}

	/**
	 * Тип Response&lt;Data&gt;, чтобы данные ответа восстанавливались как {@link Data}.
	 */
	private static Type responseType() {
		try {
			// The generic return type of the interface method keeps the Data argument for
			// decoding; on NoSuchMethodException the raw Response class is used and that argument
			// is lost.
			return ServerInterface.class.getMethod("request", RequestData.class).getGenericReturnType();
		} catch (NoSuchMethodException ex) {
			return Response.class;
		}
	}

	@Override
	public RequestResult request(int idService, Map<String, InputElement> data) throws ConnectorException {
		return (RequestResult) call("request", RequestResult.class, t(int.class, Map.class), idService, data);
	}

	@Override
	public HoldResponse hold(String session, PaymentSource paymentSource, Sum sum, short idService, String pma, String token,
			Map<String, InputElement> attr) throws ConnectorException {
		// The declared types must line up with the arguments, e.g. short.class for idService.
		return (HoldResponse) call("hold", HoldResponse.class,
				t(String.class, PaymentSource.class, Sum.class, short.class, String.class, String.class, Map.class),
				session, paymentSource, sum, idService, pma, token, attr);
	}

	@Override
	public FindOperationResult findOperation(Short point, Integer checkNumber, String date, String account, Integer sum)
			throws ConnectorException {
		return (FindOperationResult) call("findOperation", FindOperationResult.class,
				t(Short.class, Integer.class, String.class, String.class, Integer.class), point, checkNumber, date, account, sum);
	}

	@Override
	public FindOperationResult findOperationAdv(String checkNumber, String date, String account, Integer sum)
			throws ConnectorException {
		return (FindOperationResult) call("findOperationAdv", FindOperationResult.class,
				t(String.class, String.class, String.class, Integer.class), checkNumber, date, account, sum);
	}

	@Override
	public Operation checkCopy(long idOperation, String pin) throws ConnectorException {
		return (Operation) call("checkCopy", Operation.class, t(long.class, String.class), idOperation, pin);
	}

	@Override
	public MoneyCollection[] getCollections() throws ConnectorException {
		return (MoneyCollection[]) call("getCollections", MoneyCollection[].class, t());
	}

	@Override
	public ActivationResult activateCashBackCard(String pin, Sum sum, Sum allowed, int requestNumber) throws ConnectorException {
		return (ActivationResult) call("activateCashBackCard", ActivationResult.class,
				t(String.class, Sum.class, Sum.class, int.class), pin, sum, allowed, requestNumber);
	}

	@Override
	public Long getBalance(int idUser) throws ConnectorException {
		return (Long) call("getBalance", Long.class, t(int.class), idUser);
	}

	@Override
	public BonusResult registerBonus(String account, int idBonus, int sum, Date date) throws ConnectorException {
		return (BonusResult) call("registerBonus", BonusResult.class, t(String.class, int.class, int.class, Date.class),
				account, idBonus, sum, date);
	}

	@Override
	public int useBonus(String account) throws ConnectorException {
		return (Integer) call("useBonus", int.class, t(String.class), account);
	}

	@Override
	public int getPaymentsAmount(String account, int idService, short idPoint, int idPromo, long paymentSum, Date date)
			throws ConnectorException {
		return (Integer) call("getPaymentsAmount", int.class, t(String.class, int.class, short.class, int.class, long.class, Date.class),
				account, idService, idPoint, idPromo, paymentSum, date);
	}

	@Override
	public String toString() {
		// Shows the address in use now, worked out from the parameters when no other address has
		// been chosen.
		return "HttpConnector[" + configuration.getName() + ", " + currentAddress() + "]";
	}
}

package ru.torteza.srv.stub;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the processing server (the host the kiosk's HttpConnector talks to).
 * <p>
 * Start: {@code java -cp <classes and libraries> ru.torteza.srv.stub.ProcessingServerStub <port> <data folder>}.
 * It listens on localhost only. Every call is POST /&lt;method&gt; with a JSON array of arguments;
 * the answer is {"result": ..., "status": remote status, "refVersion": reference version} or
 * {"error": text}.
 * <p>
 * What it keeps in the data folder:
 * <ul>
 * <li>received/&lt;method&gt;.jsonl - every request of every method, one line each, with time and
 * terminal;</li>
 * <li>payments.jsonl - operations sent for processing (single and group), each once;</li>
 * <li>collections.jsonl - money collections; state.json - the last terminal state sent with ping;</li>
 * <li>cbc-used.txt - change-card PINs already redeemed; bonus.properties - bonus balances.</li>
 * </ul>
 * What it answers from (written by a person):
 * <ul>
 * <li>status - the remote status bits of the terminal (number, 0 when absent);</li>
 * <li>references/&lt;section&gt;.json - reference sections (dealer.json, point.json, menu.json,
 * pointOptions.json, ... named as the fields of References), references/version - their version
 * (when absent, the latest modification time of the section files in seconds);</li>
 * <li>commands.json - array of commands for the terminal; confirmed ones are not sent again;</li>
 * <li>accounts/&lt;service id&gt;.properties - accounts known to number verification; a payment to another account
 * of that service is declined (error 1) and kept in declined.jsonl
 * (account=holder); a service without a file verifies every number;</li>
 * <li>requests/&lt;service id&gt;.json - answer to an online request of a dynamic form;
 * requests/&lt;service id&gt;-&lt;function&gt;.json - answer to an advanced module request;</li>
 * <li>balances.properties - balances of service menu users (id=balance);</li>
 * <li>www/ - files served by GET or POST /www/... (updates, banners, number portability).</li>
 * </ul>
 */
public class ProcessingServerStub {

	private final File dataDir;

	public ProcessingServerStub(File dataDir) {
		this.dataDir = dataDir;
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 2) {
			System.err.println("Usage: ProcessingServerStub <port> <data folder>");
			System.exit(2);
		}
		int port = Integer.parseInt(args[0]);
		File dir = new File(args[1]);
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("Cannot create " + dir.getAbsolutePath());
		}
		start(port, dir);
		System.out.println("Processing server stand-in on http://localhost:" + port + "/, data in " + dir.getAbsolutePath());
	}

	/**
	 * Starts the stand-in on localhost:port (0 - a free port) with its data in dataDir; stop the
	 * returned server to end it.
	 */
	public static HttpServer start(int port, File dataDir) throws IOException {
		final ProcessingServerStub stub = new ProcessingServerStub(dataDir);
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", stub::handle);
		server.start();
		return server;
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			if (path.startsWith("/www/")) {
				serveFile(ex, path.substring("/www/".length()));
				return;
			}
			String method = path.startsWith("/") ? path.substring(1) : path;
			String body = read(ex.getRequestBody());
			JSONArray args = body.trim().isEmpty() ? new JSONArray() : new JSONArray(new JSONTokener(body));
			String terminal = ex.getRequestHeaders().getFirst("X-Terminal");
			Object result;
			synchronized (this) {
				record(method, terminal, args);
				result = call(method, args);
			}
			JSONObject answer = new JSONObject();
			answer.put("result", result == null ? JSONObject.NULL : result);
			answer.put("status", readInt(new File(dataDir, "status"), 0));
			answer.put("refVersion", referenceVersion());
			reply(ex, 200, answer);
		} catch (UnknownMethod e) {
			reply(ex, 404, new JSONObject().put("error", e.getMessage()));
		} catch (Exception e) {
			e.printStackTrace();
			reply(ex, 500, new JSONObject().put("error", String.valueOf(e.getMessage())));
		}
	}

	private static class UnknownMethod extends Exception {
		private static final long serialVersionUID = 1L;

		UnknownMethod(String method) {
			super("Unknown method " + method);
		}
	}

	private Object call(String method, JSONArray a) throws Exception {
		switch (method) {
			case "ping":
				if (!a.isNull(0)) {
					write(new File(dataDir, "state.json"), a.get(0).toString());
				}
				return System.currentTimeMillis();
			case "getReferences":
				return references();
			case "processWithResult":
				return process(a.optJSONArray(0));
			case "processGroup": {
				JSONArray ops = a.optJSONArray(0);
				for (int i = 0; ops != null && i < ops.length(); i++) {
					JSONObject op = ops.getJSONObject(i);
					if (!op.has("@c")) {
						// kept with its class so that a check copy comes back as a group
						op.put("@c", "ru.torteza.operation.GroupOperation");
					}
					storePayment(op);
				}
				return true;
			}
			case "sendMoneyCollection": {
				JSONArray mcs = a.optJSONArray(0);
				for (int i = 0; mcs != null && i < mcs.length(); i++) {
					append(new File(dataDir, "collections.jsonl"), mcs.get(i).toString());
				}
				return true;
			}
			case "sendSystemInfo":
			case "sendEnvRiskFactors":
			case "sendEvents":
			case "sendZReportInfos":
			case "sendDeviceInfo":
			case "sendStatuses":
			case "sendBoxInfos":
			case "sendBoxStatuses":
			case "sendBoxAmounts":
			case "sendStatistics":
			case "sendAdvStatistics":
			case "registerSales":
			case "sendModemState":
			case "sendFiscalControllerState":
			case "sendFiscalInfoState":
			case "sendNetworkDevices":
			case "commandConfirm":
			case "sendEncashmentResult":
			case "sendSpace":
			case "sendJamm":
			case "sendNetworkStatistics":
			case "sendActivateStatus":
			case "sendUpdateState":
			case "demand":
			case "sendCloseDayReports":
				// kept in received/<method>.jsonl by record()
				return true;
			case "verify":
				return verify(a.getInt(0), a.optJSONObject(1));
			case "request": {
				File f = new File(dataDir, "requests/" + a.getInt(0) + ".json");
				return f.canRead() ? readJson(f) : new JSONObject().put("error", 1).put("data", new JSONObject());
			}
			case "requestData": {
				JSONObject rd = a.optJSONObject(0);
				String name = rd == null ? "none" : rd.opt("idService") + "-" + rd.optString("function");
				File f = new File(dataDir, "requests/" + name + ".json");
				if (!f.canRead()) {
					throw new IOException("No answer for request " + name + " (" + f.getPath() + ")");
				}
				return readJson(f);
			}
			case "hold":
				return hold(a);
			case "findOperation":
				return find(a.isNull(0) ? null : a.getInt(0), a.isNull(1) ? null : a.get(1).toString(), a.optString(2, null),
						a.optString(3, null), a.isNull(4) ? null : a.getInt(4));
			case "findOperationAdv":
				return find(null, a.isNull(0) ? null : a.getString(0), a.optString(1, null), a.optString(2, null),
						a.isNull(3) ? null : a.getInt(3));
			case "checkCopy":
				return checkCopy(a.getLong(0), a.isNull(1) ? null : a.getString(1));
			case "getCollections": {
				JSONArray res = new JSONArray();
				for (String line : lines(new File(dataDir, "collections.jsonl"))) {
					res.put(new JSONObject(line));
				}
				return res;
			}
			case "activateCashBackCard":
				return activate(a.getString(0), a.isNull(2) ? Double.MAX_VALUE : a.getDouble(2));
			case "getBalance": {
				Properties p = properties(new File(dataDir, "balances.properties"));
				return Long.parseLong(p.getProperty(String.valueOf(a.getInt(0)), "0").trim());
			}
			case "registerBonus": {
				File f = new File(dataDir, "bonus.properties");
				Properties p = properties(f);
				String account = a.getString(0);
				int bonus = a.getInt(2);
				int balance = Integer.parseInt(p.getProperty(account, "0")) + bonus;
				p.setProperty(account, String.valueOf(balance));
				store(p, f);
				return new JSONObject().put("bonus", bonus).put("balance", balance);
			}
			case "useBonus": {
				File f = new File(dataDir, "bonus.properties");
				Properties p = properties(f);
				String account = a.getString(0);
				int balance = Integer.parseInt(p.getProperty(account, "0"));
				p.setProperty(account, "0");
				store(p, f);
				return balance;
			}
			case "getPaymentsAmount": {
				String account = a.isNull(0) ? null : a.getString(0);
				int service = a.getInt(1);
				int n = 0;
				for (JSONObject op : payments()) {
					JSONObject srv = op.optJSONObject("service");
					if (srv != null && srv.optInt("id") == service && hasValue(op.optJSONObject("form"), account)) {
						n++;
					}
				}
				return n;
			}
			default:
				throw new UnknownMethod(method);
		}
	}

	// ---- processing

	private JSONArray process(JSONArray ops) throws IOException {
		JSONArray states = new JSONArray();
		for (int i = 0; ops != null && i < ops.length(); i++) {
			JSONObject op = ops.getJSONObject(i);
			JSONObject srv = op.optJSONObject("service");
			// a payment to an account that the service's accounts file doesn't know is declined
			boolean known = srv == null || holder(srv.optInt("id"), op.optJSONObject("form")) != null;
			if (known) {
				storePayment(op);
			} else {
				append(new File(dataDir, "declined.jsonl"), op.toString());
			}
			states.put(new JSONObject().put("idOperation", op.optInt("idOperation")).put("check", op.optInt("checkNumber"))
					.put("error", known ? 0 : 1));
		}
		return states;
	}

	/**
	 * Keeps an operation once: a repeat of the same id, check number and date is not stored again.
	 */
	private void storePayment(JSONObject op) throws IOException {
		for (JSONObject stored : payments()) {
			if (stored.optInt("idOperation") == op.optInt("idOperation") && stored.optInt("checkNumber") == op.optInt("checkNumber")
					&& stored.optLong("date") == op.optLong("date")) {
				return;
			}
		}
		append(new File(dataDir, "payments.jsonl"), op.toString());
	}

	private List<JSONObject> payments() throws IOException {
		List<JSONObject> res = new ArrayList<JSONObject>();
		for (String line : lines(new File(dataDir, "payments.jsonl"))) {
			res.add(new JSONObject(line));
		}
		return res;
	}

	/**
	 * A payment sent earlier: state 60 when it was stored, 80 when it was declined, -1 when nothing matches.
	 */
	private JSONObject find(Integer point, String checkNumber, String date, String account, Integer sum) throws IOException {
		String day = date == null ? null : date.replaceAll("\\D", "");
		List<JSONObject> ops = payments();
		int stored = ops.size();
		for (String line : lines(new File(dataDir, "declined.jsonl"))) {
			ops.add(new JSONObject(line));
		}
		for (int i = 0; i < ops.size(); i++) {
			JSONObject op = ops.get(i);
			JSONObject at = op.optJSONObject("point");
			if (point != null && at != null && at.optInt("id") != point) {
				continue;
			}
			if (checkNumber != null && !checkNumber.isEmpty() && !checkNumber.equals(String.valueOf(op.optInt("checkNumber")))
					&& !checkNumber.equals(String.valueOf(op.optInt("idOperation")))) {
				continue;
			}
			if (account != null && !account.isEmpty() && !hasValue(op.optJSONObject("form"), account)) {
				continue;
			}
			if (sum != null) {
				JSONObject sr = op.optJSONObject("sumResult");
				double out = sr == null ? -1 : sr.optDouble("out", -1);
				if (Math.round(out * 100) != sum.longValue()) {
					continue;
				}
			}
			if (day != null && !day.isEmpty() && op.has("date")) {
				Date d = new Date(op.getLong("date"));
				if (!day.equals(new SimpleDateFormat("ddMMyyyy").format(d)) && !day.equals(new SimpleDateFormat("ddMMyy").format(d))
						&& !day.equals(new SimpleDateFormat("yyyyMMdd").format(d))) {
					continue;
				}
			}
			JSONObject srv = op.optJSONObject("service");
			return new JSONObject().put("idOperation", op.optInt("idOperation"))
					.put("service", srv == null ? JSONObject.NULL : srv.opt("name")).put("state", i < stored ? 60 : 80)
					.put("date", op.opt("date")).put("sum", op.has("sumResult") ? op.getJSONObject("sumResult").opt("out") : JSONObject.NULL);
		}
		return new JSONObject().put("state", -1);
	}

	private Object checkCopy(long idOperation, String pin) throws IOException {
		for (JSONObject op : payments()) {
			if (op.optLong("idOperation") != idOperation) {
				continue;
			}
			if (pin == null || pin.isEmpty() || pin.equals(String.valueOf(op.optInt("checkNumber"))) || pin.equals(op.optString("pinCode"))) {
				return op;
			}
		}
		return JSONObject.NULL;
	}

	/**
	 * Redeems a change card: the PIN must have been issued with a stored payment and not used yet.
	 */
	private JSONObject activate(String pin, double allowed) throws IOException {
		File usedFile = new File(dataDir, "cbc-used.txt");
		List<String> used = lines(usedFile);
		for (JSONObject op : payments()) {
			if (!pin.equals(op.optString("pinCode", null))) {
				continue;
			}
			if (used.contains(pin)) {
				break;
			}
			double nominal = op.optDouble("pinCodeNominal", 0);
			if (nominal > allowed) {
				return new JSONObject().put("error", "ErrSum").put("idOperation", 0);
			}
			append(usedFile, pin);
			return new JSONObject().put("error", "Ok").put("idOperation", op.optInt("idOperation")).put("rest", nominal);
		}
		return new JSONObject().put("error", "ErrPermit").put("idOperation", 0);
	}

	private JSONObject hold(JSONArray a) throws IOException {
		String session = a.optString(0);
		int count = 0;
		for (String line : lines(new File(dataDir, "received/hold.jsonl"))) {
			JSONArray args = new JSONObject(line).optJSONArray("args");
			if (args != null && session.equals(args.optString(0))) {
				count++;
			}
		}
		// the request itself is already recorded, so a repeat of the session counts 2 or more;
		// the sum comes in roubles, the held sum goes back in kopecks (new Sum(int) of the caller)
		return new JSONObject().put("result", count > 1 ? "AUTH_BEFORE" : "AUTH_SUCCESS")
				.put("holdedSum", new ru.torteza.cash.Sum(a.optDouble(2, 0)).getBasicSum()).put("session", session);
	}

	private JSONObject verify(int idService, JSONObject data) throws IOException {
		String holder = holder(idService, data);
		if (holder == null) {
			return new JSONObject().put("resultType", "NotFound");
		}
		if (holder.isEmpty()) {
			return new JSONObject().put("resultType", "Ok");
		}
		JSONObject item = new JSONObject().put("key", "holder").put("keyTitle", "Получатель").put("value", holder)
				.put("valueTitle", holder).put("type", "Out");
		return new JSONObject().put("resultType", "Ok").put("dataItems", new JSONArray().put(item));
	}

	/**
	 * @return the holder of the first value of data that accounts/&lt;service&gt;.properties knows; "" when the
	 *         service has no such file (every account is good); null when the file knows none of the values
	 */
	private String holder(int idService, JSONObject data) throws IOException {
		File f = new File(dataDir, "accounts/" + idService + ".properties");
		if (!f.canRead()) {
			return "";
		}
		Properties accounts = properties(f);
		if (data != null) {
			for (Iterator<String> it = data.keys(); it.hasNext();) {
				Object ie = data.get(it.next());
				String value = ie instanceof JSONObject ? ((JSONObject) ie).optString("value", null) : String.valueOf(ie);
				if (value != null && accounts.containsKey(value)) {
					return accounts.getProperty(value);
				}
			}
		}
		return null;
	}

	// ---- references

	private long referenceVersion() throws IOException {
		File dir = new File(dataDir, "references");
		File v = new File(dir, "version");
		if (v.canRead()) {
			return readInt(v, 0);
		}
		long last = 0;
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				last = Math.max(last, f.lastModified() / 1000);
			}
		}
		return last;
	}

	private JSONObject references() throws IOException {
		JSONObject res = new JSONObject();
		res.put("version", referenceVersion());
		File[] files = new File(dataDir, "references").listFiles();
		if (files != null) {
			for (File f : files) {
				String name = f.getName();
				if (name.endsWith(".json")) {
					res.put(name.substring(0, name.length() - ".json".length()), readJson(f));
				}
			}
		}
		File commands = new File(dataDir, "commands.json");
		if (commands.canRead()) {
			JSONArray all = new JSONArray(new JSONTokener(readText(commands)));
			List<Long> confirmed = new ArrayList<Long>();
			for (String line : lines(new File(dataDir, "received/commandConfirm.jsonl"))) {
				JSONArray results = new JSONObject(line).getJSONArray("args").optJSONArray(0);
				for (int i = 0; results != null && i < results.length(); i++) {
					confirmed.add(results.getJSONObject(i).optLong("id"));
				}
			}
			JSONArray pending = new JSONArray();
			for (int i = 0; i < all.length(); i++) {
				if (!confirmed.contains(all.getJSONObject(i).optLong("id"))) {
					pending.put(all.get(i));
				}
			}
			if (pending.length() > 0) {
				res.put("commands", pending);
			}
		}
		return res;
	}

	// ---- files

	private void record(String method, String terminal, JSONArray args) throws IOException {
		JSONObject rec = new JSONObject();
		rec.put("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		rec.put("terminal", terminal == null ? JSONObject.NULL : terminal);
		rec.put("args", args);
		append(new File(dataDir, "received/" + method.replaceAll("[^A-Za-z0-9_-]", "_") + ".jsonl"), rec.toString());
	}

	private void serveFile(HttpExchange ex, String rel) throws IOException {
		File root = new File(dataDir, "www").getCanonicalFile();
		File f = new File(root, rel).getCanonicalFile();
		if (!f.getPath().startsWith(root.getPath()) || !f.isFile()) {
			ex.sendResponseHeaders(404, -1);
			ex.close();
			return;
		}
		ex.sendResponseHeaders(200, f.length());
		try (OutputStream out = ex.getResponseBody()) {
			Files.copy(f.toPath(), out);
		}
	}

	private static void reply(HttpExchange ex, int code, JSONObject answer) throws IOException {
		byte[] data = answer.toString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		ex.sendResponseHeaders(code, data.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(data);
		}
	}

	private static String read(InputStream in) throws IOException {
		try (InputStream is = in) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = is.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		}
	}

	private static String readText(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	private static Object readJson(File f) throws IOException {
		try {
			return new JSONTokener(readText(f)).nextValue();
		} catch (JSONException e) {
			throw new IOException("Bad JSON in " + f.getPath() + ": " + e.getMessage(), e);
		}
	}

	private static int readInt(File f, int def) throws IOException {
		if (!f.canRead()) {
			return def;
		}
		String s = readText(f).trim();
		return s.isEmpty() ? def : Integer.parseInt(s);
	}

	private static List<String> lines(File f) throws IOException {
		List<String> res = new ArrayList<String>();
		if (f.canRead()) {
			for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
				if (!line.trim().isEmpty()) {
					res.add(line);
				}
			}
		}
		return res;
	}

	private static void append(File f, String line) throws IOException {
		f.getParentFile().mkdirs();
		// one write of the whole line, so that a reader never sees a part of it
		try (FileOutputStream out = new FileOutputStream(f, true)) {
			out.write((line.replace('\n', ' ') + "\n").getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void write(File f, String text) throws IOException {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	private static Properties properties(File f) throws IOException {
		Properties p = new Properties();
		if (f.canRead()) {
			try (Reader r = new java.io.InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8)) {
				p.load(r);
			}
		}
		return p;
	}

	private static void store(Properties p, File f) throws IOException {
		f.getParentFile().mkdirs();
		try (Writer w = new java.io.OutputStreamWriter(new FileOutputStream(f), StandardCharsets.UTF_8)) {
			p.store(w, "bonus balances");
		}
	}

	private static boolean hasValue(JSONObject form, String value) {
		if (value == null || value.isEmpty()) {
			return true;
		}
		if (form == null) {
			return false;
		}
		for (Iterator<String> it = form.keys(); it.hasNext();) {
			if (value.equals(form.optString(it.next()))) {
				return true;
			}
		}
		return false;
	}
}

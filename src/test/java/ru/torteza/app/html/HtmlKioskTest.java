package ru.torteza.app.html;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import ru.torteza.srv.stub.ProcessingServerStub;

/**
 * The HTML kiosk as a person runs it: HtmlMain in its own JVM with a fresh copy of the sample home
 * and the processing server stand-in; a web socket client on ws://127.0.0.1:8000 pays for a
 * service of the sample menu with a note fed through the device control file and gets the receipt,
 * cancels a payment with money in, and asks for the references.
 */
public class HtmlKioskTest {

	/**
	 * Milliseconds: 20 s for each awaited message and for the receipt.
	 */
	private static final long WAIT = 20000;
	/**
	 * First message of a session. The kiosk answers with a "state" whose connectorstate is "load".
	 */
	private static final String LOAD = "{\"what\":\"load\",\"uiversion\":1,\"useragent\":\"test\",\"width\":1280,\"height\":1024,\"colordepth\":24}";
	/**
	 * A payment of 100 to service 101 with one phone field.
	 */
	private static final String PAYMENT = "{\"what\":\"payment\",\"idservice\":101,\"distributiontype\":\"single\",\"payments\":[{\"sum\":100,"
			+ "\"input\":{\"id1\":{\"data\":\"9001234567\",\"view\":\"900 123-45-67\",\"title\":\"Телефон\"}}}]}";

	private File home;
	private HttpServer server;
	private Process kiosk;
	private Client client;

	@Before
	public void setUp() throws IOException {
		home = Files.createTempDirectory("kiosk-html").toFile();
		FileUtils.copyDirectory(new File("home"), home);
		server = ProcessingServerStub.start(0, new File(home, "server"));
		File conf = new File(home, "configuration.xml");
		String xml = FileUtils.readFileToString(conf, StandardCharsets.UTF_8).replace("value=\"8090\"",
				"value=\"" + server.getAddress().getPort() + "\"");
		FileUtils.writeStringToFile(conf, xml, StandardCharsets.UTF_8);
	}

	@After
	public void tearDown() throws Exception {
		if (client != null) {
			client.closeBlocking();
		}
		if (kiosk != null) {
			kiosk.destroy();
			if (!kiosk.waitFor(10, TimeUnit.SECONDS)) {
				kiosk.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
			}
		}
		server.stop(0);
		FileUtils.deleteQuietly(home);
	}

	@Test
	public void paymentOverWebSocketWithNoteFromDeviceControl() throws Exception {
		// The client always connects to 8000, so a foreign listener there would answer instead of
		// the kiosk. The test fails early in that case.
		assertTrue("port 8000 of the web socket is free", free(8000));
		// Kept for the later "shutdown" start, which must use the kiosk's command port.
		String commandPort = String.valueOf(freePort());
		kiosk = htmlMain(commandPort, "out.txt");
		client = connect();

		client.send(LOAD);
		assertEquals("load", client.next("state").getString("connectorstate"));

		// an id that is not in the menu is refused, and the connector takes the next begin
		client.send("{\"what\":\"begin\",\"language\":\"ru\",\"idservice\":999}");
		assertEquals(1, client.next("begin").getInt("errorCode"));
		client.send("{\"what\":\"begin\",\"language\":\"ru\",\"idservice\":101}");
		JSONObject begin = client.next("begin");
		assertEquals(0, begin.getInt("errorCode"));
		assertEquals(101, begin.getInt("idService"));

		client.send(PAYMENT);
		assertEquals(0, client.next("onlyresultcode").getInt("result"));
		// 100 to the provider and 1% of the paid sum as commission
		assertEquals("101.01", client.next("sumrequired").getString("sum"));

		// Appends, so earlier lines of the control file are kept.
		FileUtils.writeStringToFile(new File(home, "control"), "validator note 200\n", StandardCharsets.UTF_8, true);
		JSONObject cash = client.next("cash");
		// Cash messages sent before the note is counted have bincome 0 and are skipped.
		while (cash.getInt("bincome") == 0) {
			cash = client.next("cash");
		}
		// Worked sums: 200 in, 100 to the provider, 1.01 commission, and change 200 - 100 - 1.01 =
		// 98.99.
		assertEquals("200.00", cash.getString("income"));
		assertEquals("100.00", cash.getString("outcome"));
		assertEquals("1.01", cash.getString("comm"));
		assertEquals("98.99", cash.getString("change"));
		assertTrue("the payment can be finished", cash.getBoolean("enabled"));

		client.send("{\"what\":\"finish\",\"savechange\":false}");
		// next drops messages of other kinds. These reads must follow the order the kiosk sends
		// "checknumber" and "process", or one is lost.
		assertTrue(client.next("checknumber").getInt("checknumber") > 0);
		assertEquals(0, client.next("process").getInt("response"));

		// the receipt of the payment comes out of the printer stand-in
		File printed = new File(home, "printed");
		// Polls the printer folder until the line appears. Fails after WAIT.
		long end = System.currentTimeMillis() + WAIT;
		while (!receipt(printed).contains("К зачислению: 100.00")) {
			assertTrue("receipt printed: " + receipt(printed), System.currentTimeMillis() < end);
			Thread.sleep(200);
		}

		// "HtmlMain shutdown" stops the running kiosk, and its JVM ends
		assertTrue(htmlMain(commandPort, "out-shutdown.txt", "shutdown").waitFor(30, TimeUnit.SECONDS));
		assertTrue("the kiosk ends after shutdown", kiosk.waitFor(30, TimeUnit.SECONDS));
	}

	/** A cancel with money in: the change card of the whole sum is printed and reaches the server. */
	@Test(timeout = 240000)
	public void cancelWithMoneyInPrintsTheChangeCardOfTheSum() throws Exception {
		assertTrue("port 8000 of the web socket is free", free(8000));
		kiosk = htmlMain(String.valueOf(freePort()), "out.txt");
		client = connect();
		client.send(LOAD);
		client.next("state");
		client.send("{\"what\":\"begin\",\"language\":\"ru\",\"idservice\":101}");
		assertEquals(0, client.next("begin").getInt("errorCode"));
		client.send(PAYMENT);
		client.next("sumrequired");
		FileUtils.writeStringToFile(new File(home, "control"), "validator note 200\n", StandardCharsets.UTF_8, true);
		while (client.next("cash").getInt("bincome") == 0) {
			// the cash messages until the note is counted
		}
		client.send("{\"what\":\"cancel\",\"code\":1}");
		assertEquals(1, client.next("cancel").getInt("code"));

		File printed = new File(home, "printed");
		long end = System.currentTimeMillis() + WAIT;
		while (!receipt(printed).contains("Карта сдачи: ")) {
			assertTrue("receipt printed", System.currentTimeMillis() < end);
			Thread.sleep(200);
		}
		// The payment is cancelled, so the change card carries the whole note of 200.
		assertTrue(receipt(printed), receipt(printed).contains("Карта сдачи: 200.00, ПИН-код: "));
		// the queue agent makes its first pass 15 s after the start
		File payments = new File(home, "server/payments.jsonl");
		// 60 s leaves room for the agent's first pass 15 s after the start.
		end = System.currentTimeMillis() + 60000;
		while (!payments.exists()) {
			assertTrue("the cancelled payment reaches the server", System.currentTimeMillis() < end);
			Thread.sleep(500);
		}
		// The first line of the file holds the cancelled payment.
		assertEquals(200, new JSONObject(FileUtils.readLines(payments, StandardCharsets.UTF_8).get(0)).getInt("pinCodeNominal"));
	}

	/** "refs" is answered with the references, written to refs.xml of the home. */
	@Test(timeout = 120000)
	public void refsAnswerTheReferences() throws Exception {
		assertTrue("port 8000 of the web socket is free", free(8000));
		kiosk = htmlMain(String.valueOf(freePort()), "out.txt");
		client = connect();
		client.send(LOAD);
		client.send("{\"what\":\"refs\",\"version\":0}");
		JSONObject answer;
		// Reads the raw queue because the refs answer's kind is not fixed. Stops at any message
		// mentioning refs or at an error.
		do {
			answer = client.received.poll(30, TimeUnit.SECONDS);
			assertNotNull("no answer to refs", answer);
		} while (!answer.toString().contains("refs") && !"error".equals(answer.optString("what")));
		// -1 when the answer has no result.
		assertEquals(answer.toString(), 1, answer.optInt("result", -1));
		String refs = FileUtils.readFileToString(new File(home, "refs.xml"), StandardCharsets.UTF_8);
		assertTrue(refs, refs.contains("Коммунальные услуги"));
	}

	private Process htmlMain(String commandPort, String out, String... args) throws IOException {
		List<String> cmd = new ArrayList<String>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Dapp.home=" + home.getAbsolutePath(), "-Dapp.port=" + commandPort,
				"-cp", System.getProperty("java.class.path"), HtmlMain.class.getName()));
		cmd.addAll(Arrays.asList(args));
		// Output goes to a file in the home, so the child never blocks on an unread pipe, and the
		// file is removed with the home.
		return new ProcessBuilder(cmd).directory(home).redirectErrorStream(true).redirectOutput(new File(home, out)).start();
	}

	private Client connect() throws Exception {
		// Retries for up to 60 s while the kiosk opens port 8000. The test fails at once if its
		// JVM has died.
		long end = System.currentTimeMillis() + 60000;
		while (System.currentTimeMillis() < end) {
			assertTrue("HtmlMain is running", kiosk.isAlive());
			Client c = new Client();
			if (c.connectBlocking(2, TimeUnit.SECONDS)) {
				return c;
			}
			Thread.sleep(300);
		}
		fail("no web socket on port 8000");
		// Never reached, because fail throws. The return is only there for the compiler.
		return null;
	}

	private static String receipt(File printed) throws IOException {
		File[] files = printed.listFiles();
		// Only the first file is read. Gives "" when the folder is absent (listFiles returns null)
		// or empty.
		return files == null || files.length == 0 ? "" : FileUtils.readFileToString(files[0], StandardCharsets.UTF_8);
	}

	private static boolean free(int port) {
		// Binding succeeds only if nothing listens on the port. The socket is closed at once.
		try (ServerSocket s = new ServerSocket(port)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	private static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** Web socket client that keeps what the kiosk sends */
	private static class Client extends WebSocketClient {
		/**
		 * onMessage runs on the client's own thread. The queue hands the messages to the test
		 * thread.
		 */
		private final BlockingQueue<JSONObject> received = new LinkedBlockingQueue<JSONObject>();

		Client() throws Exception {
			super(new URI("ws://127.0.0.1:8000"));
		}

		/** The next message of the kind, skipping others */
		JSONObject next(String what) throws InterruptedException {
			long end = System.currentTimeMillis() + WAIT;
			JSONObject m;
			// Each poll waits only for the time left. Messages of other kinds are dropped, not put
			// back.
			while ((m = received.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
				if (what.equals(m.optString("what"))) {
					return m;
				}
			}
			// m is always null here, so this always fails. The return is never reached.
			assertNotNull("no \"" + what + "\" from the kiosk", m);
			return null;
		}

		@Override
		public void onMessage(String message) {
			received.add(new JSONObject(message));
		}

		@Override
		public void onOpen(ServerHandshake handshake) {
		}

		@Override
		public void onClose(int code, String reason, boolean remote) {
		}

		@Override
		public void onError(Exception ex) {
		}
	}
}

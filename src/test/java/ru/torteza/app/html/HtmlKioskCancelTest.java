package ru.torteza.app.html;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import ru.torteza.srv.stub.ProcessingServerStub;

/**
 * A cancel of the HTML kiosk with money in: HtmlMain in its own JVM on a fresh copy of the sample home,
 * a web socket client on ws://127.0.0.1:8000 begins a payment, a note comes through the device control
 * file, the client cancels; the change card of the whole sum is printed and reaches the server.
 */
public class HtmlKioskCancelTest {

	private static final long WAIT = 20000;

	private File home;
	private HttpServer server;
	private Process kiosk;
	private Client client;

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
		if (server != null) {
			server.stop(0);
		}
		FileUtils.deleteQuietly(home);
	}

	@Test(timeout = 240000)
	public void cancelWithMoneyInPrintsTheChangeCardOfTheSum() throws Exception {
		home = Files.createTempDirectory("kiosk-html-cancel").toFile();
		FileUtils.copyDirectory(new File("home"), home);
		server = ProcessingServerStub.start(0, new File(home, "server"));
		File conf = new File(home, "configuration.xml");
		FileUtils.writeStringToFile(conf, FileUtils.readFileToString(conf, StandardCharsets.UTF_8).replace("value=\"8090\"",
				"value=\"" + server.getAddress().getPort() + "\""), StandardCharsets.UTF_8);
		// the web socket port is fixed: wait while another HTML kiosk holds it
		long end = System.currentTimeMillis() + 120000;
		while (!free(8000)) {
			assertTrue("port 8000 of the web socket is free", System.currentTimeMillis() < end);
			Thread.sleep(1000);
		}
		int appPort;
		try (ServerSocket s = new ServerSocket(0)) {
			appPort = s.getLocalPort();
		}
		kiosk = new ProcessBuilder(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Dapp.home=" + home.getAbsolutePath(), "-Dapp.port=" + appPort, "-cp", System.getProperty("java.class.path"),
				HtmlMain.class.getName())).directory(home).redirectErrorStream(true).redirectOutput(new File(home, "out.txt")).start();
		client = connect();

		client.send("{\"what\":\"load\",\"uiversion\":1,\"useragent\":\"test\",\"width\":1280,\"height\":1024,\"colordepth\":24}");
		client.next("state");
		client.send("{\"what\":\"begin\",\"language\":\"ru\",\"idservice\":101}");
		assertEquals(0, client.next("begin").getInt("errorCode"));
		client.send("{\"what\":\"payment\",\"idservice\":101,\"distributiontype\":\"single\",\"payments\":[{\"sum\":100,"
				+ "\"input\":{\"id1\":{\"data\":\"9001234567\",\"view\":\"900 123-45-67\",\"title\":\"Телефон\"}}}]}");
		client.next("sumrequired");
		FileUtils.writeStringToFile(new File(home, "control"), "validator note 200\n", StandardCharsets.UTF_8, true);
		while (client.next("cash").getInt("bincome") == 0) {
			// the cash messages until the note is counted
		}
		client.send("{\"what\":\"cancel\",\"code\":1}");
		assertEquals(1, client.next("cancel").getInt("code"));

		File printed = new File(home, "printed");
		end = System.currentTimeMillis() + WAIT;
		while (!receipt(printed).contains("Карта сдачи: ")) {
			assertTrue("receipt printed", System.currentTimeMillis() < end);
			Thread.sleep(200);
		}
		assertTrue(receipt(printed), receipt(printed).contains("Карта сдачи: 200.00, ПИН-код: "));
		// the queue agent makes its first pass 15 s after the start
		File payments = new File(home, "server/payments.jsonl");
		end = System.currentTimeMillis() + 60000;
		while (!payments.exists()) {
			assertTrue("the cancelled payment reaches the server", System.currentTimeMillis() < end);
			Thread.sleep(500);
		}
		assertEquals(200, new JSONObject(FileUtils.readLines(payments, StandardCharsets.UTF_8).get(0)).getInt("pinCodeNominal"));
	}

	private Client connect() throws Exception {
		long end = System.currentTimeMillis() + 60000;
		while (System.currentTimeMillis() < end) {
			assertTrue("HtmlMain is running", kiosk.isAlive());
			Client c = new Client();
			if (c.connectBlocking(2, TimeUnit.SECONDS)) {
				return c;
			}
			Thread.sleep(300);
		}
		throw new AssertionError("no web socket on port 8000");
	}

	private static String receipt(File printed) throws IOException {
		File[] files = printed.listFiles();
		return files == null || files.length == 0 ? "" : FileUtils.readFileToString(files[0], StandardCharsets.UTF_8);
	}

	private static boolean free(int port) {
		try (ServerSocket s = new ServerSocket(port)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** Web socket client that keeps what the kiosk sends */
	private static class Client extends WebSocketClient {
		private final BlockingQueue<JSONObject> received = new LinkedBlockingQueue<JSONObject>();

		Client() throws Exception {
			super(new URI("ws://127.0.0.1:8000"));
		}

		/** The next message of the kind, skipping others */
		JSONObject next(String what) throws InterruptedException {
			long end = System.currentTimeMillis() + WAIT;
			JSONObject m;
			while ((m = received.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
				if (what.equals(m.optString("what"))) {
					return m;
				}
			}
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

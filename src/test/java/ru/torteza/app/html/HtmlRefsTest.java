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
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import ru.torteza.srv.stub.ProcessingServerStub;

/**
 * The references over the web socket of the HTML kiosk (HtmlMain in its own JVM, fresh copy of the
 * sample home): {@code refs} of a client that has none answers "load them" and writes refs.xml.
 */
public class HtmlRefsTest {

	@Test(timeout = 120000)
	public void refsAnswerTheReferences() throws Exception {
		try (ServerSocket s = new ServerSocket(8000)) {
			// the web socket port of the kiosk is free
		}
		File home = Files.createTempDirectory("kiosk-refs").toFile();
		FileUtils.copyDirectory(new File("home"), home);
		HttpServer server = ProcessingServerStub.start(0, new File(home, "server"));
		Process kiosk = null;
		Client client = null;
		try {
			File conf = new File(home, "configuration.xml");
			FileUtils.writeStringToFile(conf, FileUtils.readFileToString(conf, StandardCharsets.UTF_8)
					.replace("value=\"8090\"", "value=\"" + server.getAddress().getPort() + "\""), StandardCharsets.UTF_8);
			int port;
			try (ServerSocket s = new ServerSocket(0)) {
				port = s.getLocalPort();
			}
			kiosk = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
					"-Dapp.home=" + home.getAbsolutePath(), "-Dapp.port=" + port, "-cp", System.getProperty("java.class.path"),
					HtmlMain.class.getName()).directory(home).redirectErrorStream(true).redirectOutput(new File(home, "out.txt")).start();
			long end = System.currentTimeMillis() + 60000;
			do {
				assertTrue("HtmlMain is running", kiosk.isAlive() && System.currentTimeMillis() < end);
				Thread.sleep(300);
				client = new Client();
			} while (!client.connectBlocking(2, TimeUnit.SECONDS));
			client.send("{\"what\":\"load\",\"uiversion\":1,\"useragent\":\"test\",\"width\":1280,\"height\":1024,\"colordepth\":24}");
			client.send("{\"what\":\"refs\",\"version\":0}");
			JSONObject answer;
			do {
				answer = client.received.poll(30, TimeUnit.SECONDS);
				assertNotNull("no answer to refs", answer);
			} while (!answer.toString().contains("refs") && !"error".equals(answer.optString("what")));
			assertEquals(answer.toString(), 1, answer.optInt("result", -1));
			String refs = FileUtils.readFileToString(new File(home, "refs.xml"), StandardCharsets.UTF_8);
			assertTrue(refs, refs.contains("Коммунальные услуги"));
		} finally {
			if (client != null) {
				client.closeBlocking();
			}
			if (kiosk != null) {
				kiosk.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
			}
			server.stop(0);
			FileUtils.deleteQuietly(home);
		}
	}

	/** Web socket client that keeps what the kiosk sends */
	private static class Client extends WebSocketClient {
		private final BlockingQueue<JSONObject> received = new LinkedBlockingQueue<JSONObject>();

		Client() throws Exception {
			super(new URI("ws://127.0.0.1:8000"));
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

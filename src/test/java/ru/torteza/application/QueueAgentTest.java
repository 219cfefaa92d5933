package ru.torteza.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import ru.torteza.TestHome;
import ru.torteza.command.CommandStore;
import ru.torteza.hardware.device.DeviceClass;
import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.cashin.MoneyCollection;
import ru.torteza.hardware.device.cashin.validator.Validator;
import ru.torteza.operation.GroupOperation;
import ru.torteza.operation.Operation;
import ru.torteza.srv.api.event.Event;
import ru.torteza.srv.api.event.EventType;
import ru.torteza.srv.api.operation.ProcessingResultType;
import ru.torteza.srv.api.status.DeviceStatus;
import ru.torteza.srv.connector.ClientInterface;
import ru.torteza.srv.connector.ConnectorConfiguration;
import ru.torteza.srv.connector.ConnectorFactory;
import ru.torteza.srv.connector.ConnectorType;
import ru.torteza.srv.connector.ServerInterface;
import ru.torteza.srv.queue.Queue;
import ru.torteza.srv.stub.ProcessingServerStub;

public class QueueAgentTest {

	private static String text(File f) throws Exception {
		return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
	}

	/** The HTTP connector to a server on this machine's port */
	private static ServerInterface connector(int port) throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		params.put("server", "localhost");
		params.put("http-port", String.valueOf(port));
		params.put("timeout", "3");
		return ConnectorFactory.createConnector(ConnectorType.Http,
				new ConnectorConfiguration("main", ConnectorType.Http, params), null, null);
	}

	/**
	 * A payment, an event and a device status put through the client interface wait in the queue,
	 * survive a restart of the queue, and the agent sends them to the server, which keeps them.
	 */
	@Test(timeout = 60000)
	public void sendsQueuedPaymentEventAndStatus() throws Exception {
		File dir = Files.createTempDirectory(TestHome.get().toPath(), "agent").toFile();
		File data = new File(dir, "server");
		HttpServer stub = ProcessingServerStub.start(0, data);
		Thread agent = null;
		try {
			ServerInterface server = connector(stub.getAddress().getPort());
			String queueFile = new File(dir, "data/queue.obj").getPath();

			Queue before = new Queue(queueFile, null);
			ClientInterface client = new ClientInterface(server, before, false);
			Operation op = new Operation();
			op.setIdOperation(501);
			op.setCheckNumber(17);
			op.setDate(new Date());
			op.getForm().put("account", "9001234567");
			assertEquals(ProcessingResultType.Ok, client.process(op).getType());
			Operation part = new Operation(op);
			part.setIdOperation(502);
			client.sendGroupOperation(new GroupOperation(part));
			assertTrue(client.sendMoneyCollection(new MoneyCollection(9, null, DeviceClass.CashAcceptor, new Date(), null)));
			client.sendEvent(new Event(EventType.RemoteCollection, "agent-test-event"));
			client.sendStatus(new DeviceStatus(DeviceClass.CashAcceptor.getCode(), 3));
			before.close();

			Queue queue = new Queue(queueFile, null);
			assertEquals(3, queue.getStatus().getSize());
			QueueAgent qa = new QueueAgent(queue, new CommandStore(new File(dir, "data/commands.obj").getPath()), server);
			agent = new Thread(qa, "QueueAgentThread");
			agent.start();

			File payments = new File(data, "payments.jsonl");
			long deadline = System.currentTimeMillis() + 45000;
			while (System.currentTimeMillis() < deadline
					&& !(queue.getStatus().getSize() == 0 && queue.getEvents() == null && queue.getDeviceStatuses() == null)) {
				Thread.sleep(200);
			}
			assertNull("the payment left the queue", queue.getOperations());
			assertTrue(text(payments).contains("\"idOperation\":501"));
			assertTrue(text(payments).contains("9001234567"));
			assertTrue(text(payments).contains("\"idOperation\":502"));
			assertTrue(text(new File(data, "collections.jsonl")).contains("\"id\":9"));
			assertTrue(text(new File(data, "received/sendEvents.jsonl")).contains("agent-test-event"));
			assertTrue(text(new File(data, "received/sendStatuses.jsonl")).contains("\"status\":3"));
			assertEquals(0, queue.getStatus().getSize());
		} finally {
			if (agent != null) {
				agent.interrupt();
				agent.join(5000);
			}
			stub.stop(0);
		}
	}

	/**
	 * A validator that has not yet given its device info: the status observer keeps watching and
	 * sends the status once the info is there.
	 */
	@Test(timeout = 60000)
	public void validatorStatusWaitsForDeviceInfo() throws Exception {
		File dir = Files.createTempDirectory(TestHome.get().toPath(), "status").toFile();
		ServerInterface server = connector(1);
		Queue queue = new Queue(new File(dir, "queue.obj").getPath(), null);
		var validator = new Validator() {
			void identify() {
				info = new DeviceInfo(DeviceType.ValidatorStub);
			}

			@Override
			public void run() {
			}
		};
		Thread observer = new Thread(new CashAcceptorStatusObserver(new ClientInterface(server, queue, false), validator));
		observer.start();
		try {
			Thread.sleep(1000);
			validator.identify();
			// the observer looks every 10 s
			long deadline = System.currentTimeMillis() + 15000;
			while (System.currentTimeMillis() < deadline && queue.getDeviceStatuses() == null) {
				Thread.sleep(200);
			}
			assertNotNull("the status is sent", queue.getDeviceStatuses());
		} finally {
			observer.interrupt();
			observer.join(5000);
		}
	}
}

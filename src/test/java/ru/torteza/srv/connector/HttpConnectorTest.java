package ru.torteza.srv.connector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import ru.torteza.TestHome;
import ru.torteza.cash.Keeper;
import ru.torteza.cash.Sum;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.advanced.actions.request.RequestData;
import ru.torteza.operation.GroupOperation;
import ru.torteza.operation.Operation;
import ru.torteza.reference.service.Service;
import ru.torteza.service.comission.SumResult;
import ru.torteza.srv.api.command.CommandResult;
import ru.torteza.srv.api.command.CommandResultType;
import ru.torteza.srv.api.event.Event;
import ru.torteza.srv.api.event.EventType;
import ru.torteza.srv.api.operation.ProcessingResultType;
import ru.torteza.srv.api.refs.References;
import ru.torteza.srv.api.verify.VerifyResult;
import ru.torteza.srv.api.verify.VerifyResultType;
import ru.torteza.srv.queue.Queue;
import ru.torteza.srv.stub.ProcessingServerStub;
import ru.torteza.system.util.network.NetObserver;
import ru.torteza.system.util.network.RefVersionObserver;
import ru.torteza.system.util.network.RemoteStatusObserver;

/**
 * The HTTP connector and ClientInterface against ProcessingServerStub, which keeps what it
 * receives and serves under its data folder.
 */
public class HttpConnectorTest {

	private File data;
	private HttpServer stub;
	private Queue queue;

	@Before
	public void setUp() throws Exception {
		// Each test gets its own folder for the server data and the queue file, so the logs
		// checked by one test never hold another test's requests.
		File dir = Files.createTempDirectory(TestHome.get().toPath(), "connector").toFile();
		data = new File(dir, "server");
		// Port 0 lets the system pick a free port, which is read back from getAddress().
		stub = ProcessingServerStub.start(0, data);
		queue = new Queue(new File(dir, "queue.obj").getPath(), null);
	}

	@After
	public void tearDown() {
		stub.stop(0);
		queue.close();
	}

	/**
	 * The terminal "77" is sent with each request, as received/processWithResult.jsonl shows.
	 */
	private static ServerInterface connector(int port) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("server", "localhost");
		params.put("http-port", String.valueOf(port));
		params.put("timeout", "3");
		params.put("terminal", "77");
		return ConnectorFactory.createConnector(ConnectorType.Http, new ConnectorConfiguration("main", ConnectorType.Http, params), null, null);
	}

	private static Operation operation(int id, int flags) {
		Operation o = new Operation();
		o.setIdOperation(id);
		o.setCheckNumber(id + 1000);
		o.setDate(new Date());
		o.setFlags(flags);
		o.getForm().put("account", "9001234567");
		return o;
	}

	/**
	 * A missing file reads as "", so a contains check fails instead of throwing.
	 */
	private String text(String path) throws Exception {
		File f = new File(data, path);
		return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
	}

	/** An online payment (flag 0x10) is processed at once by the server, not queued, and comes back as a check copy */
	@Test
	public void onlinePaymentReturnsServerState() throws Exception {
		ServerInterface server = connector(stub.getAddress().getPort());
		ClientInterface client = new ClientInterface(server, queue, false);

		// Flag bits beyond FLAG_ONLINE are kept: the copy returns the same 0x20 bit.
		Operation online = operation(31, Operation.FLAG_ONLINE | 0x20);
		online.setSumResult(new SumResult(new Sum(100.10), new Sum(), new Sum(98.10), new Sum(98.10), new Sum(2.0), new Sum(0.30), null, null));
		Keeper keeper = new Keeper();
		keeper.addCash(new CashUnit(1, new Sum(100.0), CashUnit.BILL), 1);
		online.setKeeper(keeper);
		assertEquals(ProcessingResultType.Ok, client.process(online).getType());
		// An empty queue gives null, not an empty array.
		assertNull("an online payment is not queued", queue.getAllOperations());
		assertTrue(text("payments.jsonl").contains("\"idOperation\":31"));
		assertTrue(text("received/processWithResult.jsonl").contains("\"terminal\":\"77\""));

		// The copy is found by operation id. Its check number 1031 is the id plus 1000 set by
		// operation(), and an unknown id gives null.
		Operation copy = client.checkCopy(31, null);
		assertNotNull(copy);
		assertEquals(1031, copy.getCheckNumber());
		assertEquals(Operation.FLAG_ONLINE | 0x20, copy.getFlags());
		assertEquals(online.getDate(), copy.getDate());
		assertEquals("9001234567", copy.getForm().get("account"));
		assertEquals(new Sum(98.10), copy.getSumResult().getOut());
		assertEquals(new Sum(0.30), copy.getSumResult().getChange());
		assertEquals(new Sum(100.0), copy.getKeeper().getSum());
		assertNull(client.checkCopy(999, null));

		// without the flag, and any group, goes through the queue
		assertEquals(ProcessingResultType.Ok, client.process(operation(32, 0)).getType());
		// A group is queued even when its operation has FLAG_ONLINE, so the queue holds 32 and the
		// group.
		assertEquals(ProcessingResultType.Ok, client.process(new GroupOperation(operation(33, Operation.FLAG_ONLINE))).getType());
		assertEquals(2, queue.getAllOperations().length);
		assertTrue(!text("payments.jsonl").contains("\"idOperation\":32"));
	}

	/** The references, commands and remote status the server holds come back through the connector */
	@Test
	public void referencesComeBackFromServer() throws Exception {
		// The stub serves these files: the references, their version, the pending commands and the
		// remote status.
		new File(data, "references").mkdirs();
		Files.write(new File(data, "references/dealer.json").toPath(),
				"{\"name\":\"ООО Тест\",\"inn\":\"7700000000\"}".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(data, "references/version").toPath(), "42".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(data, "commands.json").toPath(),
				"[{\"id\":5,\"type\":\"reboot\",\"params\":\"now\"}]".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(data, "status").toPath(), "9".getBytes(StandardCharsets.UTF_8));

		ServerInterface server = connector(stub.getAddress().getPort());
		// One-element arrays let the anonymous observers write values the test reads afterwards.
		final long[] version = {0};
		final int[] status = {0};
		server.addRefVersionObserver(new RefVersionObserver() {
			@Override
			public void update(long v) {
				version[0] = v;
			}
		});
		server.addRemoteStatusObserver(new RemoteStatusObserver() {
			@Override
			public void update(int s) {
				status[0] = s;
			}
		});

		References refs = server.getReferences();
		assertEquals(42, refs.getVersion());
		assertEquals("ООО Тест", refs.getDealer().getName());
		assertEquals("7700000000", refs.getDealer().getInn());
		// There is no menu file, so the menu is null.
		assertNull(refs.getMenu());
		assertEquals(1, refs.getCommands().length);
		assertEquals(5, refs.getCommands()[0].getId());
		assertEquals("reboot", refs.getCommands()[0].getType());
		assertEquals(42, version[0]);
		assertEquals(9, status[0]);

		// a confirmed command is not sent again
		assertTrue(server.commandConfirm(new CommandResult[] {new CommandResult(5, CommandResultType.Ok)}));
		// After the confirmation, getCommands is null, not an empty array.
		assertNull(server.getReferences().getCommands());
	}

	/** A server that is down or answers an error gives a ConnectorException, and the net observer hears it */
	@Test
	public void reportsConnectorException() throws Exception {
		int closedPort;
		// The socket is bound to get a free port, then closed, so nothing listens on it.
		try (ServerSocket s = new ServerSocket(0)) {
			closedPort = s.getLocalPort();
		}
		ServerInterface down = connector(closedPort);
		final List<Boolean> net = new ArrayList<Boolean>();
		down.addNetObserver(new NetObserver() {
			@Override
			public void update(boolean netError) {
				net.add(netError);
			}
		});
		ClientInterface client = new ClientInterface(down, queue, false);
		try {
			client.process(operation(41, Operation.FLAG_ONLINE));
			fail("online processing with the server down");
		} catch (ConnectorException expected) {
		}
		// A failed online payment throws and is not queued.
		assertNull("a failed online payment is not queued", queue.getAllOperations());
		try {
			down.sendEvents(new Event[] {new Event(EventType.RemoteCollection)});
			fail("event sent with the server down");
		} catch (ConnectorException expected) {
		}
		// Each of the two failed calls notifies the net observer once, each time with true.
		assertEquals(2, net.size());
		assertTrue(net.get(0) && net.get(1));

		// the server answers an error: no answer for an advanced module request
		ServerInterface server = connector(stub.getAddress().getPort());
		RequestData rd = new RequestData();
		rd.setIdService(Integer.valueOf(12));
		rd.setFunction("balance");
		try {
			server.request(rd);
			fail("request without an answer");
		} catch (ConnectorException expected) {
			// The message says "No answer" when the server has no answer for the function.
			assertTrue(expected.getMessage(), expected.getMessage().contains("No answer"));
		}
		try {
			// Through ClientInterface, the same failure comes out as the ConnectorException of the
			// request package.
			new ClientInterface(server, queue, false).request(rd);
			fail("request without an answer");
		} catch (ru.torteza.input.model.advanced.actions.request.ConnectorException expected) {
		}
	}

	/** The server knows the accounts of a service: an unknown one is declined at verify and at online payment */
	@Test
	public void unknownAccountIsDeclined() throws Exception {
		new File(data, "accounts").mkdirs();
		// The accounts of service 101 are listed as account=name.
		Files.write(new File(data, "accounts/101.properties").toPath(), "9001234567=Иванов".getBytes(StandardCharsets.UTF_8));
		ClientInterface client = new ClientInterface(connector(stub.getAddress().getPort()), queue, false);
		Map<String, InputElement> known = new HashMap<String, InputElement>();
		known.put("account", new InputElement("account", "Счёт", "9001234567"));
		Map<String, InputElement> unknown = new HashMap<String, InputElement>();
		unknown.put("account", new InputElement("account", "Счёт", "9000000000"));

		VerifyResult ok = client.verify(new Service(101), known);
		assertEquals(VerifyResultType.Ok, ok.getResultType());
		// Verify returns the name from the accounts file as its first data item.
		assertEquals("Иванов", ok.getDataItems()[0].getValue());
		assertEquals(VerifyResultType.NotFound, client.verify(new Service(101), unknown).getResultType());

		Operation bad = operation(41, Operation.FLAG_ONLINE);
		bad.setService(new Service(101));
		bad.getForm().put("account", "9000000000");
		assertEquals(ProcessingResultType.Error, client.process(bad).getType());
		// A declined payment is logged to declined.jsonl instead of payments.jsonl.
		assertTrue(text("declined.jsonl").contains("\"idOperation\":41"));
		// The account is the default 9001234567 set by operation(), which is known for service
		// 101.
		Operation good = operation(42, Operation.FLAG_ONLINE);
		good.setService(new Service(101));
		assertEquals(ProcessingResultType.Ok, client.process(good).getType());
		assertTrue(text("payments.jsonl").contains("\"idOperation\":42"));
	}
}

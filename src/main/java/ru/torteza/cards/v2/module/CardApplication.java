package ru.torteza.cards.v2.module;

import java.io.File;
import java.net.URL;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.slf4j.LoggerFactory;

import ru.torteza.cards.stub.EppStub;
import ru.torteza.cards.v2.connector.HostConnector;
import ru.torteza.cards.v2.connector.model.Currency;
import ru.torteza.cards.v2.model.CardModuleOptions;
import ru.torteza.cards.v2.model.PanFilterOptions;
import ru.torteza.cards.v2.module.conf.AdditionParams;
import ru.torteza.cards.v2.processor.PanFilterSimple;
import ru.torteza.hdw.dev.crd.CardReaderDriver;
import ru.torteza.hdw.dev.crd.CardReaderFactory;
import ru.torteza.io.serial.SerialPort;

/**
 * The card module built from {@code <workDir>/conf.xml}:
 *
 * <pre>
 * &lt;card-module&gt;
 *   &lt;host url="http://localhost:8091/card" timeout="30"/&gt;          card processing centre, timeout in s
 *   &lt;terminal id="10000001" merchant="900000000000001" currency="643"/&gt;
 *   &lt;card-reader name="CardReader" port="CARDREADER"/&gt;
 *   &lt;epp name="Epp" port="PINPAD"/&gt;                                 no epp: the module only reads cards
 *   &lt;timeouts card="60" pin="60" take="30"/&gt;                         seconds
 *   &lt;close-day&gt;&lt;day name="MON" time="23:30"/&gt;...&lt;/close-day&gt;
 *   &lt;params type="..."&gt;&lt;param name="..." value="..."/&gt;&lt;/params&gt;
 * &lt;/card-module&gt;
 * </pre>
 */
public class CardApplication {
	private static final Logger log = Logger.getLogger("cardmodule");

	private final CardReaderDevice cardReader;
	private final Epp epp;
	private final CardModuleManager manager;
	private final List<Thread> threads = new LinkedList<Thread>();

	public CardApplication(String workDir, EmergencyEventListener emergencyListener, CardModuleOptions options)
			throws Exception {
		File conf = new File(workDir, "conf.xml");
		Document doc = new SAXReader().read(conf);
		Element root = doc.getRootElement();

		Element h = root.element("host");
		// The host is checked first, so a file without it fails before any serial port is opened.
		if (h == null || h.attributeValue("url") == null) {
			throw new IllegalArgumentException("No <host url=...> in " + conf);
		}
		// The timeout is given in seconds and passed on in milliseconds: the default of 30 becomes
		// 30000.
		HostConnector host = new HostConnector(new URL(h.attributeValue("url")), 1000 * intAttr(h, "timeout", 30));
		log.info("Card processing centre: " + host.getUrl());

		Element t = root.element("terminal");
		// Without a terminal element, the terminal id and merchant stay null.
		String terminalId = t == null ? null : t.attributeValue("id");
		String merchant = t == null ? null : t.attributeValue("merchant");
		// The currency defaults to "643" only when the terminal element exists; without that
		// element, null goes to Currency.valueOf.
		Currency currency = Currency.valueOf(t == null ? null : t.attributeValue("currency", "643"));

		Element cr = root.element("card-reader");
		if (cr != null) {
			String name = cr.attributeValue("name", "CardReader");
			CardReaderDriver drv = CardReaderFactory.createDriver(name, new SerialPort(cr.attributeValue("port")),
					LoggerFactory.getLogger("cardreader"));
			cardReader = new CardReaderDevice(drv.getCardReader(), name);
			// The driver threads are only collected here; the application starts them through
			// getThreads.
			threads.addAll(drv.getThreads());
			log.info("Card reader: " + cardReader);
		} else {
			cardReader = null;
			log.info("No card reader");
		}

		Element e = root.element("epp");
		// Without an epp element, epp is null and isCardReaderOnly returns true.
		epp = e == null ? null : new EppStub(e.attributeValue("name", "Epp"), e.attributeValue("port"));
		log.info("PIN pad: " + epp);

		Element to = root.element("timeouts");
		// Each timeout is in seconds and defaults on its own; a blank attribute also takes the
		// default.
		int cardTimeout = to == null ? 60 : intAttr(to, "card", 60);
		int pinTimeout = to == null ? 60 : intAttr(to, "pin", 60);
		int takeTimeout = to == null ? 30 : intAttr(to, "take", 30);

		CloseDaySchedule schedule = new CloseDaySchedule();
		Element cd = root.element("close-day");
		if (cd != null) {
			for (Object o : cd.elements("day")) {
				Element d = (Element) o;
				// The day name is trimmed and upper-cased, so " mon " becomes MON; the time goes
				// to Time.parse unchanged.
				schedule.setTime(CloseDaySchedule.Day.valueOf(d.attributeValue("name").trim().toUpperCase()),
						CloseDaySchedule.Time.parse(d.attributeValue("time")));
			}
		}

		Map<String, AdditionParams> params = new LinkedHashMap<String, AdditionParams>();
		for (Object o : root.elements("params")) {
			Element p = (Element) o;
			Map<String, String> m = new LinkedHashMap<String, String>();
			for (Object po : p.elements("param")) {
				Element pe = (Element) po;
				// A repeated param name keeps its first position but takes the last value.
				m.put(pe.attributeValue("name"), pe.attributeValue("value"));
			}
			// A later params element with the same type replaces the earlier one.
			params.put(p.attributeValue("type"), new AdditionParams(p.attributeValue("type"), m));
		}

		PanFilterOptions pfo = options == null ? null : options.getPanFilterOptions();
		// The argument order differs from PanFilterOptions, where iin comes first.
		PanFilterSimple filter = pfo == null ? null
				: new PanFilterSimple(pfo.getValid(), pfo.getInvalid(), pfo.getCapture(), pfo.getIin());

		// The manager creates data/cardmodule under the work folder for the stan and the pending
		// reversal.
		manager = new CardModuleManager(host, cardReader, epp, new File(workDir, "data/cardmodule"), terminalId, merchant,
				currency, schedule, params, filter, cardTimeout, pinTimeout, takeTimeout, emergencyListener);
		log.info("Card module: " + manager);
	}

	private static int intAttr(Element e, String name, int def) {
		String v = e.attributeValue(name);
		// A blank value gives the default; a non-number throws NumberFormatException and stops
		// construction.
		return v == null || v.trim().isEmpty() ? def : Integer.parseInt(v.trim());
	}

	/** Null when there is none */
	public ModuleDevice getCardReader() {
		return cardReader;
	}

	/** Null when there is none */
	public ModuleDevice getEpp() {
		return epp;
	}

	public CardModuleManager getManager() {
		return manager;
	}

	/** True without a PIN pad: cards can be read, no operation can be sent */
	public boolean isCardReaderOnly() {
		return epp == null;
	}

	/** Threads of the devices, to be started by the application */
	public List<Thread> getThreads() {
		// Read-only view; the list itself is filled only in the constructor.
		return Collections.unmodifiableList(threads);
	}
}

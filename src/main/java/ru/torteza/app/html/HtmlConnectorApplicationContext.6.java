package ru.torteza.app.html;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import org.apache.log4j.Logger;
import org.json.JSONObject;
import ru.torteza.app.context.ApplicationContext;
import ru.torteza.app.html.connector.InterfaceNotifier;
import ru.torteza.app.html.connector.model.Connector;
import ru.torteza.app.html.connector.utils.ConnectorStateController;
import ru.torteza.app.html.connector.websocket.WebSocketConnectListener;
import ru.torteza.app.state.StateFacade;
import ru.torteza.app.state.TerminalState;
import ru.torteza.application.collection.MoneyCollectionHandler;
import ru.torteza.hardware.device.cashin.validator.status.ValidatorStatusListener;
import ru.torteza.hardware.device.print.queue.PrinterQueue;
import ru.torteza.hardware.device.print.status.PrinterStatusObserver;
import ru.torteza.operation.Operation;
import ru.torteza.reference.point.ServerUser;
import ru.torteza.srv.api.event.Event;
import ru.torteza.srv.api.event.EventType;
import ru.torteza.srv.connector.ClientInterface;
import ru.torteza.system.util.OsDetector;
import ru.torteza.system.util.network.NetObserver;
import ru.torteza.system.util.network.RemoteStatusObserver;

public class HtmlConnectorApplicationContext implements ApplicationContext,
		NetObserver, RemoteStatusObserver, PrinterStatusObserver,
		ValidatorStatusListener {
	private Logger log;

	private PrinterQueue printerQueue;

	private ClientInterface clientInterface;

	private InterfaceNotifier notifier;

	private TerminalState currentState;

	private MoneyCollectionHandler cashCollectionHandler;
	private MoneyCollectionHandler coinCollectionHandler;

	private ServerUser menuUser;

	/**
	 * Inner (non-static) class: it reads and writes the outer context's fields, so those must be
	 * set before any callback arrives.
	 */
	private class LocalConnector implements Connector, WebSocketConnectListener {

		/**
		 * Built once, when the connector is created, from whatever notifier, connector and log
		 * hold at that moment; values assigned to them later are not seen by this controller.
		 */
		ConnectorStateController csController =  new ConnectorStateController(notifier, connector, clientInterface, log);

		@Override
		public void onState() {

			// Re-read on each request and stored in the outer field, so currentState always
			// reflects the last state sent to the interface, or null if none was available.
			currentState = StateFacade.getState();
			if (currentState != null) {
				log.info("Отправка состояния терминала: " + currentState);
				// The error code and warning mask are sent along with the previous connector state
				// as text.
				notifier.onState(currentState.getErrorCode(),
						currentState.getWarningMask(),
						csController.getPrevios().toString());
			} else {
				log.error("Невозможно получить состояние терминала");
			}
		}

		@Override
		public void onSendEvent(String events, String message) {

			try {
				EventType ev = null;

				// Matching ignores case because the name is lower-cased first, so "Start" and
				// "START" both map to EventType.Start. A null name throws here and is reported as
				// result code 1.
				String event = events.toLowerCase();
				if ("start".equals(event)) {
					ev = EventType.Start;
				} else if ("softwarefault".equals(event)) {
					ev = EventType.SoftwareFault;
				} else if ("numberfault".equals(event)) {
					ev = EventType.NumberFault;
				} else if ("servicemenulogin".equals(event)) {
					ev = EventType.ServiceMenuLogin;
				} else if ("kkmevent".equals(event)) {
					ev = EventType.KkmEvent;
				} else if ("referenceevent".equals(event)) {
					ev = EventType.ReferenceEvent;
				} else if ("moneycollection".equals(event)) {
					ev = EventType.MoneyCollection;
				} else if ("voidmoneycollection".equals(event)) {
					ev = EventType.VoidMoneyCollection;
				} else if ("updatefault".equals(event)) {
					ev = EventType.UpdateFault;
				} else if ("promotercontrol".equals(event)) {
					ev = EventType.PromoterControl;
				} else if ("searchservice".equals(event)) {
					ev = EventType.SearchService;
				} else if ("jamm".equals(event)) {
					ev = EventType.Jamm;
				} else if ("calibrationfault".equals(event)) {
					ev = EventType.CalibrationFault;
				} else if ("update".equals(event)) {
					ev = EventType.Update;
				} else if ("warning".equals(event)) {
					ev = EventType.Warning;
				}

				// Unknown names reach the server as nothing: the request is answered with result
				// code 1 instead.
				if (ev == null)
					throw new Exception("Event not found");

				log.info("Отсылаю событие на сервер: event - " + event
						+ " message - " + message);
				clientInterface.sendEvent(new Event(ev, message));

				// Code 0 is reported only after sendEvent returns without throwing; any exception
				// on the way gives code 1 under the same "sendevent" key.
				notifier.onlyResultCode(0, "sendevent");

			} catch (Exception ex) {
				log.error("Сбой отправки события: " + ex.getMessage());
				notifier.onlyResultCode(1, "sendevent");
			}

		}

		@Override
		public void onServiceMenu(String login, String password,
				String button, Map<String, String> params) {

			try {

				log.info("Запрашиваем аутентификацию");

				// Credentials are checked before any button is handled; if this throws, no action
				// runs and the client gets error 30583.
				smc.validUser(login, password);

				if ("cashmoneycollection".equals(button)) {
					log.info("Запрошена инкасация купюроприемника");
					smc.onCashMoneyCollection();
				} else if ("coinmoneycollection".equals(button)) {
					log.info("Запрошена инкасация монетоприемника");
					smc.onCoinMoneyCollection();
				} else if ("rebootterminal".equals(button)) {
					log.info("Запрошена перезагрузка терминала");
					smc.onRebootTerminal();
				} else if ("poweroffterminal".equals(button)) {
					log.info("Запрошено выключение терминала");
					smc.onPowerOffTerminal();
				} else if ("restartsoftware".equals(button)) {
					log.info("Запрошена перезагрузка софта");
					smc.onRestartSoftware();
				} else if ("closesoftware".equals(button)) {
					log.info("Запрошено выключение софта");
					smc.onCloseSoftware();
				} else if ("testprinter".equals(button)) {
					log.info("Запрошен тест принтера");
					smc.onTestPrinter();
				} else if ("testnetwork".equals(button)) {
					log.debug("Запрошен тест сети");
					smc.onTestNetwork();
				} else if ("networkupdate".equals(button)) {
					log.debug("Запрошено обновление по сети");
					smc.onNetworkUpdate();
				} else if ("localupdate".equals(button)) {
					log.debug("Запрошено локальное обновление");
					// Parameters arrive by position as param1..param4; a missing key yields null
					// and fails in whichever call receives it.
					smc.localupdate(params.get("param1"));
				} else if ("checkdealerbalance".equals(button)) {
					log.info("Запрошен баланс дилера");
					smc.onCheckDealerBalance();
				} else if ("startconfig".equals(button)) {
					log.info("Запрошен запуск конфигуратора");
					smc.onStartConfig();
				} else if ("requestmoneycollections".equals(button)) {
					log.info("Запрошены инкассации с сервера");
					smc.onRequestMoneyCollections();
				} else if ("printmoneycollections".equals(button)) {
					// A missing or non-numeric param1 throws NumberFormatException and is reported
					// as error 30583.
					int n = Integer.parseInt(params.get("param1"));
					log.info("Запрошена печать инкасации №" + n);

					smc.onPrintMoneyCollections(n);
				} else if ("status".equals(button)) {
					log.info("Запрошен статус");
					smc.getStatus();
				} else if ("xreport".equals(button)) {
					log.info("Запрошен X-отчет");
					smc.onReportX();
				} else if ("zreport".equals(button)) {
					log.info("Запрошен Z-отчет");
					smc.onReportZ();
				} else if ("zreportservice".equals(button)) {
					log.info("Запрошен сервисный Z-отчет");
					smc.onReportZService();
				} else if ("zreportmem".equals(button)) {
					log.info("Запрошен Z-отчет из памяти");
					smc.onReportZMem();
				} else if ("reportbyrange".equals(button)) {
					log.info("Запрошен отчет из за период");

					// Dates must be in day.month.year form, e.g. "05.03.2021"; a new formatter is
					// made per call because SimpleDateFormat is not thread-safe.
					Date start = new SimpleDateFormat("dd.MM.yyyy").parse(params
							.get("param1"));
					Date stop = new SimpleDateFormat("dd.MM.yyyy").parse(params
							.get("param2"));
					// Anything other than "true" (ignoring case), including a missing value,
					// parses as false.
					boolean d = Boolean.parseBoolean(params.get("param3"));
					String ui = params.get("param4");

					smc.onReportByRange(start, stop, d, ui);
				} else if ("validuser".equals(button)) {
					log.info("Запрошена проверка пользователя");
					// Success is reported to the interface before the login event is sent, so a
					// failing sendEvent still leaves code 0 reported, followed by error 30583.
					notifier.onlyResultCode(0, button);
					clientInterface.sendEvent(new Event(
							EventType.ServiceMenuLogin, "login="
									+ menuUser.getLogin() + ",fio="
									+ menuUser.getFio()));
				} else if ("calibrate".equals(button)) {
					log.info("Вызвать калибровщик");
					smc.onCalibrate();
				} else if ("getos".equals(button)) {
					log.info("Запрос типа ОС");
					JSONObject result = new JSONObject();
					result.put("os", OsDetector.current());
					notifier.onServiceMenu("getos", result);
				} else if ("logs".equals(button)) {
					log.info("Запрошены логи");
					smc.onLogs();
				} else if ("opencontrolpanel".equals(button)) {
					log.info("Запрошено открытие панели управления");
					smc.onOpenControlPanel();
				} else if ("getcash".equals(button)) {
					log.info("Запрос наличности в терминале");
					smc.getCash(cashCollectionHandler.getBox(),
							coinCollectionHandler.getBox());
				} else if ("testpay".equals((button))) {
					log.info("Запрос тестовой продажи");
					smc.onTestPay();
				} else if ("confirm".equals((button))) {
					log.info("Подтверждение согласия");
					smc.confirm(Boolean.parseBoolean(params.get("param1")));
				} else if ("visiblekkm".equals((button))) {
					log.info("Запрос видимости вкладки KKM");
					smc.visibleKKMPanel(login, password);
				} else if ("modeminfo".equals(button)) {
					log.info("Запрос информации о модеме");
					smc.onModemInfo();
				} else
					throw new Exception(
							"The requested function is not available in the service menu");

			} catch (Exception ex) {
				log.error("Ошибка вызова сервисного меню", ex);
				// Every service-menu failure, including an unknown button, uses this one error
				// code with the exception message.
				notifier.onError(30583, ex.getMessage());
			}

		}

		@Override
		public void onCheckCopy(long idOperation, String pin) {

			log.info("Запрос копии чека: oper=" + idOperation + ",pin=" + pin);

			try {
				Operation op = clientInterface.checkCopy(idOperation, pin);
				log.info("Получен результат: " + op);

				// A null reply counts as a failure and uses the same error code as an exception.
				if (op == null) {
					log.error("Вернулся пустой ответ");
					notifier.onError(26214, "Error printing a check copy");
				} else {

					// The operation is adjusted before printing; the log line below shows the
					// fields it then carries.
					fixOperation(op);

					log.info("Views=" + op.getViews() + ", titles="
							+ op.getTitles() + ", form=" + op.getForm()
							+ ", point=" + op.getPoint() + ", dealer="
							+ op.getDealer());

					printerQueue.print(op);
					// Success means the copy was handed to the printer queue, not that printing
					// finished.
					notifier.onlyResultCode(0, "checkcopy");
				}

			} catch (Exception ex) {
				log.error("Ошибка печати копии чека", ex);
				notifier.onError(26214, "Error printing a check copy: "
						+ ex.getMessage());
			}

		}

	}

	private ServiceMenuConnector smc;

}

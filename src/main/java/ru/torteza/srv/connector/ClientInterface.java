package ru.torteza.srv.connector;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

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
import ru.torteza.reference.service.Service;
import ru.torteza.service.comission.PaymentSource;
import ru.torteza.srv.api.cbc.ActivationResult;
import ru.torteza.srv.api.cbc.ActivationResultType;
import ru.torteza.srv.api.cbc.CashBackCardInterface;
import ru.torteza.srv.api.cbc.CbcStatus;
import ru.torteza.srv.api.event.Event;
import ru.torteza.srv.api.fcontroller.FiscalControllerState;
import ru.torteza.srv.api.fiscalinfo.FiscalInfo;
import ru.torteza.srv.api.iface.NetworkDevice;
import ru.torteza.srv.api.modem.ModemState;
import ru.torteza.srv.api.network.NetworkStatistics;
import ru.torteza.srv.api.operation.ProcessingResult;
import ru.torteza.srv.api.operation.ProcessingResultType;
import ru.torteza.srv.api.oth.Demand;
import ru.torteza.srv.api.oth.FindOperationResult;
import ru.torteza.srv.api.request.RequestResult;
import ru.torteza.srv.api.status.DeviceStatus;
import ru.torteza.srv.api.status.UpdateState;
import ru.torteza.srv.api.verify.VerifyResult;
import ru.torteza.srv.connector.ws.stub.BonusResult;
import ru.torteza.srv.connector.ws.stub.BoxAmount;
import ru.torteza.srv.connector.ws.stub.BoxInfo;
import ru.torteza.srv.connector.ws.stub.BoxStatus;
import ru.torteza.srv.connector.ws.stub.EncashmentResult;
import ru.torteza.srv.connector.ws.stub.HoldResponse;
import ru.torteza.srv.queue.Queue;

/**
 * Клиентская сторона обмена с сервером для модулей приложения. Сведения, которые не требуют
 * ответа (события, статусы, инкассации, платежи без онлайн-проведения и т.п.), кладутся в
 * очередь {@link Queue} и уходят на сервер с {@link ru.torteza.application.QueueAgent}; запросы,
 * которым нужен ответ (проверка номера, онлайн-проведение, онлайн-запросы, гашение карт сдачи и
 * т.п.), сразу передаются серверу через {@link ServerInterface}.
 */
public class ClientInterface implements CashBackCardInterface {

	/**
	 * Same "net" logger as HttpConnector, so queue-side and wire-side messages end up in one
	 * category.
	 */
	private static final Logger log = Logger.getLogger("net");

	private final ServerInterface server;
	private final Queue queue;
	/** Работа с эмулятором купюроприёмника (операции отправляются как обычно, сервер видит тип устройства) */
	private final boolean cashEmulator;

	/**
	 * Both server and queue are required; a null fails here rather than on the first send.
	 */
	public ClientInterface(ServerInterface server, Queue queue, boolean cashEmulator) {
		if (server == null) {
			throw new IllegalArgumentException("Нуждаюсь в ServerInterface");
		}
		if (queue == null) {
			throw new IllegalArgumentException("Нуждаюсь в Queue");
		}
		this.server = server;
		this.queue = queue;
		this.cashEmulator = cashEmulator;
	}

	public Queue getQueue() {
		return queue;
	}

	// ---- через очередь

	public void sendEvent(Event event) {
		queue.putEvent(event);
	}

	public void sendStatus(DeviceStatus status) {
		queue.putDeviceStatus(status);
	}

	public void send(DeviceInfo info) {
		queue.putDeviceInfo(info);
	}

	/**
	 * Проводит операцию. Одиночная операция с флагом онлайн-проведения (0x10) сразу отправляется
	 * серверу, и результат зависит от его ответа; остальные операции, в том числе групповые,
	 * ставятся в очередь и считаются принятыми.
	 *
	 * @throws ConnectorException при сбое связи во время онлайн-проведения
	 */
	public ProcessingResult process(Operation operation) throws ConnectorException {
		// A null operation yields an Error result rather than an exception, and nothing is queued
		// or sent.
		if (operation == null) {
			return new ProcessingResult(ProcessingResultType.Error, "no operation");
		}
		// The emulator flag adds only this log line; routing below is the same for real and
		// emulated cash.
		if (cashEmulator) {
			log.info("Операция с эмулятора купюроприёмника: " + operation);
		}
		// Checked before the online flag, so a group operation always goes to the queue whatever
		// its flags.
		if (operation instanceof GroupOperation) {
			return queue.putGroupOperation((GroupOperation) operation);
		}
		// Flag clear means queue and accept; the queue's own result is returned unchanged.
		if ((operation.getFlags() & Operation.FLAG_ONLINE) == 0) {
			return queue.putOperation(operation);
		}
		log.info("Онлайн-проведение операции " + operation);
		// A single-element array: the server call takes a batch and answers with one state per
		// operation.
		OperationState[] states = server.processWithResult(new Operation[] {operation});
		// HttpConnector turns an absent result into an empty array, so no state here counts as a
		// failed exchange, never as success.
		if (states.length == 0) {
			throw new ConnectorException("Сервер не вернул состояние операции");
		}
		OperationState os = states[0];
		// Both id and check number must match; a state for another operation raises an exception
		// instead of being reported as this one's outcome.
		if (os.getIdOperation() != operation.getIdOperation() || os.getCheck() != operation.getCheckNumber()) {
			throw new ConnectorException("Состояние чужой операции: " + os);
		}
		// Zero means accepted; any other code becomes an Error whose text carries it, e.g. code 7
		// gives "error=7".
		if (os.getError() == 0) {
			return new ProcessingResult(ProcessingResultType.Ok);
		}
		return new ProcessingResult(ProcessingResultType.Error, "error=" + os.getError());
	}

	/**
	 * Ставит групповую операцию в очередь.
	 */
	public void sendGroupOperation(GroupOperation operation) {
		if (cashEmulator) {
			log.info("Операция с эмулятора купюроприёмника: " + operation);
		}
		// Unlike process, the queue's result is dropped here.
		queue.putGroupOperation(operation);
	}

	/**
	 * @return false, если инкассацию не удалось записать на диск
	 */
	public boolean sendMoneyCollection(MoneyCollection collection) {
		return queue.putMoneyCollection(collection);
	}

	public void sendStatistics(Statistics statistics) {
		queue.putStatistics(statistics);
	}

	public void sendAdvStatistics(List<AdvStatistic> statistics) {
		// A null list is ignored; each element becomes its own queue entry.
		if (statistics != null) {
			for (AdvStatistic s : statistics) {
				queue.putAdvStatistic(s);
			}
		}
	}

	public void sendCloseDayReport(CloseDayReport report) {
		queue.putCloseDayReport(report);
	}

	public void sendZReportInfo(ZReportInfo info) {
		queue.putZReportInfo(info);
	}

	public void sendModemState(ModemState state) {
		queue.setModemState(state);
	}

	public void sendFiscalControllerState(FiscalControllerState state) {
		queue.setFiscalControllerState(state);
	}

	public void sendFiscalInfo(FiscalInfo info) {
		queue.setFiscalInfo(info);
	}

	public void sendNetworkDevices(NetworkDevice[] devices) {
		queue.setNetworkDevices(devices);
	}

	public void sendNetworStatistics(NetworkStatistics statistics) {
		queue.putNetworkStatistics(statistics);
	}

	/**
	 * @param space свободное место на диске, Мб
	 */
	public void sendSpace(int space) {
		queue.setDiskSpace(space);
	}

	public void sendEncashmentResult(EncashmentResult result) {
		queue.putEncashmentResult(result);
	}

	public void sendDispenserBoxInfo(BoxInfo info) {
		queue.putDispenserBoxInfo(info);
	}

	public void sendDispenserBoxAmount(BoxAmount amount) {
		queue.putDispenserBoxAmount(amount);
	}

	public void sendDispenserBoxStatus(BoxStatus status) {
		queue.putDispenserBoxStatus(status);
	}

	public void sendUpdateStatus(UpdateState state) {
		queue.putUpdateState(state);
	}

	public void putDemand(Demand demand) {
		queue.putDemand(demand);
	}

	// ---- онлайн

	/**
	 * @return время сервера
	 */
	public Date ping() throws ConnectorException {
		return server.ping();
	}

	/**
	 * Онлайн-проверка номера (реквизитов) платежа.
	 */
	public VerifyResult verify(Service service, Map<String, InputElement> data) throws ConnectorException {
		// service must be non-null; its id is read before anything is sent.
		log.info("Проверка номера, услуга " + service.getId());
		return server.verify(service.getId(), data);
	}

	/**
	 * Проверка номера по требованию, тем же запросом к серверу, что и {@link #verify}.
	 */
	public VerifyResult forceVerify(Service service, Map<String, InputElement> data) throws ConnectorException {
		// Only this log line tells it apart from verify.
		log.info("Принудительная проверка номера, услуга " + service.getId());
		return server.verify(service.getId(), data);
	}

	/**
	 * Онлайн-запрос расширенного модуля ввода.
	 */
	public Response<Data> request(RequestData data)
			throws ru.torteza.input.model.advanced.actions.request.ConnectorException {
		// The input module has its own ConnectorException; message and cause are carried over so
		// the underlying failure is kept.
		try {
			return server.request(data);
		} catch (ConnectorException ex) {
			throw new ru.torteza.input.model.advanced.actions.request.ConnectorException(ex.getMessage(), ex);
		}
	}

	/**
	 * Онлайн-запрос динамической формы услуги. Запрос всегда выполняется сразу, признак sync
	 * оставлен для совместимости вызовов.
	 */
	public RequestResult request(Service service, Map<String, InputElement> data, boolean sync) throws ConnectorException {
		return server.request(service.getId(), data);
	}

	public HoldResponse hold(String session, PaymentSource paymentSource, Sum sum, short idService, String pma, String token,
			Map<String, InputElement> attr) throws ConnectorException {
		HoldResponse res = server.hold(session, paymentSource, sum, idService, pma, token, attr);
		// A null answer becomes an exception, so callers never get a null hold response.
		if (res == null) {
			throw new ConnectorException("Пустой ответ на блокировку суммы");
		}
		return res;
	}

	public FindOperationResult findOperation(Short point, Integer checkNumber, String date, String account, Integer sum)
			throws ConnectorException {
		return server.findOperation(point, checkNumber, date, account, sum);
	}

	public FindOperationResult findOperationAdv(String checkNumber, String date, String account, Integer sum)
			throws ConnectorException {
		return server.findOperationAdv(checkNumber, date, account, sum);
	}

	/**
	 * @return операция для копии чека или null, если она не найдена
	 */
	public Operation checkCopy(long idOperation, String pin) throws ConnectorException {
		return server.checkCopy(idOperation, pin);
	}

	/**
	 * @return инкассации, известные серверу
	 */
	public MoneyCollection[] getCollections() throws ConnectorException {
		return server.getCollections();
	}

	/**
	 * Гасит карту сдачи на сервере; принятое гашение подтверждается серверу через очередь.
	 */
	@Override
	public ActivationResult acivateCashBackCard(String pin, Sum sum, Sum allowed, int requestNumber) throws ConnectorException {
		// A null answer throws before anything is queued.
		ActivationResult res = server.activateCashBackCard(pin, sum, allowed, requestNumber);
		if (res == null) {
			throw new ConnectorException("Пустой ответ на гашение карты сдачи");
		}
		// Only a successful redemption is queued for confirmation; other results go back to the
		// caller with no queue entry.
		if (res.getError() == ActivationResultType.Ok) {
			// The remaining balance and the server operation id come from the answer; the last
			// field is left null.
			queue.putCbcState(new CbcStatus(pin, res.getRest(), res.getIdOperation(), res.getError(), null));
		}
		return res;
	}

	/**
	 * @return баланс пользователя сервисного меню
	 */
	public Long getBalance(int idUser) throws ConnectorException {
		return server.getBalance(idUser);
	}

	public BonusResult registerBonus(String account, int idBonus, int sum, Date date) throws ConnectorException {
		return server.registerBonus(account, idBonus, sum, date);
	}

	public int useBonus(String account) throws ConnectorException {
		return server.useBonus(account);
	}

	public int getPaymentsAmount(String account, int idService, short idPoint, int idPromo, long paymentSum, Date date)
			throws ConnectorException {
		return server.getPaymentsAmount(account, idService, idPoint, idPromo, paymentSum, date);
	}
}

package ru.torteza.srv.connector;

import java.util.Date;
import java.util.Map;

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
 * Обмен с сервером процессинга. Методы отправки данных возвращают true, если сервер принял данные,
 * и false при отказе сервера; сбой связи или протокола - {@link ConnectorException}. С каждым
 * ответом сервер сообщает удалённый статус автомата и версию справочников, которые передаются
 * наблюдателям; наблюдатели связи узнают об успехе или сбое каждого обращения.
 */
public interface ServerInterface {

	/**
	 * The interface offers no way to remove observers once they are added.
	 */
	void addRemoteStatusObserver(RemoteStatusObserver observer);

	void addRefVersionObserver(RefVersionObserver observer);

	void addNetObserver(NetObserver observer);

	void addBannerObserver(BannerObserver observer);

	/**
	 * Проверяет доступность адресов сервера и переходит на первый доступный.
	 */
	void checkServerAddresses();

	/**
	 * @return время сервера
	 */
	Date ping() throws ConnectorException;

	References getReferences() throws ConnectorException;

	/**
	 * Batch methods send the whole array in one call; the single result covers all elements.
	 */
	boolean sendSystemInfo(SystemInfo[] infos) throws ConnectorException;

	boolean sendEnvRiskFactors(EnvRiskFactors factors) throws ConnectorException;

	boolean sendEvents(Event[] events) throws ConnectorException;

	/**
	 * ZReportInfo is encoded by its fields serial, number, date and text.
	 */
	boolean sendZReportInfos(ZReportInfo[] infos) throws ConnectorException;

	boolean sendDeviceInfo(DeviceInfo[] infos) throws ConnectorException;

	boolean sendStatuses(DeviceStatus[] statuses) throws ConnectorException;

	boolean sendBoxInfos(BoxInfo[] infos) throws ConnectorException;

	boolean sendBoxStatuses(BoxStatus[] statuses) throws ConnectorException;

	boolean sendBoxAmounts(BoxAmount[] amounts) throws ConnectorException;

	/**
	 * Проводит операции; состояния возвращаются в порядке операций.
	 */
	OperationState[] processWithResult(Operation[] operations) throws ConnectorException;

	boolean processGroup(GroupOperation[] operations) throws ConnectorException;

	boolean sendMoneyCollection(MoneyCollection[] collections) throws ConnectorException;

	boolean sendStatistics(Statistics[] statistics) throws ConnectorException;

	/**
	 * Statistics here are for advertising, separate from the validator statistics above.
	 */
	boolean sendAdvStatistics(AdvStatistic[] statistics) throws ConnectorException;

	boolean registerSales(SaleConfirm[] confirms) throws ConnectorException;

	boolean sendModemState(ModemState state) throws ConnectorException;

	boolean sendFiscalControllerState(FiscalControllerState state) throws ConnectorException;

	boolean sendFiscalInfoState(FiscalInfo info) throws ConnectorException;

	boolean sendNetworkDevices(NetworkDevice[] devices) throws ConnectorException;

	boolean commandConfirm(CommandResult[] results) throws ConnectorException;

	boolean sendEncashmentResult(EncashmentResult result) throws ConnectorException;

	/**
	 * @param space свободное место на диске, Мб
	 */
	boolean sendSpace(int space) throws ConnectorException;

	boolean sendJamm(JammInfo[] jamms) throws ConnectorException;

	boolean sendNetworkStatistics(NetworkStatistics[] statistics) throws ConnectorException;

	boolean sendActivateStatus(CbcStatus[] statuses) throws ConnectorException;

	boolean sendUpdateState(UpdateState state) throws ConnectorException;

	boolean demand(Demand[] demands) throws ConnectorException;

	boolean sendCloseDayReports(CloseDayReport[] reports) throws ConnectorException;

	/**
	 * Онлайн-проверка номера (реквизитов) платежа по услуге.
	 */
	VerifyResult verify(int idService, Map<String, InputElement> data) throws ConnectorException;

	/**
	 * Онлайн-запрос расширенного модуля ввода.
	 */
	Response<Data> request(RequestData data) throws ConnectorException;

	/**
	 * Онлайн-запрос динамической формы услуги.
	 */
	RequestResult request(int idService, Map<String, InputElement> data) throws ConnectorException;

	/**
	 * idService is a short here but an int in verify and request, so callers must narrow it.
	 */
	HoldResponse hold(String session, PaymentSource paymentSource, Sum sum, short idService, String pma, String token,
			Map<String, InputElement> attr) throws ConnectorException;

	/**
	 * The criteria are boxed, so a caller may pass null for any of them. The sum is an Integer,
	 * not a Sum.
	 */
	FindOperationResult findOperation(Short point, Integer checkNumber, String date, String account, Integer sum)
			throws ConnectorException;

	/**
	 * This differs from findOperation in taking the check number as text and having no point.
	 */
	FindOperationResult findOperationAdv(String checkNumber, String date, String account, Integer sum)
			throws ConnectorException;

	/**
	 * @return операция для печати копии чека или null, если операция с таким номером и ПИН-кодом
	 *         не найдена
	 */
	Operation checkCopy(long idOperation, String pin) throws ConnectorException;

	MoneyCollection[] getCollections() throws ConnectorException;

	/**
	 * Both the amount and the allowed limit are Sum values; requestNumber is passed through as
	 * given.
	 */
	ActivationResult activateCashBackCard(String pin, Sum sum, Sum allowed, int requestNumber) throws ConnectorException;

	/**
	 * @return баланс пользователя сервисного меню
	 */
	Long getBalance(int idUser) throws ConnectorException;

	/**
	 * The bonus sum is an int here, while getPaymentsAmount takes a long payment sum.
	 */
	BonusResult registerBonus(String account, int idBonus, int sum, Date date) throws ConnectorException;

	/**
	 * Списывает накопленные бонусы счёта.
	 *
	 * @return списанные бонусы
	 */
	int useBonus(String account) throws ConnectorException;

	/**
	 * @return число платежей по счёту и услуге в точке, учитываемых промо-акцией
	 */
	int getPaymentsAmount(String account, int idService, short idPoint, int idPromo, long paymentSum, Date date)
			throws ConnectorException;
}

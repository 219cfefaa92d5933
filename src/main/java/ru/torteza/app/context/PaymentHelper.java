package ru.torteza.app.context;

import java.util.Date;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.log4j.Logger;

import i18n.B;
import ru.torteza.app.DaemonVersion;
import ru.torteza.app.session.Pack;
import ru.torteza.app.session.Payment;
import ru.torteza.app.session.Session;
import ru.torteza.cash.CashFactory;
import ru.torteza.cash.Keeper;
import ru.torteza.cash.Sum;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.gui.utils.menu.GroupByMenuItemVisitor;
import ru.torteza.gui.utils.menu.MenuUtils;
import ru.torteza.gui.utils.menu.MenuVisitor;
import ru.torteza.hardware.device.print.PrinterType;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.StoreHelper;
import ru.torteza.module.ModuleFactory;
import ru.torteza.module.ModuleHelper;
import ru.torteza.module.PackUtility;
import ru.torteza.module.RedirectProxy;
import ru.torteza.module.Restorable;
import ru.torteza.module.completive.CompletiveModule;
import ru.torteza.module.ending.EndingModule;
import ru.torteza.module.input.DescriptionException;
import ru.torteza.module.input.Environment;
import ru.torteza.module.input.InputModule;
import ru.torteza.module.input.InputModuleFactory;
import ru.torteza.module.input.ModuleInitException;
import ru.torteza.module.payment.PaymentModule;
import ru.torteza.module.payout.PayoutModule;
import ru.torteza.module.present.PresentModule;
import ru.torteza.module.print.PrintModule;
import ru.torteza.module.processing.ProcessingModule;
import ru.torteza.module.reinit.ReinitModule;
import ru.torteza.operation.ChildOperation;
import ru.torteza.operation.GroupOperation;
import ru.torteza.operation.Operation;
import ru.torteza.provider.ProviderType;
import ru.torteza.reference.ReferenceException;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.service.ProcessingType;
import ru.torteza.reference.service.Service;
import ru.torteza.reference.service.ServiceType;
import ru.torteza.sequence.SequenceManager;
import ru.torteza.service.comission.Commission;
import ru.torteza.service.comission.SumResult;
import ru.torteza.srv.api.event.Event;
import ru.torteza.srv.api.event.EventType;
import ru.torteza.srv.connector.ClientInterface;
import ru.torteza.system.util.PinCodeGenerator;

/**
 * Запуск платежа (окружение, модули, пакет сессии, модуль ввода), преобразование пакета сессии
 * в операции для сервера и формирование платежей по деньгам, оставшимся в сессии после
 * прерывания работы.
 */
public class PaymentHelper {

	private static final Logger log = Logger.getLogger("pay");

	private static final Random random = new Random();

	private static String feHash;

	private PaymentHelper() {
	}

	/**
	 * Запускает платеж по пункту меню: создает окружение с модулями цепочки платежа (модули
	 * услуги заменяют переданные по умолчанию), начинает новый пакет в сессии и запускает
	 * модуль ввода услуги. При ошибке запуска показывает сообщение и возвращает в parent.
	 */
	public static void run(MenuItem menuItem, ApplicationContext context, Locale locale, Restorable parent,
			PaymentModule paymentModule, PayoutModule payoutModule, ProcessingModule processingModule,
			PrintModule printModule, EndingModule endingModule, ReinitModule reinitModule,
			PresentModule presentModule, CompletiveModule completiveModule, boolean printerError,
			Map<String, Object> data, RedirectProxy redirectProxy) {
		if (menuItem == null || menuItem.getService() == null) {
			log.error("Не задана услуга для запуска платежа");
			return;
		}
		Service service = menuItem.getService();
		log.info("Start payment: " + service.getName() + ", id=" + service.getId());
		Environment env = createEnvironment(menuItem, context, locale, paymentModule, payoutModule,
				processingModule, printModule, endingModule, reinitModule, presentModule, completiveModule,
				printerError, data, redirectProxy);
		startPack();
		start(InputModuleFactory.getModule(service.getProviderType()), env, context, parent,
				service.getName() + "," + service.getId());
	}

	/**
	 * Запускает модуль ввода провайдера (служебные модули без пункта меню).
	 */
	public static void run(ProviderType type, ApplicationContext context, Locale locale, Restorable parent,
			PaymentModule paymentModule, PayoutModule payoutModule, ProcessingModule processingModule,
			PrintModule printModule, EndingModule endingModule, ReinitModule reinitModule,
			PresentModule presentModule, CompletiveModule completiveModule, boolean printerError,
			Map<String, Object> data, RedirectProxy redirectProxy) {
		log.info("Start provider: " + type);
		Environment env = createEnvironment(menuItem(type), context, locale, paymentModule, payoutModule,
				processingModule, printModule, endingModule, reinitModule, presentModule, completiveModule,
				printerError, data, redirectProxy);
		startPack();
		start(InputModuleFactory.getModule(type), env, context, parent, String.valueOf(type));
	}

	/**
	 * Пункт меню первой услуги поставщика этого типа (модули ввода берут из него услугу); null - в
	 * меню такой услуги нет.
	 */
	private static MenuItem menuItem(final ProviderType type) {
		final MenuItem[] found = new MenuItem[1];
		MenuUtils.processMenu(new MenuVisitor() {
			@Override
			public void visitItem(MenuItem item, ServiceType group) {
				if (found[0] == null && item.getService() != null && item.getService().getProviderType() == type) {
					found[0] = item;
				}
			}
		});
		return found[0];
	}

	private static Environment createEnvironment(MenuItem menuItem, ApplicationContext context, Locale locale,
			PaymentModule paymentModule, PayoutModule payoutModule, ProcessingModule processingModule,
			PrintModule printModule, EndingModule endingModule, ReinitModule reinitModule,
			PresentModule presentModule, CompletiveModule completiveModule, boolean printerError,
			Map<String, Object> data, RedirectProxy redirectProxy) {
		Environment env = new Environment();
		env.setMenuItem(menuItem);
		env.setLocale(locale == null ? Locale.getDefault() : locale);
		env.setDealer(ModuleHelper.getDealer());
		env.setPoint(ModuleHelper.getPoint());
		env.setPaymentSystem(ModuleHelper.getPaymentSystem());
		try {
			env.setPromos(ReferenceManager.getInstance().getPromos());
		} catch (ReferenceException e) {
			log.error("Нет справочника акций", e);
		}
		env.setPrinterError(printerError);
		env.setInitData(data == null ? new java.util.HashMap<String, Object>() : data);
		env.setRedirectProxy(redirectProxy);
		if (menuItem != null) {
			GroupByMenuItemVisitor visitor = new GroupByMenuItemVisitor(menuItem);
			MenuUtils.processMenu(visitor);
			env.setServiceType(visitor.getServiceType());
		}
		Date now = new Date();
		env.setAllowedNotes(getAllowedUnits(menuItem, CashUnit.BILL, now));
		env.setAllowedCoins(getAllowedUnits(menuItem, CashUnit.COIN, now));
		env.setPaymentModule(ModuleFactory.createPaymentModule(context, menuItem, paymentModule));
		env.setPayoutModule(ModuleFactory.createPayoutModule(context, menuItem, payoutModule));
		env.setProcessingModule(ModuleFactory.createProcessingModule(context, menuItem, processingModule));
		env.setPrintModule(ModuleFactory.createPrintModule(context, menuItem, printModule));
		env.setEndingModule(ModuleFactory.createEndingModule(context, menuItem, endingModule));
		env.setReinitModule(ModuleFactory.createReinitModule(context, menuItem, reinitModule));
		env.setPresentModule(ModuleFactory.createPresentModule(context, menuItem, presentModule));
		env.setCompletiveModule(ModuleFactory.createCompletiveModule(context, menuItem, completiveModule));
		return env;
	}

	/** Новый пакет сессии для начинаемого платежа */
	private static void startPack() {
		Session session = Session.getInstance();
		session.setPaymentAddedToQueue(false);
		session.setPack(new Pack());
		session.setCorrectPack(new Pack());
	}

	private static void start(InputModule im, Environment env, ApplicationContext context, Restorable parent,
			String srvId) {
		String messageId = null;
		if (im == null) {
			log.error("Нет модуля ввода для " + srvId);
			messageId = "Module.entry.create.init";
		} else {
			try {
				im.start(env, parent);
			} catch (DescriptionException ex) {
				log.error("Can't run module", ex);
				context.getServerConnector().sendEvent(new Event(EventType.SoftwareFault,
						srvId + "->DescriptionError: " + ex.getMessage()));
				messageId = "Module.entry.create.desc";
			} catch (ModuleInitException ex) {
				log.error("Can't run module", ex);
				context.getServerConnector().sendEvent(new Event(EventType.SoftwareFault,
						srvId + "->InitError: " + ex.getMessage()));
				messageId = "Module.entry.create.init";
			} catch (Throwable ex) {
				log.error("Unknown error", ex);
				context.getServerConnector().sendEvent(new Event(EventType.SoftwareFault,
						srvId + "->Unknown: " + ex.getMessage()));
				messageId = "Module.entry.create.init";
			}
		}
		if (messageId != null) {
			if (parent != null) {
				parent.restore();
			}
			DialogScreen dlg = ComponentFactory.getInstance().createDialog(DialogType.Error,
					B.get(messageId, env.getLocale()), 10, DC.cases(1, env.getLocale()), UserCase.Ok);
			context.showDialog(dlg);
		}
	}

	/**
	 * Единицы денег, которые принимаются при оплате услуги: все купюры (тип 3) или монеты
	 * (тип 4) профиля валюты терминала.
	 *
	 * @param menuItem пункт меню услуги
	 * @param type     3 - купюры, 4 - монеты
	 * @param date     момент оплаты
	 * @return разрешенные единицы; пустое множество, если профиля валюты нет
	 */
	public static Set<CashUnit> getAllowedUnits(MenuItem menuItem, int type, Date date) {
		Set<CashUnit> units = new LinkedHashSet<CashUnit>();
		CashFactory factory = CashFactory.getDefaultInstance();
		if (factory == null) {
			return units;
		}
		for (CashUnit cu : type == CashUnit.COIN ? factory.getCoinUnits() : factory.getCashUnits()) {
			if (cu.getType() == type) {
				units.add(cu);
			}
		}
		return units;
	}

	/**
	 * @return хеш версии программы терминала, передаваемый с операциями (MD5 строки версии)
	 */
	public static synchronized String getFeHash() {
		if (feHash == null) {
			feHash = DigestUtils.md5Hex(String.valueOf(DaemonVersion.version));
		}
		return feHash;
	}

	/**
	 * Печатается ли чек фискальным регистратором без вопроса клиенту: принтер - ККМ, платеж не
	 * отменен и не является подарочным с отключенной печатью.
	 */
	public static boolean isFiscalPrint(Pack pack, PrinterType printerType, boolean noPrintGiftPayment) {
		if (printerType != PrinterType.Kkm && printerType != PrinterType.KkmOnline) {
			return false;
		}
		if (pack == null || pack.isCancel()) {
			return false;
		}
		return !(noPrintGiftPayment && pack.getPaymentType() == 1);
	}

	/**
	 * Операция по первому платежу пакета: номер операции из последовательности operation-id,
	 * номер чека из очереди печати, суммы из результата расчета пакета, флаги по услуге.
	 */
	public static Operation convert(Pack pack, Environment environment, ApplicationContext context) {
		Payment payment = pack.getPayments().get(0);
		int id = SequenceManager.getValueQuietly("operation-id") % 32000;
		int doc = context.getPrinterQueue() != null ? context.getPrinterQueue().getCheckNumber() : random.nextInt(32000);
		Date date = payment.getDate() == null ? new Date() : payment.getDate();
		payment.setId(id);
		payment.setDoc(doc);
		payment.setDate(date);

		PackUtility.printPack("Processing pack", pack);
		Operation operation = new Operation();
		operation.setFeHash(getFeHash());
		operation.setService(pack.getService());
		operation.setCommission(pack.getCommission());
		operation.setIdOperation(id);
		operation.setCheckNumber(doc);
		operation.setDate(date);
		operation.setDealer(environment.getDealer());
		operation.setPoint(environment.getPoint());
		operation.setPaymentSystem(environment.getPaymentSystem());
		operation.setServiceType(environment.getServiceType());
		operation.setPaymentTool(pack.getPaymentTool());
		operation.setCashlessData(pack.getCashlessData());
		operation.setPaybackType(pack.getPaybackType());
		operation.setChangeDispenseError(pack.isChangeDispenseError());
		operation.setFraudControlRule(pack.getFraudControlRule());

		SumResult sr = pack.getSumResult();
		operation.setSumResult(new SumResult(sr.getCash(), sr.getCashLess(),
				payment.getSumOut() == null ? sr.getOut() : payment.getSumOut(), sr.getOutProv(),
				sr.getCommission(), sr.getChange(), sr.getProviderFee(), sr.getCommService()));
		operation.setLocale(environment.getLocale());
		operation.setKeeper(pack.getKeeper());
		operation.setChange(pack.getChange());
		if (pack.getCbc() != null) {
			operation.setPinCode(pack.getCbc().getPincode());
			operation.setPinCodeNominal(pack.getCbc().getNominal());
		}
		if (payment.getData() != null) {
			for (InputElement ie : StoreHelper.clear(payment.getData()).values()) {
				operation.getForm().put(ie.getKey(), ie.getValue());
				operation.getViews().put(ie.getKey(), ie.getValueTitle());
				operation.getTitles().put(ie.getKey(), ie.getKeyTitle());
				operation.getInputElements().put(ie.getKey(), ie);
			}
		}
		operation.setFlags(flags(pack, payment, environment.isPrinterError()));
		return operation;
	}

	private static int flags(Pack pack, Payment payment, boolean printerError) {
		Service s = pack.getService();
		int flags = 0;
		if (printerError) {
			flags |= 0x1;
			if (s.getPaperRequire() != null && s.getPaperRequire().shortValue() == 4) {
				flags |= 0x200;
			}
		}
		if (s.getPaperRequire() != null && s.getPaperRequire().shortValue() == 3) {
			flags |= 0x200;
		}
		if (s.isFiscalService()) {
			flags |= 0x20;
		}
		if (s.getProcessingType() == ProcessingType.Online || s.getProcessingType() == ProcessingType.HalfOnline) {
			flags |= 0x10;
		}
		if (pack.isFraud()) {
			flags |= 0x40;
		}
		if (pack.isFixedSum()) {
			flags |= 0x800;
		}
		if (pack.isPersonalComm()) {
			flags |= 0x4000;
		}
		if (payment != null && payment.getData() != null && payment.getData().get("sms-agree") instanceof InputElement
				&& "1".equals(((InputElement) payment.getData().get("sms-agree")).getValue())) {
			flags |= 0x80;
		}
		return flags;
	}

	/**
	 * Группа операций по всем платежам пакета; группа берет номер, чек и данные первого платежа.
	 */
	public static GroupOperation convertGroup(Pack pack, Environment environment) {
		int id = SequenceManager.getValueQuietly("operation-id") % 32000;
		int doc = random.nextInt(32000);
		Date date = new Date();

		GroupOperation go = new GroupOperation();
		go.setFeHash(getFeHash());
		List<ChildOperation> opers = new LinkedList<ChildOperation>();
		boolean commInChild = false;
		boolean isFirst = true;
		for (Payment p : pack.getPayments()) {
			Service service = new Service(pack.getService());
			if (p.getData() != null && p.getData().get("name") instanceof InputElement) {
				InputElement ie = (InputElement) p.getData().get("name");
				if (ie.getValueTitle() != null && !ie.getValueTitle().trim().isEmpty()) {
					service.setPrintName(ie.getValueTitle());
				}
			}
			ChildOperation cho;
			if (!pack.isPrintByOne()) {
				if (isFirst) {
					cho = new ChildOperation(service, p.getSumOut(), p.getSumСomm(), id, doc);
					isFirst = false;
				} else {
					cho = new ChildOperation(service, p.getSumOut(), p.getSumСomm(),
							SequenceManager.getValueQuietly("operation-id") % 32000, random.nextInt(32000));
				}
			} else {
				cho = new ChildOperation(service, p.getSumOut(), p.getSumСomm(), null, null);
			}
			if (p.getData() != null) {
				for (InputElement ie : StoreHelper.clear(p.getData()).values()) {
					cho.getForm().put(ie.getKey(), ie.getValue());
					cho.getViews().put(ie.getKey(), ie.getValueTitle());
					cho.getTitles().put(ie.getKey(), ie.getKeyTitle());
					cho.getInputElements().put(ie.getKey(), ie);
				}
			}
			opers.add(cho);
			if (p.getSumСomm() != null && !p.getSumСomm().isEmpty()) {
				commInChild = true;
			}
		}
		go.setChildOperations(opers);
		go.setService(pack.getService());
		go.setCommission(pack.getCommission());
		go.setIdOperation(id);
		go.setCheckNumber(doc);
		go.setSingleCheck(pack.isPrintByOne());
		go.setKeeper(pack.getKeeper());
		if (!opers.isEmpty()) {
			go.getForm().putAll(opers.get(0).getForm());
			go.getViews().putAll(opers.get(0).getViews());
			go.getTitles().putAll(opers.get(0).getTitles());
			go.getInputElements().putAll(opers.get(0).getInputElements());
		}
		go.setDate(date);
		go.setChange(pack.getChange());
		go.setSumResult(pack.getSumResult());
		go.setDealer(environment.getDealer());
		go.setLocale(environment.getLocale());
		go.setServiceType(environment.getServiceType());
		go.setPaymentTool(pack.getPaymentTool());
		if (pack.getCbc() != null) {
			go.setPinCode(pack.getCbc().getPincode());
			go.setPinCodeNominal(pack.getCbc().getNominal());
		}
		if (commInChild) {
			go.getSumResult().setCommission(new Sum());
		}
		return go;
	}

	/**
	 * Перед формированием сдачного платежа после обрыва (онлайн платеж проведен, сдача не
	 * зачислена): в текущем кошельке сессии остается только сдача пакета.
	 */
	public static void preparePackToDefferedPayback() {
		Session session = Session.getInstance();
		Pack pack = session.getPack();
		Keeper current = session.getCurrentKeeper();
		Sum change = pack == null || pack.getSumResult() == null ? null : pack.getSumResult().getChange();
		Keeper keeper = new Keeper();
		if (change != null && !change.isEmpty()) {
			keeper.addPayback(change, current != null && current.isProtected());
		}
		log.info("Deferred payback keeper: " + keeper);
		session.setCurrentKeeper(keeper);
	}

	/**
	 * Отправляет платеж по деньгам текущего кошелька сессии, оставшимся после прерывания работы
	 * или по таймауту зачисления сдачи. Если услуга пакета сохраняет сдачу (флаг 0x10 типа
	 * сдачи), вся сумма кошелька зачисляется на услугу (тип возврата 5); иначе она уходит в
	 * сдачу на пин-код (карту возврата).
	 *
	 * @param clientInterface клиент сервера
	 * @param cancel          true - отмененный платеж, false - платеж на сдачу уже проведенного
	 * @return true, если деньги зачислены на услугу сохранения
	 */
	public static boolean sendFaultPayment(ClientInterface clientInterface, boolean cancel) {
		Session session = Session.getInstance();
		Keeper keeper = session.getCurrentKeeper();
		if (keeper == null || keeper.getSum().isEmpty()) {
			log.info("Нет денег в кошельке сессии, платеж не формируется");
			return false;
		}
		Pack pack = session.getPack();
		boolean toSave = pack != null && pack.getService() != null && ModuleHelper.toSavePayout(pack);
		Operation operation = new Operation();
		operation.setFeHash(getFeHash());
		operation.setService(pack == null ? null : pack.getService());
		operation.setCommission(pack == null ? null : pack.getCommission());
		operation.setIdOperation(SequenceManager.getValueQuietly("operation-id") % 32000);
		operation.setCheckNumber(random.nextInt(32000));
		operation.setDate(new Date());
		operation.setDealer(ModuleHelper.getDealer());
		operation.setPoint(ModuleHelper.getPoint());
		operation.setPaymentSystem(ModuleHelper.getPaymentSystem());
		operation.setLocale(Locale.getDefault());
		operation.setKeeper(keeper);
		operation.setChangeDate(session.getChangeDate());
		operation.setOfflinePayment(true);
		if (pack != null && !pack.getPayments().isEmpty() && pack.getPayments().get(0).getData() != null) {
			for (InputElement ie : StoreHelper.clear(pack.getPayments().get(0).getData()).values()) {
				operation.getForm().put(ie.getKey(), ie.getValue());
				operation.getViews().put(ie.getKey(), ie.getValueTitle());
				operation.getTitles().put(ie.getKey(), ie.getKeyTitle());
				operation.getInputElements().put(ie.getKey(), ie);
			}
		}
		if (toSave) {
			// вся сумма зачисляется на услугу без комиссии
			operation.setPaybackType(5);
			operation.setCommission(new Commission(1));
			operation.setSumResult(new SumResult(keeper.getCashSum(), keeper.getCashlessSum(), keeper.getSum(),
					keeper.getSum(), new Sum(0), new Sum(0), null, null));
			operation.setChange(new Keeper());
			operation.setFlags(operation.getFlags() | 0x100);
		} else {
			operation.setPaybackType(1);
			operation.setPinCode(PinCodeGenerator.generate());
			operation.setPinCodeNominal(keeper.getSum());
			operation.setSumResult(new SumResult(keeper.getCashSum(), keeper.getCashlessSum(), new Sum(0), new Sum(0),
					new Sum(0), keeper.getSum(), null, null));
			Keeper change = new Keeper();
			change.addPayback(keeper.getSum(), keeper.isProtected());
			operation.setChange(change);
		}
		log.info((cancel ? "Отмененный платеж" : "Платеж на сдачу") + (toSave ? " (сохранение): " : ": ") + operation);
		try {
			clientInterface.process(operation);
			session.setLastPayment(operation);
			session.setPaymentAddedToQueue(true);
		} catch (Exception ex) {
			log.error("Ошибка отправки платежа по деньгам сессии", ex);
		}
		return toSave;
	}

	/**
	 * Онлайн платеж прерван при ожидании ответа сервера: последний платеж отправляется на
	 * повторное проведение (если первый прошел, сервер отменит повтор), а непогашенная сдача
	 * уходит отдельной операцией на пин-код.
	 */
	public static void sendFaultOnlinePayment(ClientInterface clientInterface) {
		Session session = Session.getInstance();
		Operation lastPayment = session.getLastPayment();
		if (lastPayment == null) {
			return;
		}
		try {
			lastPayment.setOfflinePayment(true);
			clientInterface.process(lastPayment);
			log.info("Повторно отправлен платеж " + lastPayment);
			Sum change = lastPayment.getSumResult() == null ? null : lastPayment.getSumResult().getChange();
			if (lastPayment.getPinCode() == null && change != null && !change.isEmpty()) {
				Operation changeOperation = new Operation(lastPayment);
				changeOperation.setIdOperation(SequenceManager.getValueQuietly("operation-id") % 32000);
				changeOperation.setCheckNumber(random.nextInt(32000));
				changeOperation.setDate(new Date());
				changeOperation.setPinCode(PinCodeGenerator.generate());
				changeOperation.setPinCodeNominal(change);
				changeOperation.setSumResult(new SumResult(new Sum(0), new Sum(0), new Sum(0), new Sum(0), new Sum(0),
						change, null, null));
				Keeper changeKeeper = new Keeper();
				changeKeeper.addPayback(change, lastPayment.getKeeper() != null && lastPayment.getKeeper().isProtected());
				changeOperation.setChange(changeKeeper);
				clientInterface.process(changeOperation);
				log.info("Отправлена операция на сдачу " + changeOperation);
			}
			session.setOnlinePaymentStart(false);
			session.setPaymentAddedToQueue(true);
		} catch (Exception ex) {
			log.error("Ошибка повторной отправки онлайн платежа", ex);
		}
	}
}

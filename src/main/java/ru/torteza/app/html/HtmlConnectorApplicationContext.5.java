package ru.torteza.app.html;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import ru.torteza.app.CommissionCalculator;
import ru.torteza.app.CommissionRender;
import ru.torteza.app.context.ApplicationContext;
import ru.torteza.app.html.connector.InterfaceNotifier;
import ru.torteza.app.html.connector.model.Connector;
import ru.torteza.app.html.connector.model.ConnectorState;
import ru.torteza.app.html.connector.model.PaymentData;
import ru.torteza.app.html.connector.model.Payments;
import ru.torteza.app.html.connector.model.ReferencesAdapter;
import ru.torteza.app.html.connector.utils.ConnectorStateController;
import ru.torteza.app.html.connector.websocket.WebSocketConnectListener;
import ru.torteza.app.session.Pack;
import ru.torteza.app.session.Session;
import ru.torteza.cash.Keeper;
import ru.torteza.cash.Sum;
import ru.torteza.cash.unit.CashBackCard;
import ru.torteza.gui.utils.VSTemplateProcessor;
import ru.torteza.gui.utils.menu.MenuByServiceIdVisitor;
import ru.torteza.gui.utils.menu.MenuUtils;
import ru.torteza.hardware.device.cashin.validator.status.ValidatorStatusListener;
import ru.torteza.hardware.device.print.status.PrinterStatusObserver;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.StoreHelper;
import ru.torteza.provider.ProviderHelper;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.service.Service;
import ru.torteza.reference.service.VerifyType;
import ru.torteza.sequence.SequenceManager;
import ru.torteza.service.comission.Commission;
import ru.torteza.service.comission.SumResult;
import ru.torteza.srv.api.event.Event;
import ru.torteza.srv.api.event.EventType;
import ru.torteza.srv.api.oth.Demand;
import ru.torteza.srv.api.verify.VerifyResult;
import ru.torteza.srv.api.verify.VerifyResultType;
import ru.torteza.srv.connector.ClientInterface;
import ru.torteza.system.util.PathUtils;
import ru.torteza.system.util.network.NetObserver;
import ru.torteza.system.util.network.RemoteStatusObserver;

public class HtmlConnectorApplicationContext implements ApplicationContext,
		NetObserver, RemoteStatusObserver, PrinterStatusObserver,
		ValidatorStatusListener {

	private Logger log;
	private Logger logGui;
	private ClientInterface clientInterface;
	private LocalConnector connector;
	private InterfaceNotifier notifier;

	private Payments payments;

	private Sum smsCost;

	private class LocalConnector implements Connector, WebSocketConnectListener {
		/**
		 * The controller is built while the outer connector field may still be null, since this
		 * instance is what later gets assigned to it; it holds whatever value the field has at
		 * construction.
		 */
		ConnectorStateController csController = new ConnectorStateController(
				notifier, connector, clientInterface, log);

		@Override
		public void onReferences(int version) {
			log.info("Запрошены справочники");
			try {
				JAXBContext jaxbContext = JAXBContext
						.newInstance(ReferencesAdapter.class);
				Marshaller m = jaxbContext.createMarshaller();
				StringWriter sw = new StringWriter();
				ReferencesAdapter rs = convert(ReferenceManager.getInstance());
				if (rs != null) {
					m.marshal(rs, sw);
					// The wrapper element is stripped so the file holds the bare children of the
					// adapter rather than one root element.
					String refs = sw.toString()
							.replace("<referencesAdapter>", "")
							.replace("</referencesAdapter>", "");
					try (Writer out = new BufferedWriter(
							new OutputStreamWriter(new FileOutputStream(
									PathUtils.getAppHome() + "/refs.xml"),
									"UTF-8"))) {
						out.write(refs);
					} catch (Exception e) {
						notifier.onError(2, "Error send references: "
								+ e.getMessage());
						log.error("Ошибка отправки справочников", e);
					}
					long curentversion = ReferenceManager.getInstance()
							.getVersion();
					log.info("Текущая версия справочников: " + curentversion);

					// Version 0 means the client has nothing yet, so code 1 (needs loading) is
					// returned even if the current version is also 0.
					if (version == 0) {
						log.info("Была запрошена первоначальная загрузка справочников");
						notifier.onlyResultCode(1, "refs");
					} else if (curentversion == 0) {
						log.info("Нет справочников для отправки");
						notifier.onError(2, "No references for sending");
					} else if (curentversion == version) {
						log.info("Запрошеная версия справочников актуальна");
						notifier.onlyResultCode(0, "refs");
					} else {
						log.info("Запрошеная версия справочников неактуальна");
						notifier.onlyResultCode(1, "refs");
					}
				} else {
					log.info("Нет справочников для отправки");
					notifier.onError(2, "No references for sending");
				}

			} catch (Throwable ex) {
				log.error("Ошибка отправки справочников", ex);
				notifier.onError(2, "Error send references: " + ex.getMessage());
			}
		}

		@Override
		public void onDemandRequest(Payments payments) {
			try {
				csController.go2NewState(ConnectorState.demand);
			} catch (ConnectorStateController.WrongMethodInvocation ex) {
				log.error("Не удалось изменить состояние коннектора."
						+ ex.getMessage());
				clientInterface.sendEvent(new Event(EventType.SoftwareFault,
						ex.getMessage()));
				notifier.onError(4369, ex.getMessage());
			}
			try {
				log.info("Send demand request");
				int val = SequenceManager.getValueQuietly("question");
				StringBuilder sb = new StringBuilder();
				// Only the first payment is used; an empty payment list throws and is reported as
				// error 39321.
				final List<InputElement> data = ((PaymentData) payments
						.getPayments().get(0)).getData();
				// Keys are sorted case-insensitively so the demand string has a stable order, e.g.
				// "b=2;A=1;" becomes "A=1;b=2;".
				Collections.sort(data, new Comparator<InputElement>() {
					@Override
					public int compare(InputElement o1, InputElement o2) {
						return o1.getKey().compareToIgnoreCase(o2.getKey());
					}
				});

				log.info("Sending data: " + data);
				for (InputElement ie : data) {
					sb.append(ie.getKey()).append("=").append(ie.getValue())
							.append(";");
				}
				clientInterface.putDemand(new Demand(val,
						(short) payments.getIdService(), sb.toString()));
				notifier.onlyResultCode(0, "demandrequest");
			} catch (Exception ex) {
				log.error("Error sending demand request", ex);
				notifier.onError(39321,
						"Error sending demand request");
			}
			// Runs whether or not the demand was sent, returning the connector to the load state;
			// a failed state change above still lets the demand go out.
			csController.rollback(ConnectorState.load);
		}

		@Override
		public void onTextInfo(String fname) {
			log.info("Запрос textinfo для файла " + fname);

			Writer out = null;
			try {
				File template = new File(PathUtils.getAppHome(), "resources/"
						+ fname);
				// The requested name comes from the client, so after canonicalising both paths the
				// template must resolve under the app-home resources folder; names that climb out
				// with ".." are rejected as not found.
				if (!isInside(new File(PathUtils.getAppHome(), "resources"),
						template) || !template.exists())
					throw new Exception("Template with name " + fname
							+ " is not found");

				// The output path is relative to the working directory, not the app home, so it is
				// checked against the relative "resources" folder on its own.
				File target = new File("resources/_" + fname);
				if (!isInside(new File("resources"), target))
					throw new Exception("Template with name " + fname
							+ " is not found");

				String result = new VSTemplateProcessor(
						PathUtils.getAppHome()).process("resources/" + fname);

				if (result == null)
					throw new Exception("Text is not return");

				out = new BufferedWriter(new OutputStreamWriter(
						new FileOutputStream(target), "UTF-8"));

				out.write(result);
				notifier.onlyResultCode(0, "textinfo");

			} catch (Exception ex) {
				notifier.onError(21845, ex.getMessage());
				log.error(ex);
				return;
			} finally {
				IOUtils.closeQuietly(out);
			}
		}

		@Override
		public void onCommission(int idService, int simple,
				List<InputElement> elems) {
			log.info("Запрос комиссии для сервиса id= " + idService + " тип= "
					+ (simple == 0 ? "simple" : "complex"));

			MenuByServiceIdVisitor mv = new MenuByServiceIdVisitor(idService);
			MenuUtils.processMenu(mv);
			MenuItem item = mv.getMenuItem();

			log.info(">> check item");
			if (item != null) {
				log.info(">> fill data");
				Map<String, Object> data = null;

				// Data comes from the request elements first, then from the first stored payment,
				// else an empty map.
				if (elems != null)
					data = StoreHelper.convertObj(elems);
				else if (payments != null && !payments.getPayments().isEmpty())
					data = StoreHelper.convertObj(((PaymentData) payments
							.getPayments().get(0)).getData());
				else
					data = new HashMap<>();

				log.info(">> data=" + data);
				log.info(">> item.Service=" + item.getService());
				log.info(">> item.Service.ServiceTypeId="
						+ (item.getService() != null ? item.getService()
								.getServiceTypeId() : "null2"));
				// Assumes the menu item has a service; the null check above only guards the log
				// line.
				Commission comm = ProviderHelper.getPersonalCommission(data,
						item.getService().getId(), item.getService()
								.getServiceTypeId());
				log.info(">> comm=" + comm);
				// Without a personal commission, the item commission is rendered with only "id1"
				// from the request as input.
				if (comm == null) {
					HashMap<String, Object> ies = new HashMap<>();
					InputElement id1 = searchIe(elems, "id1");
					if (id1 != null)
						ies.put("id1", id1);
					CommissionRender render = CommissionRender.getInstance();
					comm = render.processCommission(item.getCommission(),
							item.getService(), ies, Locale.getDefault(), false,
							new Date(), null, "CASH");
				}

				// A complex commission cannot be given in simple form; a simple one can be
				// rendered either way.
				try { // сложную комиссию нельзя отдать в простом виде
					if (comm.isSimple()) {
						if (simple != 0) {
							notifier.onCommission(ru.torteza.app.html.connector.utils.CommissionRender.generate(
									ru.torteza.app.html.connector.utils.CommissionRender.COMMON, comm));
						} else
							notifier.onCommission(ru.torteza.app.html.connector.utils.CommissionRender.generate(
									ru.torteza.app.html.connector.utils.CommissionRender.SIMPLE, comm));
					} else {
						if (simple != 0) {
							notifier.onCommission(ru.torteza.app.html.connector.utils.CommissionRender.generate(
									ru.torteza.app.html.connector.utils.CommissionRender.COMMON, comm));
						} else
							notifier.onError(2, "Invalid commission request");
					}
				} catch (Exception ex) {
					notifier.onError(21845, ex.getMessage());
					log.error(ex);
				}
			} else
				notifier.onError(1, "Service not found");
		}

		/**
		 * Compares canonical paths so links and ".." segments are resolved before the prefix test.
		 */
		private boolean isInside(File base, File file) throws IOException {
			String basePath = base.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			// A separator is appended before the prefix test so a sibling such as "resources2" is
			// not taken as inside "resources".
			return filePath.startsWith(basePath.endsWith(File.separator)
					? basePath : basePath + File.separator);
		}

		/**
		 * Returns the first element with the key, or null when the list is null or holds no match.
		 */
		private InputElement searchIe(List<InputElement> ies, String key) {
			if (ies == null)
				return null;
			for (InputElement ie : ies) {
				if (key.equals(ie.getKey()))
					return ie;
			}
			return null;
		}

		@Override
		public void onCommissionCalc(int idService, int sum,
				List<InputElement> elems, boolean inverse, boolean fromIn) {
			log.info("Запрос расчета комиссии для сервиса id= " + idService
					+ ", сумма " + sum);

			MenuByServiceIdVisitor mv = new MenuByServiceIdVisitor(idService);
			MenuUtils.processMenu(mv);
			MenuItem item = mv.getMenuItem();
			if (item != null) {
				Map<String, Object> data;
				if (elems != null)
					data = StoreHelper.convertObj(elems);
				else
					data = new HashMap<>();

				Service s = item.getService();

				Pack pack = Session.getInstance().getPack();

				Commission comm = ProviderHelper.getPersonalCommission(data,
						s.getId(), s.getServiceTypeId());
				// Falls back to the item commission when no personal one exists.
				if (comm == null)
					comm = item.getCommission();
				final SumResult res;

				// fromIn treats the sum as the amount deposited and derives the result directly
				// from it.
				if (fromIn) {
					res = CommissionCalculator.calculateSumResult(new Sum(sum),
							comm, s.getMinComm(), s.getCommission(),
							item.isIgnoreMinMaxCommission());
				} else {
					// inverse treats the sum as the amount to credit: the deposit needed for it is
					// computed first, then the result for that deposit.
					if (inverse) {
						// сначала считаем сумму к внесению, затем результат по ней
						Sum in = CommissionCalculator.calculate(new Sum(sum),
								comm, s.getMinComm(), s.getCommission(),
								new Date(), "CASH",
								item.isIgnoreMinMaxCommission(),
								pack.getProviderFee());
						// The keeper holds one card with the whole deposit, standing in for the
						// cash given by the customer.
						Keeper keeper = new Keeper();
						keeper.addCashBackCard(new CashBackCard(0, in));
						res = CommissionCalculator.calculate(in, keeper, comm,
								s.getMinComm(), s.getCommission(), new Sum(sum),
								s.getMaxSum(), null, new Date(), "CASH",
								item.isIgnoreMinMaxCommission(),
								pack.getProviderFee(), smsCost);
					} else {
						Keeper keeper = new Keeper();
						keeper.addCashBackCard(new CashBackCard(0, new Sum(sum)));
						res = CommissionCalculator.calculate(new Sum(sum), keeper,
								comm, s.getMinComm(), s.getCommission(), null,
								s.getMaxSum(), null, new Date(), "CASH",
								item.isIgnoreMinMaxCommission(),
								pack.getProviderFee(), smsCost);

					}
				}
				notifier.onCommissionCalc(res);
			} else
				notifier.onError(1, "Service not found");
		}

		@Override
		public void onPing() {
			try {
				log.debug("ping");
				csController.go2NewState(ConnectorState.ping);
			} catch (ConnectorStateController.WrongMethodInvocation ex) {
				log.error("Ошибка ping", ex);
			}
		}

		@Override
		public void onLog(int level, String message) {
			// 0 maps to ERROR, 1 to INFO, and every other value to DEBUG.
			Level logLevel = Level.DEBUG;
			if (level == 0) {
				logLevel = Level.ERROR;
			} else if (level == 1) {
				logLevel = Level.INFO;
			}
			logGui.log(logLevel, message);
		}

		/**
		 * Returns the state held before the current one, as kept by the controller.
		 */
		public ConnectorState getConnectorState() {
			return csController.getPrevios();
		}

		@Override
		public void onOnline(int idService, Map<String, String> data) {
			log.info("Проводим онлайн проверку");
			MenuByServiceIdVisitor mv = new MenuByServiceIdVisitor(idService);
			MenuUtils.processMenu(mv);
			MenuItem item = mv.getMenuItem();

			log.info("Пункт меню: " + item);
			if (item == null) {
				// The client is told the service is missing and a SoftwareFault event is also sent
				// to the server.
				clientInterface.sendEvent(new Event(EventType.SoftwareFault,
						"html,begin,id-servide=" + idService + " - not found"));
				log.info("Возвращаем ошибку: 1");
				notifier.onError(1,
						"Service not found");
			} else {
				VerifyResult vresult = null;
				// Services without Verify or HalfOnline need no server check and get Ok at once.
				if (item.getService().getVerifyType() != VerifyType.Verify
						&& item.getService().getVerifyType() != VerifyType.HalfOnline) {
					notifier.onOnline(idService, new VerifyResult(
							VerifyResultType.Ok));
				} else {
					try {
						vresult = clientInterface.verify(item.getService(),
								HtmlU.convert(data));
					} catch (Exception ex) {
						// A failed request leaves vresult null, which a Verify service reports as
						// 17476.
						log.error("Сбой при онлайн-запросе" + ex.getMessage());
					}
					// HalfOnline never fails on a missing answer: null becomes Ok, NotFound and
					// ProviderPermit pass unchanged, and any other result is turned into Ok while
					// keeping its sum, title, data items and screen type.
					if (item.getService().getVerifyType() == VerifyType.HalfOnline) {
						if (vresult == null)
							vresult = new VerifyResult(VerifyResultType.Ok);
						else if (vresult.getResultType() == VerifyResultType.NotFound
								|| vresult.getResultType() == VerifyResultType.ProviderPermit)
							;
						else
							vresult = new VerifyResult(VerifyResultType.Ok,
									vresult.getSumPurchase(),
									vresult.getTitle(),
									vresult.getDataItems(),
									vresult.getScreenType());
					}
					if (vresult == null) {
						log.error("Возвращаю ошибку: 17476");
						notifier.onError(17476,
								"Failed when online request");
					} else {
						log.info("Возвращаю результат: "
								+ vresult.getResultType());
						notifier.onOnline(idService, vresult);
					}
					log.info("Онлайн проверка завершена");
				}
			}
		}
	}
}

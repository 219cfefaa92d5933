/*
 * Decides how a provider payment's entered data is checked before payment. Static lookups compare
 * the reference list of personal numbers with every InputElement value in a form: White entries
 * supply a personal commission and Black entries mark an unwanted client, each searched in three
 * tiers (exact service, service type, global). The verify and forceVerify methods pass the form to
 * a VerifyTask or ForceVerifyTask, which the context's task executor runs; getVerifyData adds the
 * operation sum and computed commission to the request. VerifyTask turns the server's answer into
 * screens or dialogs and reports through ProviderHelperListener, while ForceVerifyTask hands the
 * raw result to a ForceVerifyListener.
 */
package ru.torteza.provider;

import i18n.B;

import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.app.CommissionCalculator;
import ru.torteza.app.context.ApplicationContext;
import ru.torteza.app.session.Session;
import ru.torteza.app.task.Task;
import ru.torteza.application.ContentScreenAdapterKbr;
import ru.torteza.cash.Sum;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.gui.screen.popup.dialog.advanced.AdvDialog;
import ru.torteza.gui2.screen.CommonScreen;
import ru.torteza.gui2.screen.CommonScreenStore;
import ru.torteza.gui2.screen.ScreenAdapter;
import ru.torteza.gui2.screen.ScreenInit;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.StoreHelper;
import ru.torteza.input.model.TransactionSum;
import ru.torteza.input.model.field.InitException;
import ru.torteza.input.model.screen.description.InfoScreenDescription;
import ru.torteza.reference.ReferenceException;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.bwlist.PersonalNumber;
import ru.torteza.reference.bwlist.PersonalNumberType;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.service.Service;
import ru.torteza.reference.service.VerifyType;
import ru.torteza.service.comission.Commission;
import ru.torteza.srv.api.event.Event;
import ru.torteza.srv.api.event.EventType;
import ru.torteza.srv.api.verify.VerifyResult;
import ru.torteza.srv.api.verify.VerifyResultType;
import ru.torteza.srv.connector.ConnectorException;

public class ProviderHelper {

	/**
	 * Supplies the task executor, server connector, screen and dialog display and main-menu
	 * navigation used by the instance methods and tasks.
	 */
	private final ApplicationContext context;
	private final AdvDialog advDialog;

	private static final Logger log = Logger.getLogger("pay");

	/**
	 * Builds and initialises its own AdvDialog and attaches LocalDialogListener, so closing that
	 * dialog with any choice returns to the main menu.
	 */
	public ProviderHelper(ApplicationContext context) {
		this.context = context;
		advDialog = new AdvDialog();
		advDialog.init();
		advDialog.addListener(new LocalDialogListener());
	}

	/**
	 * Returns the commission of a White personal number equal to the value of any InputElement in
	 * the form, or null. Entries are searched in three passes of falling priority: those bound to
	 * serviceId, then those bound to stid, then global ones with service 0 and no service type. A
	 * later pass runs only if the earlier ones found nothing. A null form gives null, and
	 * non-InputElement values are ignored.
	 */
	public static Commission getPersonalCommission(Map<String, Object> form, int serviceId, Short stid) {
		if (form == null) {
			return null;
		}
		Commission res = null;
		InputElement ieRes = null;
		try {
			PersonalNumber[] numbers = ReferenceManager.getInstance().getPersonalNumbers();
			if (numbers != null) {
				for (PersonalNumber pn : numbers) {
					if (pn.getType() == PersonalNumberType.White && serviceId == pn.getService()) {
						// No break: if several keys or entries match in one pass, the last match
						// wins, e.g. two matching White entries for the same service give the
						// commission of the one later in the array.
						for (String key : form.keySet()) {
							Object obj = form.get(key);
							if (obj instanceof InputElement) {
								InputElement ie = (InputElement) obj;
								if (pn.getNumber().equals(ie.getValue())) {
									ieRes = ie;
									res = pn.getCommission();
								}
							}
						}
					}
				}

				// Reached only when no service-specific match was found, and skipped entirely when
				// stid is null.
				if (res == null && stid != null) {
					for (PersonalNumber pn : numbers) {
						if (pn.getType() == PersonalNumberType.White && stid.equals(pn.getServiceTypeId())) {
							for (String key : form.keySet()) {
								Object obj = form.get(key);
								if (obj instanceof InputElement) {
									InputElement ie = (InputElement) obj;
									if (pn.getNumber().equals(ie.getValue())) {
										ieRes = ie;
										res = pn.getCommission();
									}
								}
							}
						}
					}
				}

				// Global entries have service 0 and no service type, and apply to any service.
				if (res == null) {
					for (PersonalNumber pn : numbers) {
						if (pn.getType() == PersonalNumberType.White && pn.getService() == 0 && pn.getServiceTypeId() == null) {
							for (String key : form.keySet()) {
								Object obj = form.get(key);
								if (obj instanceof InputElement) {
									InputElement ie = (InputElement) obj;
									if (pn.getNumber().equals(ie.getValue())) {
										ieRes = ie;
										res = pn.getCommission();
									}
								}
							}
						}
					}
				}
			}
		} catch (ReferenceException e) {
		}

		// A ReferenceException ends the search, leaving res as found so far; the match is logged
		// by the element's key and title, not by the number.
		if (res != null && ieRes != null) {
			log.info("Find personal commission for " + ieRes.getKey() + ":" + ieRes.getKeyTitle());
		}
		return res;
	}

	/**
	 * Wraps a single number as the form entry id1 and checks it against the list loaded from
	 * ReferenceManager.
	 */
	public static boolean isUnwantedClient(String number, int serviceId, Short stid) {
		Map<String, Object> form = new HashMap<String, Object>();
		form.put("id1", new InputElement("id1", "id1", number));
		return isUnwantedClient(null, form, serviceId, stid);
	}

	/**
	 * True if any InputElement value in the form equals the number of a Black entry bound to
	 * serviceId, to stid, or to no service and no type. It returns on the first hit, so the tier
	 * order only orders the search and never changes the answer. A null form, a missing list or a
	 * ReferenceException all give false.
	 */
	public static boolean isUnwantedClient(PersonalNumber[] personalNumbers, Map<String, Object> form, int serviceId,
			Short stid) {
		if (form == null) {
			return false;
		}
		try {
			// A caller-supplied list is used as is; only null triggers a lookup in
			// ReferenceManager.
			PersonalNumber[] numbers = personalNumbers;
			if (numbers == null) {
				numbers = ReferenceManager.getInstance().getPersonalNumbers();
			}
			if (numbers != null) {
				for (PersonalNumber pn : numbers) {
					if (pn.getType() == PersonalNumberType.Black && serviceId == pn.getService()) {
						for (String key : form.keySet()) {
							Object obj = form.get(key);
							if (obj instanceof InputElement) {
								InputElement ie = (InputElement) obj;
								if (pn.getNumber().equals(ie.getValue())) {
									return true;
								}
							}
						}
					}
				}
				if (stid != null) {
					for (PersonalNumber pn : numbers) {
						if (pn.getType() == PersonalNumberType.Black && stid.equals(pn.getServiceTypeId())) {
							for (String key : form.keySet()) {
								Object obj = form.get(key);
								if (obj instanceof InputElement) {
									InputElement ie = (InputElement) obj;
									if (pn.getNumber().equals(ie.getValue())) {
										return true;
									}
								}
							}
						}
					}
				}

				for (PersonalNumber pn : numbers) {
					if (pn.getType() == PersonalNumberType.Black && pn.getService() == 0 && pn.getServiceTypeId() == null) {
						for (String key : form.keySet()) {
							Object obj = form.get(key);
							if (obj instanceof InputElement) {
								InputElement ie = (InputElement) obj;
								if (pn.getNumber().equals(ie.getValue())) {
									return true;
								}
							}
						}
					}
				}
			}

		} catch (ReferenceException e) {
		}
		return false;
	}

	/**
	 * Same as the map overload, with the number stored under id1.
	 */
	public void forceVerify(Service service, String number, ForceVerifyListener listener, Locale locale, boolean ignoreMMC) {
		Map<String, Object> form = new HashMap<String, Object>();
		form.put("id1", new InputElement("id1", "id1", number));
		forceVerify(service, form, listener, locale, ignoreMMC);
	}

	/**
	 * Queues the check whatever the service's verify type; the answer reaches the listener through
	 * ForceVerifyTask.onResult.
	 */
	public void forceVerify(Service service, Map<String, Object> data, ForceVerifyListener listener, Locale locale,
			boolean ignoreMMC) {
		context.getTaskExecutor().execute(new ForceVerifyTask(service, data, listener, locale, ignoreMMC));
	}

	public void verify(Service service, Commission commission, boolean verify, String number, ProviderHelperListener listener,
			Locale locale, boolean ignoreMMC) {
		Map<String, Object> form = new HashMap<String, Object>();
		form.put("id1", new InputElement("id1", "id1", number));
		verify(service, commission, verify, form, listener, locale, ignoreMMC);
	}

	/**
	 * The online check runs only for Verify and HalfOnline services, or for Optional ones when
	 * verify is true. In any other case listener.toPayment() is called at once on the calling
	 * thread, with no request and no dialog.
	 */
	public void verify(Service service, Commission commission, boolean verify, Map<String, Object> data,
			ProviderHelperListener listener, Locale locale, boolean ignoreMMC) {
		if (service.getVerifyType() == VerifyType.Verify || service.getVerifyType() == VerifyType.HalfOnline
				|| (service.getVerifyType() == VerifyType.Optional && verify)) {
			context.getTaskExecutor().execute(new VerifyTask(service, commission, data, listener, locale, ignoreMMC));
		} else {
			listener.toPayment();
		}
	}

	/**
	 * Reads the amount under #sum, which may be a TransactionSum in minor units, a typed
	 * InputElement string or a ready Sum. Any other type, a missing entry or a malformed string
	 * yields null, and getVerifyData then adds no sum fields.
	 */
	private Sum getOperationSum(Map<String, Object> data) {
		Object obj = data.get("#sum");
		Sum operationSum = null;
		if (obj != null) {
			if (obj instanceof TransactionSum) {
				TransactionSum ts = (TransactionSum) obj;
				// Scales integer minor units: sum 12345 with 2 fraction digits gives 12345 * 10^-2
				// = 123.45.
				operationSum = new Sum(ts.getSum() * Math.pow(10, -ts.getFractionDigits()));
			} else if (obj instanceof InputElement) {
				InputElement ie = (InputElement) obj;
				// The whole string must be digits with at most two decimals: 150, 150.5 and 150.
				// pass; 1,50 and 150.555 fail.
				if (ie.getValue().matches("^\\d+(\\.\\d{0,2})?")) {
					operationSum = new Sum(Double.parseDouble(ie.getValue()));
				} else {
					// Masked input is logged through the element itself rather than its raw value.
					if (ie.hasFlag(InputElement.FLAG_MASKED)) {
						log.error("Wrong sum format: " + ie);
					} else {
						log.error("Wrong sum format: " + ie.getValue());
					}
				}
			} else if (obj instanceof Sum) {
				operationSum = (Sum) obj;
			}
		}
		return operationSum;
	}

	/**
	 * Builds the request payload from the form converted by StoreHelper.convertD. Sumpurchase and
	 * Commission entries are added only when both an operation sum and a commission are known.
	 */
	private Map<String, InputElement> getVerifyData(Service service, Commission commission, Map<String, Object> form,
			boolean ignoreMMC) {
		Map<String, InputElement> data = StoreHelper.convertD(form);

		Sum operSum = getOperationSum(form);
		if (operSum != null && commission != null) {
			// Computes the total to collect for a cash payment at the current moment, including
			// the session pack's provider fee; the commission sent is that total minus the
			// operation sum, e.g. 103 - 100 = 3.
			Sum reqSum = CommissionCalculator.calculate(operSum, commission, service.getCommission(), new Date(),
					"CASH", ignoreMMC, Session.getInstance().getPack().getProviderFee());
			Sum comm = reqSum.sub(operSum);
			// A total below the operation sum would give a negative commission, so an empty Sum is
			// sent instead.
			if (comm.getBasicSum() < 0) {
				comm = new Sum();
			}
			String opr = String.valueOf(operSum.getBasicSum());
			String com = String.valueOf(comm.getBasicSum());
			data.put("Sumpurchase", new InputElement("Sumpurchase", "Sumpurchase", opr));
			data.put("Commission", new InputElement("Commission", "Commission", com));
		}

		return data;
	}

	/**
	 * One online check: execute asks the server and returns either its VerifyResult or the
	 * ConnectorException, and onResult branches on which one it got to show a screen, a dialog or
	 * call the listener.
	 */
	private class VerifyTask implements Task {

		private final Service service;
		private final Commission commission;
		private final Map<String, Object> form;
		private final ProviderHelperListener listener;
		private final Locale locale;
		private final boolean ignoreMMC;

		public VerifyTask(Service s, Commission c, Map<String, Object> f, ProviderHelperListener l, Locale lc, boolean ignoreMMC) {
			service = s;
			commission = c;
			form = f;
			listener = l;
			locale = lc;
			this.ignoreMMC = ignoreMMC;
		}

		@Override
		public Object execute() {
			try {
				log.info("Run online request");
				return context.getServerConnector().verify(service, getVerifyData(service, commission, form, ignoreMMC));

			} catch (ConnectorException ex) {
				// Returned, not thrown, so onResult can show a failure dialog for it.
				log.info("Сбой при обмене", ex);
				return ex;
			}
		}

		@SuppressWarnings("deprecation")
		@Override
		public void onResult(Object object) {
			log.info("Проверка номера завершилась с результатом: " + object);
			// HalfOnline: only these four result types are errors; every other type, Ok included,
			// goes straight to onVerifyComplete.
			if (service.getVerifyType() == VerifyType.HalfOnline) {
				if (object instanceof VerifyResult) {
					VerifyResult vr = (VerifyResult) object;
					if (vr.getResultType() == VerifyResultType.NotFound
							|| vr.getResultType() == VerifyResultType.ProviderPermit
							|| vr.getResultType() == VerifyResultType.ProviderPersonalDataLack
							|| vr.getResultType() == VerifyResultType.NotVerifiedCanPay) {
						String message;
						// With data items, the extended message key is formatted with the first
						// item's value; otherwise the plain key for the result type is used.
						if (vr.getDataItems() != null && vr.getDataItems().length > 0) {
							message = MessageFormat.format(
									B.get("Request.verify.error.extended." + vr.getResultType(), locale),
									vr.getDataItems()[0].getValue());
						} else {
							message = B.get("Request.verify.error." + vr.getResultType(), locale);
						}
						if (vr.getResultType() == VerifyResultType.ProviderPersonalDataLack) {
							// Missing personal data opens the data-lack info screen; any action on
							// it calls onVerifyErrorRestore.
							CommonScreen screen = createScreen(message);
							if (screen != null) {
								screen.setListener(new ScreenAdapter() {
									@Override
									public void onAction(String command, Map<String, Object> formData, Runnable cancelListener) {
										listener.onVerifyErrorRestore();
									}

								});
								context.showScreen(new ContentScreenAdapterKbr(screen));
								return;
							}
							// without the data-lack screen the error dialog is shown instead
						}
						// Lets the user choose: Ok continues with a synthesized Ok result, and any
						// other choice reports onVerifyError.
						if (vr.getResultType() == VerifyResultType.NotVerifiedCanPay) {
							DialogScreen dialogScreen = ComponentFactory.getInstance().createDialog(DialogType.Question, message,
									10, DC.cases(4), UserCase.Ok);
							dialogScreen.addListener(new DialogListener() {
								@Override
								public void dialogClosed(UserCase useCase) {
									if (useCase == UserCase.Ok) {
										listener.onVerifyComplete(new VerifyResult(VerifyResultType.Ok));
									} else {
										listener.onVerifyError();
									}
								}
							});
							context.showDialog(dialogScreen);
						} else {
							// The remaining error types only allow closing, and closing reports
							// onVerifyError.
							DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Error, message,
									10, DC.cases(1), UserCase.Ok);
							dialog.addListener(new DialogListener() {
								@Override
								public void dialogClosed(UserCase useCase) {
									listener.onVerifyError();
								}
							});
							context.showDialog(dialog);
						}

					} else {
						listener.onVerifyComplete(vr);
					}
				} else {
					// A connection failure on a HalfOnline service still lets the user go on
					// paying: Ok in this question dialog counts as a successful check.
					log.error("Сбой при онлайн-запросе", (Throwable) object);
					String message = "Не удалось проверить введенные данные, продолжить платеж?";
					DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Question, message,
							10, DC.cases(24), UserCase.Ok);
					dialog.addListener(new DialogListener() {
						@Override
						public void dialogClosed(UserCase useCase) {
							if (useCase == UserCase.Ok) {
								listener.onVerifyComplete(new VerifyResult(VerifyResultType.Ok));
							} else {
								listener.onVerifyError();
							}
						}
					});
					context.showDialog(dialog);
				}
			} else {
				// All other verify types treat any non-Ok result as an error.
				String message;
				if (object instanceof VerifyResult) {
					VerifyResult vr = (VerifyResult) object;
					if (vr.getResultType() != VerifyResultType.Ok) {
						if (vr.getDataItems() != null && vr.getDataItems().length > 0) {
							message = MessageFormat.format(
									B.get("Request.verify.error.extended." + vr.getResultType(), locale),
									vr.getDataItems()[0].getValue());
						} else {
							message = B.get("Request.verify.error." + vr.getResultType(), locale);
						}
						// Returns only if the data-lack screen was built; otherwise it falls
						// through to the common error dialog below.
						if (vr.getResultType() == VerifyResultType.ProviderPersonalDataLack) {
							CommonScreen screen = createScreen(message);
							if (screen != null) {
								screen.setListener(new ScreenAdapter() {
									@Override
									public void onAction(String command, Map<String, Object> formData, Runnable cancelListener) {
										listener.onVerifyErrorRestore();
									}

								});
								context.showScreen(new ContentScreenAdapterKbr(screen));
								return;
							}
						} else if (vr.getResultType() == VerifyResultType.NotVerifiedCanPay) {
							// The same pay-anyway question as in the HalfOnline branch; the return
							// stops the error dialog below from also showing.
							DialogScreen dialogScreen = ComponentFactory.getInstance().createDialog(DialogType.Question,
									message, 10, DC.cases(4), UserCase.Ok);
							dialogScreen.addListener(new DialogListener() {
								@Override
								public void dialogClosed(UserCase useCase) {
									if (useCase == UserCase.Ok) {
										listener.onVerifyComplete(new VerifyResult(VerifyResultType.Ok));
									} else {
										listener.onVerifyError();
									}
								}
							});
							context.showDialog(dialogScreen);
							return;
						}
					} else {
						listener.onVerifyComplete(vr);
						return;
					}
				} else {
					// Unlike HalfOnline, a failed request cannot be overridden: the localized
					// failure message goes into the error dialog.
					log.error("Сбой при онлайн-запросе", (Exception) object);
					message = B.get("Request.verify.error.Failure", locale);
				}
				// Shared end for non-Ok results without their own handling and for failures; any
				// close reports onVerifyError.
				DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Error, message, 10,
						DC.cases(1), UserCase.Ok);
				dialog.addListener(new DialogListener() {
					@Override
					public void dialogClosed(UserCase useCase) {
						listener.onVerifyError();
					}
				});
				context.showDialog(dialog);
			}
		}

		@Override
		public String getMessage() {
			return B.get("Request.verify.wait", locale);
		}

	    /**
	     * Looks up the info screen registered as data-lack and initialises it with the message,
	     * this task's service, commission and provider, an empty form map and the current date.
	     * Returns null when the store has no such screen or init fails, which sends the caller to
	     * the plain error dialog.
	     */
	    private CommonScreen createScreen(String message) {
	        CommonScreen cs = CommonScreenStore.getScreen("info", "data-lack");
	        if (cs != null) {
	            InfoScreenDescription sd = new InfoScreenDescription();
	            sd.setInfo(message);
	            try {
	                cs.init(sd, new ScreenInit(service, commission, service.getProvider(), null, new HashMap<String, Object>(),
	                		null, 0, 0, locale, null, null, false, null, null, new Date(), null,
	                		null, null));
	                return cs;
	            } catch (InitException e) {
	                log.error("Error on init data-lack info screen: " + e.getMessage());
	                return null;
	            }
	        }
	        return null;
	    }
	}

	/**
	 * Forced check: always asks the server via forceVerify and shows nothing itself, leaving every
	 * decision to the listener.
	 */
	private class ForceVerifyTask implements Task {

		private final Service service;
		/**
		 * The constructor does not set it, so it stays null and getVerifyData adds no Sumpurchase
		 * or Commission entries.
		 */
		private Commission commission;
		private final Map<String, Object> form;
		private final ForceVerifyListener listener;
		private final Locale locale;
		private final boolean ignoreMMC;

		public ForceVerifyTask(Service s, Map<String, Object> f, ForceVerifyListener l, Locale lc, boolean ignoreMMC) {
			service = s;
			form = f;
			listener = l;
			locale = lc;
			this.ignoreMMC = ignoreMMC;
		}

		@Override
		public Object execute() {
			try {
				log.info("Запускаю онлайн проверку номера");
				return context.getServerConnector().forceVerify(service, getVerifyData(service, commission, form, ignoreMMC));

			} catch (ConnectorException ex) {
				// Returned rather than thrown so onResult can pass it to onException.
				return ex;
			}
		}

		@Override
		public void onResult(Object object) {
			log.info("Проверка номера завершилась с результатом: " + object);
			// Anything that is not a VerifyResult, including a null reply, is handed to
			// onException as an Exception.
			if (object instanceof VerifyResult) {
				VerifyResult vr = (VerifyResult) object;

				listener.onResult(vr);

			} else {
				listener.onException((Exception) object);
			}
		}

		@Override
		public String getMessage() {
			return B.get("Request.verify.wait", locale);
		}
	}

	/**
	 * Listens on the constructor's AdvDialog: closing it with any choice returns to the main menu.
	 */
	private class LocalDialogListener implements DialogListener {
		@Override
		public void dialogClosed(UserCase useCase) {
			context.toMainMenu();
		}
	}

	/**
	 * Reports a NumberFault event to the server, whose text is the menu item's service name, a
	 * colon and the number.
	 */
	public void notifyUnknownNumber(MenuItem menuItem, String number) {
		context.getServerConnector().sendEvent(new Event(EventType.NumberFault, menuItem.getService().getName() + ": " + number));
	}
}

/*
 * Drives snack sales from a snack machine: it checks the machine, lists its products, asks for a
 * count and hands off to payment. _start installs NtsSnackProcessingModule and runs StatusTask. On
 * success, LocalStatusListener starts GetSnackTask, whose result is filtered against menu items
 * carrying a snack-id property and shown by showAvailableProducts. LocalSelectProductListener
 * turns "Next" on an available product into preparePayment, which builds the count screen and
 * calls _startPayment. Failures go through showError, whose dialog cancels the module when closed.
 */
package ru.torteza.module.input.ntssnack;

import i18n.B;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import ru.torteza.app.ProblemNotifier;
import ru.torteza.app.context.ApplicationContext;
import ru.torteza.app.task.Task;
import ru.torteza.application.ContentScreenAdapter;
import ru.torteza.cash.Sum;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.gui.utils.menu.MenuByPropertyVisitor;
import ru.torteza.gui.utils.menu.MenuUtils;
import ru.torteza.gui2.screen.ActionType;
import ru.torteza.gui2.screen.CommonScreen;
import ru.torteza.gui2.screen.CommonScreenStore;
import ru.torteza.gui2.screen.ScreenAdapter;
import ru.torteza.input.model.Data;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.TransactionSum;
import ru.torteza.input.model.field.FieldSequence;
import ru.torteza.input.model.field.IdentityField;
import ru.torteza.input.model.field.InitException;
import ru.torteza.input.model.field.numeric.NumericField;
import ru.torteza.input.model.field.numeric.Range;
import ru.torteza.input.model.field.selector.SelectorField;
import ru.torteza.input.model.field.selector.SelectorItem;
import ru.torteza.input.model.field.selector.StaticStore;
import ru.torteza.input.model.field.text.DigitalFilter;
import ru.torteza.input.model.field.text.Keyboard;
import ru.torteza.input.model.field.text.KeyboardType;
import ru.torteza.input.model.field.text.NumericRangeValidator;
import ru.torteza.input.model.field.text.VoidFormatter;
import ru.torteza.input.model.field.text.VoidModificator;
import ru.torteza.input.model.screen.ButtonInit;
import ru.torteza.input.model.screen.description.ScreenDescription;
import ru.torteza.input.model.screen.description.SumScreenDescription;
import ru.torteza.module.ModuleHelper;
import ru.torteza.module.Restorable;
import ru.torteza.module.input.BaseInputModule;
import ru.torteza.module.input.DescriptionException;
import ru.torteza.module.input.Environment;
import ru.torteza.module.input.InitModuleHelper;
import ru.torteza.module.input.ModuleInitException;
import ru.torteza.reference.menu.MenuItem;

import snack.machine.api.SnackMachine;
import snack.machine.model.Snack;
import snack.machine.model.StatusSM;

public class NtsSnackInputModule extends BaseInputModule {
	private Environment environment;

	private Restorable parent;

	/**
	 * Products keyed by the machine's keys. After GetSnackTask, this holds only non-null snacks
	 * that match a menu item, unless no menu item has a snack-id.
	 */
	private Map<String, Snack> snacks;

	/**
	 * The screen last shown by showAvailableProducts; _restore shows it again.
	 */
	private CommonScreen currentScreen;

	private Locale locale;

	private SnackContextStub snackContext;

	/**
	 * A single instance shared by every StatusTask this module starts.
	 */
	private StatusActionListener statusActionListener = new LocalStatusListener();

	private String paymentModuleName;

	/**
	 * Menu items found by their snack-id property; preparePayment takes the service and commission
	 * from the item that matches the chosen snack.
	 */
	private List<MenuItem> menuItems;

	private MenuItem currentMenuItem;

	/**
	 * Set by preparePayment before the count screen is built, because _createSSD reads its name
	 * and count.
	 */
	private Snack selectedSnack;

	public NtsSnackInputModule(ApplicationContext context) {
		super(context);

		this.snackContext = new SnackContextStub(context);
	}

	protected void _start(Environment environment, final Restorable parent) throws DescriptionException, ModuleInitException {
		log.info("Start snack sale");
		this.environment = environment;
		this.parent = parent;
		this.locale = environment.getLocale();

		environment.setProcessingModule(new NtsSnackProcessingModule((ApplicationContext) context));

		// Only the status check starts here. LocalStatusListener.onSuccess requests the product
		// list, and its onError passes errors to showError.
		snackContext.getTaskExecutor().execute(new StatusTask(statusActionListener, B.get("Module.input.snack.request.wait", locale), locale));


		// Reset on every start so a previous sale's value does not carry over. It is set only when
		// the menu item, service, modules and payment chain are all present and the name is not
		// empty.
		paymentModuleName = null;

		if (environment.getMenuItem() != null && environment.getMenuItem().getService() != null && environment.getMenuItem().getService().getModules() != null &&
				environment.getMenuItem().getService().getModules().getPayment() != null && !environment.getMenuItem().getService().getModules().getPayment().isEmpty()) {
			paymentModuleName = environment.getMenuItem().getService().getModules().getPayment();
		}

		log.info("Redirect data: " + environment.getInitData());
	}


	/**
	 * Runs the cancel callback kept from the last selector action, passes a null event to the
	 * current screen and displays that screen again.
	 */
	protected void _restore() {
		ModuleHelper.invoke(cancelListener);
		currentScreen.onEvent(null);
		context.showScreen(new ContentScreenAdapter(currentScreen));
	}


	/**
	 * Builds one count field. Valid values run from 1 to the selected snack's count, e.g. 1 to 4
	 * when four are left, and the default is 1; the Prev, Exit and Next buttons carry no init
	 * data.
	 */
	protected SumScreenDescription _createSSD(Environment environment) {
		Keyboard kbrd = new Keyboard(KeyboardType.Digital);

		NumericField nf = new NumericField();
		nf.setId("count");
		nf.setTitle(B.get("Module.input.snack.product.count", locale));
		nf.setKeyboard(kbrd);
		nf.setFilter(new DigitalFilter(false));
		nf.setFormatter(new VoidFormatter());
		nf.setDataFormatter(new VoidFormatter());
		nf.setModificator(new VoidModificator());
		nf.setValidator(new NumericRangeValidator(Collections.singletonList(new Range(1f, selectedSnack.getCount()))));
		nf.setUnitCount(1);
		nf.setDecimalCount(1);
		nf.setDefaultValue("1");

		FieldSequence fs = new FieldSequence();
		fs.setFields(Arrays.asList(new IdentityField[]{nf}));

		SumScreenDescription ssd = new SumScreenDescription();
		ssd.setType("snack-count");
		ssd.setTitle(selectedSnack.getSnackName());
		ssd.setSequence(fs);

		Map<String, ButtonInit> buttons = new HashMap<String, ButtonInit>();
		buttons.put("Prev", new ButtonInit(null));
		buttons.put("Exit", new ButtonInit(null));
		buttons.put("Next", new ButtonInit(null));

		ssd.setButtons(buttons);

		return ssd;
	}


	private void showAvailableProducts() {
		log.info("Show select product screen");

		// A null or empty product map reaches showError as a plain string, so the dialog shows the
		// empty-list text and closing it cancels the module.
		if (snacks != null && !snacks.isEmpty()) {

			List<SelectorItem> items = new LinkedList<SelectorItem>();

			for (Snack s : snacks.values()) {

				SelectorItem si = new SelectorItem(s.getSnackName() + "", s.getId() + "");

				Map<String, Object> data = new HashMap<String, Object>();

				// Availability is recomputed from the count each time the list is built; the
				// selector listener refuses snacks marked unavailable.
				s.setAvailable(s.getCount() > 0);

				// onAction reads the chosen snack back from the action data under this same key.
				data.put("#snack.product", s);
				si.setCustomData(data);

				si.setData(new Data());
				// The item's sum is the unit cost, narrowed from double to float.
				si.getData().setSum(new TransactionSum((float) s.getCost()));

				items.add(si);
			}

			SelectorField sf = new SelectorField();
			sf.setStore(new StaticStore(items));

			List<IdentityField> fields = new LinkedList<IdentityField>();
			fields.add(sf);

			ScreenDescription sd = new ScreenDescription("selector-snack");

			sd.setTitle(B.get("Module.input.snack.products.title", locale));
			sd.setDecor("snack-image");

			sd.setSequence(new FieldSequence(fields));
			sd.setButtons(InitModuleHelper.createKeyMap());

			CommonScreen cs = CommonScreenStore.getScreen(sd.getType());

			try {
				cs.init(sd, InitModuleHelper.buildScreenInit(environment, new HashMap<String, Object>()));
				cs.setListener(new LocalSelectProductListener());

				context.showScreen(new ContentScreenAdapter(cs));

				// This is stored only after init and display succeed. On InitException the error
				// is only logged and the screen does not change.
				currentScreen = cs;
			} catch (InitException ex) {
				log.info(ex, ex);
			}
		} else {
			showError(B.get("Module.input.snack.products.empty", locale));
		}
	}


	private class LocalSelectProductListener extends ScreenAdapter {
		public final void onAction(final String action, final Map<String, Object> data, final Runnable cancelListener) {
			// Kept in the module's field so that _restore and the warning dialog can run it later.
			NtsSnackInputModule.this.cancelListener = cancelListener;

			log.info("Selector action: " + action);
			log.info("Data: " + data);

			if (ActionType.isPrev(action) || ActionType.isExit(action)) {
				cancel(null);
			} else if (ActionType.isNext(action)) {
				Snack snack = (Snack) data.get("#snack.product");

				if (snack != null && snack.isAvailable()) {
					preparePayment(snack);
				} else {
					log.info("Show warning screen");

					// When no snack object came with the data, the id is taken from
					// "#invalid-snack-id"; it is only logged.
					String invalidID = snack != null ? snack.getId() + "" : (String) data.get("#invalid-snack-id");
					log.info("" + invalidID + " is not available");

					DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Custom,
							                                                                                                B.get("Module.input.snack.product.available.false", locale),
							                                                                                                3,
							                                                                                                DC.cases(8, locale, new Object[0]),
							                                                                                                UserCase.Ok);
					dialog.addListener(new DialogListener() {
						public void dialogClosed(UserCase userCase) {
							// Closing the warning runs this action's cancel callback instead of
							// cancelling the module, which is what the error dialog does.
							ModuleHelper.invoke(cancelListener);
						}
					});
					context.showDialog(dialog);
				}
			}
		}


		public void onLocale(Locale locale) {
			// Only the environment locale changes here; the locale field used by this module's
			// B.get calls keeps the value taken in _start.
			if (environment != null) {
				environment.setLocale(locale);
			}
		}
	}

	private void preparePayment(Snack snack) {
		selectedSnack = snack;

		log.info("Prepare payment");

		currentMenuItem = null;

		// Matching compares the snack id, as text, with each menu item's snack-id property. The
		// first match wins, and no match leaves currentMenuItem null.
		for (MenuItem mi : menuItems) {
			if ((snack.getId() + "").equals(mi.getService().getProperties().get("snack-id"))) {
				currentMenuItem = mi;
				break;
			}
		}

		SumScreenDescription ssd = createSSD(environment);

		HashMap<String, Object> data = new HashMap<String, Object>();

		log.info("Redirect data: " + environment.getInitData());

		// Redirect data is copied in first, so the entries put below replace any that share a key.
		if (environment.getInitData() != null) {
			ModuleHelper.fillStore(environment.getInitData(), data);
		}

		data.put("id1", new InputElement("id1", B.get("Module.input.snack.product.name", locale), snack.getSnackName() + ""));
		data.put("id2", new InputElement("id2", B.get("Module.input.snack.product.cost", locale), "" + snack.getCost()));
		data.put("count", new InputElement("count", B.get("Module.input.snack.product.count", locale), "1"));

		data.put("#snack.product", snack);
		data.put("#snack-id", String.valueOf(snack.getId()));

		Sum operationSum = null;

		// A "#newsum" entry, which only the redirect data can supply, takes priority and is parsed
		// as an int. A value that fails to parse is ignored, and the snack cost is used instead.
		Object obj = data.get("#newsum");
		if (obj instanceof InputElement) {
			InputElement ie = (InputElement) obj;
			try {
				operationSum = new Sum(Integer.parseInt(ie.getValue()));
			} catch (Exception ex) {
			}
		}

		if (operationSum == null) {
			Double paySum = snack.getCost();
			// A null cost leaves operationSum null, and it is passed on as null.
			if (paySum != null) operationSum = new Sum(paySum.doubleValue());
		}

		// Without a matching menu item, payment starts with no service and no commission.
		if (currentMenuItem != null) {
			_startPayment(environment, ssd, data, operationSum, currentMenuItem.getService(), currentMenuItem.getCommission());
		} else {
			_startPayment(environment, ssd, data, operationSum, null, null);
		}
	}


	private class GetSnackTask implements Task {
		public String getMessage() {
			return B.get("Module.input.snack.products.request.wait", locale);
		}

		public Object execute() {
			Object object = null;

			try {
				// Any exception is returned as the result instead of being thrown, so onResult can
				// route it to showError.
				object = SnackMachine.getDefaultInstance().getSnacks();
			} catch (Exception ex) {
				ex.printStackTrace();
				log.error(ex, ex);

				object = ex;
			}

			return object;
		}

		@SuppressWarnings("unchecked")
		public void onResult(Object object) {
			log.info("Recived answer: " + object);

			// A null answer shows nothing.
			if (object != null) {
				if (object instanceof Exception) {
					showError(object);
				} else if (object instanceof Map) {
					snacks = (HashMap<String, Snack>) object;

					MenuByPropertyVisitor visitor = new MenuByPropertyVisitor("snack-id");
					MenuUtils.processMenu(visitor);

					menuItems = visitor.getItems();

					// Filtering is skipped when no menu item has a snack-id, so every returned
					// snack is listed. Otherwise null and unmatched snacks are removed: with ids 5
					// and 7 and one menu item for "5", only snack 5 stays.
					if (snacks != null && !menuItems.isEmpty()) {
						Iterator<Map.Entry<String, Snack>> iterator = snacks.entrySet().iterator();
						while (iterator.hasNext()) {
							Map.Entry<String, Snack> entry = iterator.next();

							if (entry.getValue() == null) {
								iterator.remove();
							} else {
								boolean found = false;
								for (MenuItem mi : menuItems) {
									if ((entry.getValue().getId() + "").equals(mi.getService().getProperties().get("snack-id"))) {
										found = true;
										break;
									}
								}

								if (!found) iterator.remove();
							}
						}
					}

					showAvailableProducts();
				}
			}
		}
	}


	/**
	 * Builds a localized message for the dialog and an English one for ProblemNotifier, chosen by
	 * the kind of object given.
	 */
	private void showError(Object object) {
		String message = "";
		String eventMessage = "";

		if (object == null) {
			message = B.get("Module.input.snack.message.error", locale);
			eventMessage = B.get("Module.input.snack.message.error", Locale.ENGLISH);
		} else if (object instanceof Exception) {
			message = B.get("Module.input.snack.message.error.connection", locale);
			eventMessage = B.get("Module.input.snack.message.error.connection", Locale.ENGLISH);
		} else if (object instanceof StatusSM) {
			StatusSM ssm = (StatusSM) object;

			// Mode 2 adds no text; any other mode adds its own mode message followed by a line
			// break.
			if (ssm.getMode() != 2) {
				message = B.get("Module.input.snack.message.error.mode." + ssm.getMode(), locale);
				message += '\n';

				eventMessage = B.get("Module.input.snack.message.error.mode." + ssm.getMode(), Locale.ENGLISH);
				eventMessage += '\n';
			}

			if (ssm.getStatusError() != 0) {
				// A non-zero status error adds the message for its code, with the generic status
				// text passed to B.get as a third argument.
				message += B.get("Module.input.snack.message.error.status." + ssm.getStatusError(), locale, B.get("Module.input.snack.message.error.status", locale));
				eventMessage += B.get("Module.input.snack.message.error.status." + ssm.getStatusError(), Locale.ENGLISH, B.get("Module.input.snack.message.error.status", Locale.ENGLISH));
			}

			log.info(message);

			// A status with mode 2 and no error gives empty text, and the method returns before
			// any notification or dialog.
			if (message.trim().isEmpty()) {
				return;
			}
		} else if (object instanceof String) {
			// A plain string becomes the dialog text unchanged, while the English text sent to
			// ProblemNotifier stays empty.
			message = (String) object;
		}

		ProblemNotifier.notifyProblem(eventMessage + "");

		log.info("Show error screen");

		DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Custom, message, 10, DC.cases(1), UserCase.Ok);
		dialog.addListener(new LocalExitDialogListener());
		context.showDialog(dialog);
	}


	private class LocalExitDialogListener implements DialogListener {
		public void dialogClosed(UserCase userCase) {
			cancel(null);
		}
	}


	private class LocalStatusListener implements StatusActionListener {
		public void onSuccess() {
			// Products are requested only after the machine status check succeeds.
			snackContext.getTaskExecutor().execute(new GetSnackTask());
		}

		public void onError(Object object) {
			showError(object);
		}
	}
}

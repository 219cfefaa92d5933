package ru.torteza.gui.factory;

import i18n.B;

import org.apache.log4j.Logger;

import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.gui.screen.content.menu.MenuScreen;
import ru.torteza.gui.screen.popup.cbc.BasePinCodeScreen;
import ru.torteza.gui.screen.popup.dialog.BaseAdvtCustomPanel;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.DisplayedUserCase;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.gui.screen.popup.dialog.advanced.AdvancedBaseDialog;
import ru.torteza.gui.screen.popup.dialog.custom.CalibratePanel;
import ru.torteza.gui.screen.popup.dialog.custom.CollectorPasswordPanel;
import ru.torteza.gui.screen.popup.dialog.custom.CompletePanel;
import ru.torteza.gui.screen.popup.dialog.custom.CustomPanel;
import ru.torteza.gui.screen.popup.wait.WaitScreen;
import ru.torteza.gui.screen.shell.Shell;
import ru.torteza.gui.utils.ImageStore;
import ru.torteza.gui2.screen.CommonScreen;
import ru.torteza.gui2.screen.CommonScreenStore;
import ru.torteza.gui2.screen.custom.ComplexLockScreen;
import ru.torteza.input.model.advanced.actions.dialog.DialogAction;
import ru.torteza.reference.service.Service;
import ru.torteza.system.util.PathUtils;

/**
 * Фабрика элементов интерфейса на Swing. Код скина - значение "gui.skin" файла
 * defaults.properties (по умолчанию "default").
 */
public class ComponentFactory extends AbstractComponentFactory {

	private static final Logger log = Logger.getLogger("gui");

	/** ключ кода скина в defaults.properties */
	public static final String SKIN_KEY = "gui.skin";
	public static final String DEFAULT_SKIN = "default";

	/**
	 * One eagerly created instance. The constructor is protected, so subclasses can still be made.
	 */
	private static final ComponentFactory instance = new ComponentFactory();

	private ImageStore imageStore;

	protected ComponentFactory() {
	}

	public static ComponentFactory getInstance() {
		return instance;
	}

	@Override
	public String getSkinCode() {
		// The skin code is read on every call, not cached.
		return AppDefaults.getInstance().getStringValue(SKIN_KEY, DEFAULT_SKIN);
	}

	@Override
	public Shell createShell() {
		return new Shell();
	}

	@Override
	public MenuScreen createMenu() {
		return new MenuScreen();
	}

	@Override
	public ComplexLockScreen createLockScreen() {
		return new ComplexLockScreen();
	}

	@Override
	public WaitScreen createWaitScreen(String text) {
		return new WaitScreen(text);
	}

	@Override
	public WaitScreen createWaitScreen(String code, String text) {
		// With no text, the message "Wait.<code>" is used, with an empty default. Example: code
		// "print" uses key "Wait.print".
		if (text == null || text.isEmpty()) {
			text = B.get("Wait." + code, null, "");
		}
		return new WaitScreen(text);
	}

	@Override
	public DialogScreen createDialog(DialogType type, String message, int timeout, DisplayedUserCase[] cases,
			UserCase defaultCase) {
		return new DialogScreen(type, message, timeout, cases, defaultCase);
	}

	@Override
	public DialogScreen createPayoutDialog(DialogType type, String message, int timeout, DisplayedUserCase[] cases,
			UserCase defaultCase, Service service) {
		String text = message;
		// The service name goes on its own line after the message. Example: "Take the receipt" and
		// service "Mobile" give "Take the receipt\nMobile". A null message leaves only the name.
		// Without a service or its name, the message is used unchanged.
		if (service != null && service.getName() != null) {
			text = (message == null ? "" : message + "\n") + service.getName();
		}
		return new DialogScreen(type, text, timeout, cases, defaultCase);
	}

	@Override
	public DialogScreen createCompleteDialog(DialogType type, String message, int timeout, DisplayedUserCase[] cases,
			UserCase defaultCase) {
		return new DialogScreen(type, message, timeout, cases, defaultCase);
	}

	@Override
	public AdvancedBaseDialog createDialog(DialogAction action) {
		return new AdvancedBaseDialog(action);
	}

	/**
	 * Панели: "cbc" - ввод пин-кода, "advt" - сообщение с баннером, "panel.collector.password" -
	 * пароль инкассатора, "panel.calibrate" - проверка калибровки, "commission", "complete",
	 * "payment-variant", "popular-services", "check-suggest-services" и имена, начинающиеся с
	 * "complete", - панели данных платежа.
	 */
	@Override
	public CustomPanel createDialogPanel(String name) {
		// Callers must handle null: it comes back for a null name without logging, and for an
		// unknown name with a warning.
		if (name == null) {
			return null;
		}
		switch (name) {
			case "cbc":
				return new BasePinCodeScreen();
			case "advt":
				return new BaseAdvtCustomPanel();
			case "panel.collector.password":
				return new CollectorPasswordPanel();
			case "panel.calibrate":
				return new CalibratePanel();
			case "commission":
			// These exact names and any "complete..." name build the same panel type; the name is
			// passed on so the panel can choose its content.
			case CompletePanel.PAYMENT_VARIANT:
			case CompletePanel.POPULAR_SERVICES:
			case CompletePanel.SUGGEST_SERVICES:
				return new CompletePanel(name);
			default:
				// The prefix check runs only after the exact names above.
				if (name.startsWith("complete")) {
					return new CompletePanel(name);
				}
				log.warn("Unknown dialog panel: " + name);
				return null;
		}
	}

	@Override
	public CommonScreen create(String type, String decor) {
		return CommonScreenStore.getScreen(type, decor);
	}

	@Override
	public synchronized ImageStore getImageStore() {
		if (imageStore == null) {
			imageStore = new ImageStore(PathUtils.getAppHome() + "/banners");
		}
		return imageStore;
	}
}

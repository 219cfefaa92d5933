/*
 * Adds an optional electronic receipt step to mobile number entry. When the check box is ticked, a
 * dialog asks for SMS or email, and the answer opens the matching screen. Both screens come from
 * CommonScreenStore and report back through a listener. The listener merges their data into the
 * module and then confirms, cancels or returns to number entry. Without the check box the module
 * confirms directly.
 */
package ru.torteza.module.input.mobile;

import i18n.B;

import java.util.HashMap;
import java.util.Map;

import ru.torteza.app.context.ApplicationContext;
import ru.torteza.application.ContentScreenAdapterKbr;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.DisplayedUserCase;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.gui2.screen.ActionType;
import ru.torteza.gui2.screen.CommonScreen;
import ru.torteza.gui2.screen.CommonScreenStore;
import ru.torteza.gui2.screen.ScreenAdapter;
import ru.torteza.gui2.screen.listener.ng.NumericActionNotifier;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.field.InitException;
import ru.torteza.input.model.screen.description.ScreenDescription;
import ru.torteza.module.input.InitModuleHelper;
import ru.torteza.module.print.PrintHelper;
import ru.torteza.reference.point.VariantDoc;

/**
 * Модуль ввода данных получателя фискальных чеков
 */
public class MobileFiscalInputModule extends MobileInputModule {

	/** сценарий для email */
	protected CommonScreen mailScreen;

	/** сценарий ввода sms*/
	protected CommonScreen smsScreen;
	
	/**
	 * Each screen has its own listener object, and it is attached again every time that screen is
	 * shown.
	 */
	protected LocalConfirmSmsOrEmailListener smsListener = new LocalConfirmSmsOrEmailListener();
	protected LocalConfirmSmsOrEmailListener mailListener = new LocalConfirmSmsOrEmailListener();

	public MobileFiscalInputModule(ApplicationContext context) {
		super(context);
		try {
			// If either lookup fails, the exception is only logged and construction still
			// completes.
			smsScreen = CommonScreenStore.getScreen("digital");
			mailScreen = CommonScreenStore.getScreen("letter");
		} catch (Exception ex) {
			log.warn("Mobile fiscal module screen create exception -> " + ex.getMessage());
		}
	}
	
	@Override
	protected void processScreenDecor() {
		mobileScreenDescription.setDecor("checkBox");
	}
	/**
	 * Если отмечена галочка, то показываем сценарий ввода sms/email
	 */
	@Override
	protected void toShowSmsOrEmailScreen() {
		
		// The check box state is held in the shared NumericActionNotifier, where 1 means ticked;
		// any other value goes straight to confirmation.
		if (NumericActionNotifier.getValueCheckBox() == 1) {
			// Captures the number entered under id1 so the SMS screen can be prefilled with it.
			InputElement ie = (InputElement)data.get("id1");
			final VariantDoc receiptType = VariantDoc.EmailOrSMS;
			log.info("Ask about e-check type, default case: " + UserCase.Timeout);
			DisplayedUserCase[] userCases = DC.cases(35, environment.getLocale());
			String message = B.get("Module.print.additional.check.type", environment.getLocale());
	        DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Question, message, 20, userCases, UserCase.Timeout);
	        dialog.addListener(new DialogListener() {

	            public void dialogClosed(UserCase userCase) {
	            	log.info("Mobile fiscal input module printType: "+receiptType);

	                log.info("User make choise " + (UserCase.Ok.equals(userCase) ? "sms" : "mail"));
	                // Ok and a timeout both open the SMS screen, so a user who does not answer
	                // gets SMS with the entered number prefilled. Cancel opens the email screen,
	                // and any other case shows nothing.
	                if (UserCase.Ok.equals(userCase) || userCase == UserCase.Timeout) {

	                	smsScreen.setListener(smsListener);
	                	showScreen(smsScreen, PrintHelper.createSmsSD(environment.getLocale(), "id2", "Provider.mobile.phone.number.fiscal", "Provider.mobile.phone.screen.title.fiscal", ie.getValue()));

	                } else if (UserCase.Cancel.equals(userCase)){

	                	mailScreen.setListener(mailListener);
	                	
	                	showScreen(mailScreen, PrintHelper.createMailSD(environment.getLocale(), "id2"));
	                }
	            }
	        });
			dialog.show(context.getShell());	
		}
		else {
			toConfirm();
		}
	}
	
	
	private void showScreen(CommonScreen screen, ScreenDescription sd) {
		log.info("---Show screen : " + sd.getType());
		try {
			// Each show re-initialises the shared screen with a new description and an empty
			// parameter map. An InitException is logged and the screen is not shown.
			screen.init(sd, InitModuleHelper.buildScreenInit(environment, new HashMap<String, Object>()));
			context.showScreen(new ContentScreenAdapterKbr(screen));
		} catch (InitException ex) {
			log.error(ex, ex);
		}
	}
	
	/**
	 * Слушатель экранов sms/email с возвратом на экран ввода номера телефона
	 */
	protected class LocalConfirmSmsOrEmailListener extends ScreenAdapter {
		
		@Override
		public void onAction(String action, Map<String, Object> data, Runnable cancelListener) {
			MobileFiscalInputModule.this.log.info("Confirm action mobile fiscal input module: " + action);
			// Keeps the screen's cancel callback on the module before handling the action.
			MobileFiscalInputModule.this.cancelListener = cancelListener;
			
			if (ActionType.isNext(action)) {
				// Next merges the screen's data into the module and confirms. Exit cancels and
				// resets the shared check box to 0 so the next run starts unticked. Prev goes back
				// to number entry.
				MobileFiscalInputModule.this.data.putAll(data);
				MobileFiscalInputModule.this.toConfirm();
			} 
			else if (ActionType.isExit(action)) {
				MobileFiscalInputModule.this.cancel(null);
				NumericActionNotifier.setValueCheckBox(0);
			}
			else if (ActionType.isPrev(action)) {
				try {
					MobileFiscalInputModule.this.toShowNumberPanel();
				} catch (InitException ex) {
					MobileFiscalInputModule.this.log.error(ex, ex);
				}
			}
	
		}
	}	
}

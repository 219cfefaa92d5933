/*
 * Common entry point for processing modules: process registers the module with the context, stores
 * the environment, and then either offers an SMS phone screen or goes straight to the subclass's
 * _process. The timeout field also serves as the inactivity timeout. It is 60 while the SMS screen
 * is shown and -1 otherwise, and cancel re-runs _process only when it is positive. Every choice in
 * the SMS question and on the SMS screen ends in _process.
 */
package ru.torteza.module.processing;

import i18n.B;

import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.app.LoggerId;
import ru.torteza.app.context.ApplicationContext;
import ru.torteza.app.session.Payment;
import ru.torteza.app.session.Session;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.gui2.screen.ActionType;
import ru.torteza.gui2.screen.CommonScreen;
import ru.torteza.gui2.screen.CommonScreenStore;
import ru.torteza.gui2.screen.ScreenAdapter;
import ru.torteza.input.model.InputElement;
import ru.torteza.intent.Intent;
import ru.torteza.module.ModuleHelper;
import ru.torteza.module.input.Environment;
import ru.torteza.parser.ParseException;

public abstract class BaseProcessingModule implements ProcessingModule {

    protected final Logger log = LoggerId.PAY;
	protected ApplicationContext context;
	/**
	 * Stays null when the digital screen cannot be loaded, which turns the SMS step off for this
	 * instance.
	 */
	private CommonScreen smsScreen;
	private LocalScreenListener smsListener;
	private int timeout;
	private Environment env;
	
	public BaseProcessingModule(ApplicationContext context) {
	    this.context = context;
        this.timeout = -1;
        this.smsListener = new LocalScreenListener();
	    
	    try {
	        this.smsScreen = CommonScreenStore.getScreen("digital");
	    } catch (Exception ex) {
	        log.warn("BaseProcessingModule screen create exception -> " + ex.getMessage());
	    }
	}

	public final void process(Environment environment) {
	    log.info(B.get("Module.processing", environment.getLocale()));
		context.setModule(this);
		// The timeout is reset on each call so that an earlier SMS step cannot leave a positive
		// value behind.
		this.timeout = -1;
        this.env = environment;
		
		// The SMS question appears only if the screen exists and PU.isNeedSmsPhone accepts the
		// environment.
		if (smsScreen != null && PU.isNeedSmsPhone(environment)) {
		    processSms();
		} else {
		    _process(env);
		}
	}
	
	public int getType() {
		return 5;
	}

	public int getInactivityTimeout() {
		return timeout;
	}

	public void cancel(Intent intent) {
		// Devices are released on every cancel. _process is re-run only while the SMS screen is
		// active with timeout 60, and the timeout is cleared first, so a later cancel only
		// releases devices.
		ModuleHelper.releaseDevices();
		if (timeout > 0) {
			timeout = -1;
			_process(env);
		}
	}

	protected abstract void _process(Environment environment);
	
	private void processSms() {
        log.info("Ask about sms check, default case: " + UserCase.Cancel);
		// Quest about sms
        DialogScreen dialog = ComponentFactory.getInstance().createDialog(
                DialogType.Question,
                B.get("Module.print.check.paperend", env.getLocale()), 20,
                DC.cases(24, env.getLocale()), 
                UserCase.Cancel);
        dialog.addListener(new DialogListener() {
            public void dialogClosed(UserCase userCase) {
                log.info("User make choise " + userCase);
                // Only Ok shows the SMS screen, and Cancel, the default, goes straight to the
                // subclass.
                if (UserCase.Ok.equals(userCase)) {
                    // show sms
                    try {
                        smsScreen.setListener(smsListener);
                        PU.showScreen(smsScreen, PU.createSmsSD(env), env, context);
                        timeout = 60;
                    } catch (ParseException ex) {
                        timeout = -1;
                        log.warn("BaseProcessingModule parse exception -> " + ex.getMessage());
                        _process(env);
                    }
                } else {
                    // use module
                    _process(env);
                }
            }
        });
        dialog.show(context.getShell());
	}
	
	private class LocalScreenListener extends ScreenAdapter {
        @Override
        public void onAction(String action, Map<String, Object> data, Runnable cancelListener) {
            // Only a Next action saves the phone, under the service's success SMS phone key, and
            // only when its original value is non-empty. Any action then clears the timeout and
            // continues processing.
            if (ActionType.isNext(action)) {
                // save sms
                String ssp = env.getMenuItem().getService().getSuccessSmsPhone();
                InputElement ie = (InputElement)data.get(ssp);
                log.info(ie);
                if (ie != null && ie.getOriginalValue() != null && !ie.getOriginalValue().isEmpty()) {
                    Session.getInstance().getPack().getPayments().get(0).getData().put(ssp, ie);
                }
            }
            
            // use module
            timeout = -1;
            _process(env);
        }
	}
}

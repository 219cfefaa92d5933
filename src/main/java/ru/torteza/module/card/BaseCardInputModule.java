/*
 * Base for card-payment input modules. On start it stores the environment and its locale, copies
 * the init data into inputData and hands the rest of start-up to subclasses through _startModule
 * on the context's task executor. Subclasses call getCardModule to get a card session from the
 * shared CardModuleStore behind a wait screen. Cancellation goes through the same store: an
 * operation in progress is cancelled on the card module, otherwise the session is closed, and with
 * no session the inherited cancel runs.
 */
package ru.torteza.module.card;

import i18n.B;

import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.Callable;

import ru.torteza.app.context.ApplicationContext;
import ru.torteza.cards.v2.module.CardModule;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.gui.screen.popup.wait.WaitScreen;
import ru.torteza.input.model.InputElement;
import ru.torteza.intent.Intent;
import ru.torteza.io.utils.BU;
import ru.torteza.module.ModuleHelper;
import ru.torteza.module.Restorable;
import ru.torteza.module.input.BaseInputModule;
import ru.torteza.module.input.DescriptionException;
import ru.torteza.module.input.Environment;
import ru.torteza.module.input.ModuleInitException;
import ru.torteza.module.utils.ExitDialogListener;

public abstract class BaseCardInputModule extends BaseInputModule
{
	/**
	 * Data handed on by the module; it is refilled from the environment on every start and
	 * extended with entries such as hash-pan.
	 */
	protected final HashMap<String, Object> inputData = new HashMap<String, Object>();
    protected Environment environment;    
    protected CardModule cm;
    /**
     * Read by cancel to choose between cancelling the running card operation and closing the
     * session; volatile so that cancel, which may be called from another thread, sees the latest
     * value.
     */
    protected volatile boolean invokeOperation;

    protected Locale locale;
    
	public BaseCardInputModule(ApplicationContext context)
	{
		super(context);
	}
	
	@Override
	protected void _start(final Environment environment, Restorable parent ) throws DescriptionException, ModuleInitException
	{
        this.environment = environment;
        locale = environment.getLocale();
        // Clearing first keeps values from an earlier start out of this one.
        inputData.clear();
        inputData.putAll(environment.getInitData());
        // _startModule runs asynchronously, so _start returns at once; anything it throws is only
        // logged and never reaches the caller of _start.
        context.getTaskExecutor().submit( new Callable<Object>(){
            public Object call() throws Exception
            {                
                try {
                    _startModule( environment, (ApplicationContext)context );
                } catch (Throwable t ) {
                    log.error("",t);
                }                
                return null;
            }
        });
    }
    
    /**
     * Returns the session kept in cm, or null when the store is not ready or opening failed. The
     * environment's point is passed to the store first; an open session is reused by pointing the
     * store's event proxy at guiListener, otherwise a new session is opened with it.
     */
    protected CardModule getCardModule(Environment environment, UniversalGuiListener guiListener) {
        context.showWait(createWaitScreen());
        try {
            CardModuleStore cardModuleStore = CardModuleStore.getInstance();
            if( ! cardModuleStore.isReady() ) {
                context.showWait(null);
                return null;
            }
            cardModuleStore.setReference(environment.getPoint());
            CardModule session = cardModuleStore.getCurrentSession();
            if(session != null) {
                cm = session;
                cardModuleStore.setUserEventInterfaceListener(guiListener);
            } else
                cm = cardModuleStore.openSession(guiListener);
        } catch (Throwable t) {
            log.error(t, t);
            cm = null;
        }
        // Hides the wait screen; the early return when the store is not ready hides it itself.
        context.showWait(null);
        return cm;
    }
    
    protected abstract void _startModule( Environment environment, ApplicationContext context ) throws DescriptionException, ModuleInitException;

    private WaitScreen createWaitScreen()
    {
        WaitScreen ws = ComponentFactory.getInstance().createWaitScreen(B.get("Dialog.wait", environment.getLocale()));
        ws.setText(B.get("Dialog.wait"));
        return ws;
    }
    
    protected DialogScreen createNoCardModuleDialog() {
    	log.info("Card module is not present, show error");
        return createDialog("Provider.card.nocm"); 
    }
    
    /**
     * Error dialog for a bundle text code in the module's locale; closing it runs
     * ExitDialogListener for this module.
     */
    private DialogScreen createDialog(String textCode) {
        DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Error, B.get(textCode, locale), 10, 
                DC.cases(8, locale), UserCase.Ok);
        dialog.addListener(new ExitDialogListener(this));
        return dialog;
    }
    
    /**
     * Gives callers a way to reach the inherited cancel without the card session handling in the
     * override below.
     */
    public void baseCancel(Intent intent) {
    	super.cancel(intent);
	}
    
    /**
     * Synchronized so two cancels cannot act on the shared session at once. An
     * IllegalStateException from the card module falls back to closing the session; any other
     * exception invokes cancelListener instead. Without a session the inherited cancel runs with a
     * null intent.
     */
    @Override
    public synchronized void cancel(Intent intent) {
        try {
        	CardModuleStore store = CardModuleStore.getInstance();
            if(store.getCurrentSession() != null) {
            	try {
	            	if(invokeOperation) 
	            		cm.cancelOperation();
	            	else
	                    store.closeSessionSafe(true);
            	} catch (IllegalStateException e) {
            		store.closeSessionSafe(true);
            	}
            } else {
                baseCancel((Intent)null);
            }
        } catch (Exception e) {
            ModuleHelper.invoke(cancelListener);
        }
    }
    
    /**
     * Resumes by starting the module again with the stored environment, which repeats _start,
     * including the refill of inputData.
     */
    @Override
    protected void continuePayment(Runnable cancelListener) {
        try {
            start(environment, this);
        } catch (DescriptionException ex) {
            log.error(ex);
        } catch (ModuleInitException ex) {
            log.error(ex);
        }
    }

	/**
	 * Stores the digest under hash-pan as an InputElement whose value is BU.toHexString of the
	 * bytes and whose label comes from the bundle, with hash-pan as the fallback; any earlier
	 * value is replaced.
	 */
	protected void setCardPanHash(byte[] sha1) {
		InputElement ieHash = new InputElement("hash-pan"
				, B.get("Module.card.hash", locale, "hash-pan")
				, BU.toHexString(sha1)
				);
		inputData.put("hash-pan", ieHash);
	}
}

/*
 * Provides the shared lifecycle of a payment input module and leaves the concrete data-entry
 * screens to subclasses through _createSSD, _start and _restore. start resets the template state,
 * applies a recommended sum and the service's sum range, and registers the module and the barcode
 * listener. It then either shows an offer screen or moves straight to template handling, which may
 * run a TemplateModule before calling _start. Subclasses finish input through _startPayment or
 * _repeatPayment, which fill the session Pack with service, commission and payments, may run a
 * fiscal request first, and hand an initialised sum screen to the payment module. back and cancel
 * check the session keeper first: if it holds money, a dialog lets the user continue or break the
 * payment, and breaking builds a single payback payment and starts the payout module.
 */
package ru.torteza.module.input;

import i18n.B;

import java.awt.EventQueue;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import ru.torteza.app.AppEnvironment;
import ru.torteza.app.CommissionCalculator;
import ru.torteza.app.LoggerId;
import ru.torteza.app.ProblemNotifier;
import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.app.context.ApplicationContext;
import ru.torteza.app.context.InputModuleContext;
import ru.torteza.app.session.Pack;
import ru.torteza.app.session.Payment;
import ru.torteza.app.session.Session;
import ru.torteza.application.ContentScreenAdapterKbr;
import ru.torteza.cash.Keeper;
import ru.torteza.cash.Sum;
import ru.torteza.cash.currency.CurrencyUtil;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.gui.utils.VSTemplateProcessor;
import ru.torteza.gui.utils.menu.MenuByServiceIdVisitor;
import ru.torteza.gui.utils.menu.MenuUtils;
import ru.torteza.gui2.screen.ActionType;
import ru.torteza.gui2.screen.CommonScreen;
import ru.torteza.gui2.screen.CommonScreenStore;
import ru.torteza.gui2.screen.CommonSumScreen;
import ru.torteza.gui2.screen.ScreenAdapter;
import ru.torteza.gui2.screen.ScreenHelper;
import ru.torteza.gui2.screen.ScreenInit;
import ru.torteza.hardware.device.cashin.CashDeviceManager;
import ru.torteza.hardware.device.scanner.BarcodeScannerListener;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.StoreHelper;
import ru.torteza.input.model.field.InitException;
import ru.torteza.input.model.field.barcode.BarcodeData;
import ru.torteza.input.model.field.barcode.BarcodeException;
import ru.torteza.input.model.field.barcode.BarcodeScanner;
import ru.torteza.input.model.field.numeric.Range;
import ru.torteza.input.model.field.text.NumericExternalValidator;
import ru.torteza.input.model.screen.description.InfoScreenDescription;
import ru.torteza.input.model.screen.description.SumScreenDescription;
import ru.torteza.intent.ExitIntent;
import ru.torteza.intent.Intent;
import ru.torteza.module.Module;
import ru.torteza.module.ModuleHelper;
import ru.torteza.module.PackUtility;
import ru.torteza.module.Restorable;
import ru.torteza.module.input.advanced.TaskAdapter;
import ru.torteza.module.input.calculate.PaySumCalculator;
import ru.torteza.module.input.calculate.PaySumCalculatorListener;
import ru.torteza.module.input.template.TemplateModule;
import ru.torteza.module.input.template.TemplateModuleListener;
import ru.torteza.module.utils.managerpl.ServiceIdListener;
import ru.torteza.provider.ProviderHelper;
import ru.torteza.reference.ReferenceException;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.service.Service;
import ru.torteza.reference.service.ServiceType;
import ru.torteza.service.comission.Commission;
import ru.torteza.service.comission.SumResult;
import ru.torteza.system.util.PathUtils;

/**
 * Базовая реализация модуля ввода данных.
 * Сам процесс обработки данных делегируется в реализации метода {@link #_start(Environment, Restorable)}.
 *
 */
public abstract class BaseInputModule implements InputModule {

    protected final Logger log = LoggerId.PAY;
    /**
     * Holds the same object as ctx, set together with it in the constructor and in setContext;
     * this reference is used for showDialog, showScreen, setModule and the task executor, while
     * ctx serves menu navigation, template and calculator setup, and module lookup.
     */
    protected InputModuleContext context;
    /**
     * Set by start and read by all later callbacks (offer, templates, dialogs, redirects), so
     * those paths assume start has already run.
     */
    private Environment env;
    private ApplicationContext ctx;
    /**
     * Restorable that back returns to; start assigns it directly only when no offer is shown,
     * otherwise LocalOfferListener assigns it once the offer is accepted.
     */
    private Restorable parent;
    private VSTemplateProcessor processor;
    /**
     * Created lazily in _checkTemplates when the service enables keeper.template.save, and cleared
     * when templates do not apply unless the module was entered from the template list; while set,
     * back, restore and _startPayment route through it.
     */
    private TemplateModule templateModule;
    /**
     * Set by subclasses; while it is null, scanned codes are only logged, otherwise its parser
     * turns them into input data.
     */
    protected BarcodeScanner barcodeScanner;
    /** Слушатели смены сервиса */
    private Set<ServiceIdListener> listeners;
    /**
     *  Слушатель, вызываемый при продолжении платежа
     */
    protected Runnable cancelListener;
    
    /**
     * Both context fields receive the same object, and the barcode listener is created once here
     * so that every later add and remove works on this single instance.
     */
    public BaseInputModule(ApplicationContext context) {
        this.context = context;
        this.ctx = context;
        this.listeners = new HashSet<ServiceIdListener>();
        // Any failure while building the template processor is swallowed, so construction never
        // fails on it and processor then stays null.
        try {
        	
        	processor = new VSTemplateProcessor(PathUtils.getAppHome());
        } catch (Throwable t){}
        	
    	barcodeListener = new LocalBarcodeScannerListener();
    }
    
	/**
	 * Replaces both context references together so they keep pointing at the same object.
	 */
	public void setContext(ApplicationContext context) {
		this.context = context;
	    this.ctx = context;
		
	}
    
    /** {@inheritDoc} */
    public int getInactivityTimeout() {
        return 120;
    }
    
    /** {@inheritDoc} */
    public int getType() {
        // The value 2 is also what LocalFiscalRequestListener checks on the current module before
        // it restores this one.
        return 2;
    }
    
    /** {@inheritDoc} */
    public SumScreenDescription createSSD(Environment env) {
    
        // A cashless point always gets a fixed description of type sum with cashless decor; only
        // other points reach the subclass _createSSD.
        if (env != null && env.getPoint() != null && env.getPoint().isCashless()) {
            SumScreenDescription ssd = new SumScreenDescription();
            ssd.setType("sum");
            ssd.setDecor("cashless");
            return ssd;
        }
        
        return _createSSD(env);
    }
    
    /**
     * Checks run in this order: money in the keeper wins, then an inactive template module, then
     * the parent, then the main menu. Listener removal is queued even when the dialog is shown;
     * answering Ok there re-adds the listener through continuePayment.
     */
    public void back() {
    	
    	barcodeRemoveListener();
        // 1. Есть деньги в кипере?
        Keeper k = Session.getInstance().getPack().getKeeper();
        // A missing keeper is treated the same as an empty sum.
        Sum sum = k == null?null:k.getSum();
        if (sum != null && !sum.isEmpty()) {
            log.info("User want break payout payment, show dialog");
            DialogScreen sd = createPayoutBreakDialog(sum, false);
            context.showDialog(sd);
            
        // модуль может оказаться внутри TemplateModule, в таком случае назад вернет на предыдущий шаг
        } else if (templateModule != null && !templateModule.isActive()) {

       		// The template module becomes inactive once the user has chosen a template in
       		// onResult, so back returns to the template screen rather than to the parent.
       		templateModule.restore();
        	
        // 2. Есть родитель?
        } else if (parent != null && (sum == null || sum.isEmpty())) {
            parent.restore();
            
        // 3. Переходим в корень
        } else {
            ctx.toMainMenu();
        }
    }
    
    /** {@inheritDoc} */
    public void cancel(Intent intent) {
        // Unlike back, cancel does not consult the template module or the parent; with an empty
        // keeper it goes straight to _cancel.
        Pack pack = Session.getInstance().getPack();
        PackUtility.printPack("On cancel input module", pack);
        
        // Есть деньги в кипере?
        Keeper k = pack.getKeeper();
        Sum sum = k == null?null:k.getSum();
        if (sum != null && !sum.isEmpty()) {
        	log.info("User want break payout payment, show dialog");
            // Only an Intent.TIMEOUT sets the flag; it reaches pack.setTimeout if the user then
            // breaks the payment.
            DialogScreen sd = createPayoutBreakDialog(sum, intent != null && intent.getType() == Intent.TIMEOUT);
            context.showDialog(sd);
        } else {
            _cancel(intent);
        }
    }
    
    /**
     * A non-null intent decides the destination itself, and only a null intent falls back to the
     * main menu.
     */
    private void _cancel(Intent intent) {

    	barcodeRemoveListener();
    	if (intent != null) {
            intent.process();
        } else {
            ctx.toMainMenu(intent);
        }
    }
    
    /** {@inheritDoc} */
    public final void start(Environment env, Restorable parent) throws DescriptionException, ModuleInitException {
    	// The template state is reset before anything else so that a previous run's skip flag
    	// cannot carry over. Skip input is set when initData carries both #service-id and
    	// template-id, the same test _checkTemplates uses to detect entry from the template list.
    	Session.getInstance().getPaymentTemplateState().reset();
    	this.env = env;
    	Session.getInstance().getPaymentTemplateState().setSkipInput(
    			this.env.getInitData()!=null && this.env.getInitData().containsKey("#service-id") && this.env.getInitData().containsKey("template-id"));
        
        log.info(B.get("Module.input", env.getLocale()));
        
        Keeper k = Session.getInstance().getPack().getKeeper();
        log.info("Keeper: " + ((k == null || k.getSum().isEmpty())?"-":k));
        log.info("Parent: " + ((parent == null)?"not present":"present"));
        // The flags are printed as two-digit hex, for example flags 5 are logged as 0x05.
        log.info("Flags: " + String.format("0x%02x", env.getMenuItem().getFlags()));
        log.info("Printer error: " + env.isPrinterError());
        log.info("Service currency: " + env.getMenuItem().getService().getCurrencyCode());
        log.info("Currency rate: " + CurrencyUtil.getRate(env.getMenuItem().getService().getCurrencyCode(), env.getMenuItem().getService().getId()));
        
        // Runs before any screen is built, so a fixed sum from initData is already the pack's
        // operation sum when the subclass starts.
        setRecommendedSum(env.getInitData());
        
        MenuItem mi = env.getMenuItem();
        if (mi != null && mi.getService() != null) {
            
            Service s = mi.getService();
            Sum minSum = s.getMinSum();
            Sum maxSum = s.getMaxSum();
            if (minSum == null || maxSum == null) {
                // здесь оставляем прежний валидатор
            } else {
                
                log.info("getMinSum: " + minSum);
                log.info("getMaxSum: " + maxSum);
                Commission comm = mi.getCommission();
                if (comm != null) {
                    // With a commission, the upper bound becomes
                    // CommissionCalculator.calculateMaxPurchase for the current date and CASH, so
                    // the range is narrowed before the user types anything.
                    maxSum = CommissionCalculator.calculateMaxPurchase(maxSum, comm, new Date(), "CASH");
                }
                // The range is static on NumericExternalValidator, so it stays in force for later
                // input until another start with both limits replaces it.
                Range range = new Range((float) minSum.getSum(), (float) maxSum.getSum());
                NumericExternalValidator.setRange(range);
            }
        }
        
        // The module is registered with both env and context before any screen opens, so dialogs
        // and screens opened below can reach this instance.
        env.setInputModule(this);
        context.setModule(this);
        
        // Added here and removed asynchronously by back, _cancel and the payment start paths.
        ru.torteza.hardware.device.scanner.BarcodeScanner.getScanner().addListener(barcodeListener);
        
        String content = null;
        // A missing or blank oferta skips the offer; otherwise getOffer resolves the file under
        // /resources/offers/ with a locale fallback.
        if (env.getMenuItem().getService().getOferta() != null && !env.getMenuItem().getService().getOferta().trim().isEmpty()) {
        	content =  getOffer("/resources/offers/"+env.getMenuItem().getService().getOferta(), env.getLocale());
        }
        if (content != null) {
            // The input itself does not start here; it starts later in LocalOfferListener on a
            // next action.
            CommonScreen screen = CommonScreenStore.getScreen("info-context", "soffer");
            if (screen != null) {
                try {
                    InfoScreenDescription sd = new InfoScreenDescription();
                    sd.setKey("offer");
                	screen.init(ScreenHelper.processBack(sd, true, true), InitModuleHelper.buildScreenInit(env, Collections.singletonMap("offer", 
                			(InputElement)new InputElement("offer", "offer", content))));
                    screen.setListener(new LocalOfferListener(parent));
                    context.showScreen(new ContentScreenAdapterKbr(screen));
                    
                } catch (Exception ex) {
                    // Any failure while preparing the offer screen goes through cancel(null),
                    // which still offers a payout if the keeper holds money.
                    log.error(ex);
                    cancel(null);
                }
            }
        } else {
            // Without an offer, the parent is stored, templates are checked and each
            // ServiceIdListener gets the service id at once; the offer path repeats these same
            // steps on acceptance.
            this.parent = parent;
            _checkTemplates(env, parent);
            for (ServiceIdListener l : listeners) {
                l.onServiceIdChange(env.getMenuItem().getService().getId());
            }
        }
    }
    
    /**
     * Shows the same offer screen as start and serves as the template module's onOffer callback;
     * accepting the offer again re-runs template checking with the current parent field, and
     * nothing happens when the service has no offer text.
     */
    public void showOffer() {
        String content = null;
        if (env.getMenuItem().getService().getOferta() != null && !env.getMenuItem().getService().getOferta().trim().isEmpty()) {
        	content =  getOffer("/resources/offers/"+env.getMenuItem().getService().getOferta(), env.getLocale());
        }
        if (content != null) {
            CommonScreen screen = CommonScreenStore.getScreen("info-context", "soffer");
            if (screen != null) {
                try {
                    InfoScreenDescription sd = new InfoScreenDescription();
                    sd.setKey("offer");
                	screen.init(ScreenHelper.processBack(sd, true, true), InitModuleHelper.buildScreenInit(env, Collections.singletonMap("offer", 
                			(InputElement)new InputElement("offer", "offer", content))));
                    screen.setListener(new LocalOfferListener(parent));
                    context.showScreen(new ContentScreenAdapterKbr(screen));
                    
                } catch (Exception ex) {
                    log.error(ex);
                    cancel(null);
                }
            }
        } 
    }
    
    private void _checkTemplates(final Environment environment, final Restorable parent) throws DescriptionException, ModuleInitException {
        // Entry from the template list is recognised by both keys in initData; in that case the
        // template step is skipped even when the service saves templates.
        boolean enterFromTemplateList = env.getInitData() != null && env.getInitData().containsKey("#service-id") && env.getInitData().containsKey("template-id");
    	
    	// Only the property value true, in any letter case, turns the template step on.
    	if ("true".equalsIgnoreCase(environment.getMenuItem().getService().getProperties().get("keeper.template.save"))
    		&& !enterFromTemplateList) {
        	
            // An existing TemplateModule is reused across starts and re-initialised with the
            // current context and environment.
            if (templateModule == null)
            	templateModule = new TemplateModule(); 
    		env.setTemplateModule(templateModule);
    		templateModule.init(ctx, env);
    		
			templateModule.start(new TemplateModuleListener() {

				public void onResult(Map<String, Object> data) {
					log.info("Start payment with data " + data);
					// The chosen template data replaces the environment's init data before _start,
					// so the subclass builds its input from it.
					env.setInitData(data);
					try {
						// как только пользователь выбрал любой вариант на темплейте, 
						// переводим его в неактивное состояние, не показываем его
						templateModule.setActive(false);
						// Re-added before _start because the listener may have been removed while
						// the template screen was active.
						ru.torteza.hardware.device.scanner.BarcodeScanner.getScanner().addListener(barcodeListener);
						// templateModule is passed as the parent, so restoring the parent from the
						// subclass returns to the template screen.
						_start(env, templateModule);
					} catch (Exception ex) {
	                    log.error(ex, ex);
	                    log.info("Show error dialog and go to main menu");
	                    // A failure in _start shows an error dialog, and closing that dialog
	                    // cancels through an ExitIntent.
	                    DialogScreen sd = ComponentFactory.getInstance().createDialog(DialogType.Error, B.get("Module.entry.create.init", environment.getLocale()), 10, 
	                            DC.cases(1, environment.getLocale()), UserCase.Ok);
	                    sd.addListener(new DialogListener() {
	                        public void dialogClosed(UserCase userCase) {
	                            cancel(new ExitIntent(ctx, 2));
	                        }
	                    });
	                    context.showDialog(sd);
					}
				}

				public void onRestore() {
	                back();
				}

				public void onMainMenu() {
				    ctx.toMainMenu();
				}

				public void onCalculate() {
			        // The pay-sum calculator runs first. Its next step starts the input with the
			        // original parent rather than the template module and cancels with an
			        // ExitIntent on failure. Its prev step clears the template data and reopens
			        // the template chooser.
			        PaySumCalculator paySumcalculate = new PaySumCalculator(ctx, env);
			        paySumcalculate.start(new PaySumCalculatorListener() {
			            public void onNext() {
			                try {
			                	ru.torteza.hardware.device.scanner.BarcodeScanner.getScanner().addListener(barcodeListener);
			                	_start(environment, parent);
			                } catch (Exception ex) {
			                    log.error(ex, ex);
			                    cancel(new ExitIntent(ctx));
			                }
			            }
			            public void onRestore() {
			                back();
			            }
                        @Override
                        public void onPrev() {
                            if (templateModule != null) {
                                templateModule.clearData(getDataContext());
                                templateModule.showChooseTemplateScreen();
                            }
                        }
			        });
				}

				@Override
				public void onOffer() {
				    showOffer();
				}

                @Override
                public void onCancel() {
                    cancel(null);
                }
			}
			);
		} else {
		    // When the module was entered from the template list, the existing template module is
		    // kept so its save step still applies; otherwise templates are switched off for this
		    // run.
		    if (!enterFromTemplateList) {
		        templateModule = null;
		        env.setTemplateModule(null);
		    }
			_start(environment, parent);
		}
	}
    
    /** {@inheritDoc} */
    public final void restore() {
        
    	// Re-adds the barcode listener and clears template data through the subclass data context
    	// before handing over to _restore; the method is final, so these steps always run.
    	ru.torteza.hardware.device.scanner.BarcodeScanner.getScanner().addListener(barcodeListener);

        if (templateModule != null)
        	templateModule.clearData(getDataContext()); 

        context.setModule(this);
        _restore();
    }
    
    /**
     * Возвращает реализацию слушателя события сканирования штрих-код или <b>null</b>,
     * если обработка штрих-код не осуществляется.
     * @return слушатель или <b>null</b>
     */
    public BarcodeScannerListener getBarcodeScannerListener() {
    	// barcodeListener is registered by this class regardless of what this method returns.
    	return null;
    }
    
    /**
     * Final and built in the constructor; add and remove calls always pass this one instance.
     */
    protected final BarcodeScannerListener barcodeListener;
    
    private void barcodeRemoveListener() {
    	
    	// Removal is queued on the AWT event thread, so it takes effect after the current event
    	// finishes rather than at the point of the call.
    	EventQueue.invokeLater(new Runnable() {

			@Override
			public void run() {
		    	ru.torteza.hardware.device.scanner.BarcodeScanner.getScanner().removeListener(barcodeListener);
				
			}
    	});
    }
    
    protected void _redirect(int serviceId) {
    	// Redirects without parameters.
    	_redirect(serviceId, null);
    }

    protected void _redirect(ServiceType st) {
        // Opening the group goes through AppEnvironment; any exception is reported and shown as a
        // not-found dialog, and the module stays where it is.
        log.info("Requested redirect to group: " + st.getId());

        DialogScreen dialog = null;
        try {
        	AppEnvironment.getInstance().open(st);
        } catch (Exception e) {
        	ProblemNotifier.notifyProblem("Redirect to group " + st.getId() + " not found");
        	log.info("ServiceType not found, show dialog");
        	dialog = ComponentFactory.getInstance().createDialog(DialogType.Error, B.get("Module.input.redirect.notfound", env.getLocale()), 10, DC.cases(8, env.getLocale()), UserCase.Ok);
        	context.showDialog(dialog);
        }
    }

    protected void _redirect(MenuItem mi) {
        // Works the same way as the group redirect, but opens a specific menu item.
        log.info("Redirect to menuItem: " + mi.getIdMenuItem());

        DialogScreen dialog = null;
        try {
        	AppEnvironment.getInstance().open(mi);
        } catch (Exception e) {
        	ProblemNotifier.notifyProblem("Redirect to menuItem " + mi.getIdMenuItem() + " not found");
        	log.info("MenuItem not found, show dialog");
        	dialog = ComponentFactory.getInstance().createDialog(DialogType.Error, B.get("Module.input.redirect.notfound", env.getLocale()), 10, DC.cases(8, env.getLocale()), UserCase.Ok);
        	context.showDialog(dialog);
        }
    }
    
    
    /**
     * A redirect proxy in the environment takes over entirely. Otherwise the menu tree is searched
     * for the service id, descending into children unless Module.input.redirect.childs is false.
     */
    protected void _redirect(int serviceId, Map<String,Object> params) {
        log.info("Requested redirect to service: " + serviceId);
        DialogScreen dialog = null;
        if (env.getRedirectProxy() != null) {
        	env.getRedirectProxy().redirect(serviceId, params);
        } else {
        
	        MenuItem mi = null;
	        try {
	            MenuByServiceIdVisitor miv = new MenuByServiceIdVisitor(
	                    serviceId, 
	                    AppDefaults.getInstance().getBooleanProperty("Module.input.redirect.childs", true));
	            MenuUtils.processMenu(miv);
	            mi = miv.getMenuItem();
	        } catch (Exception e) {
	             // A search failure is only logged and leaves mi null, so it ends in the same
	             // not-found dialog.
	             log.error(e, e);
	        }
	        
	        if (mi != null) {
	            log.info("Found service: " + mi.getService().getName());
	            Keeper k = Session.getInstance().getPack().getKeeper();
	            // The keeper is logged but not changed before the found item opens with the given
	            // params.
	            log.info("Redirect with keeper: " + k);
	            AppEnvironment.getInstance().open(mi, params);
	        } else {
	        	ProblemNotifier.notifyProblem("Redirect to service " + serviceId + " not found");
	        	log.info("Service not found, show dialog");
	        	dialog = ComponentFactory.getInstance().createDialog(DialogType.Error, B.get("Module.input.redirect.notfound", env.getLocale()), 10, DC.cases(8, env.getLocale()), UserCase.Ok);
	            context.showDialog(dialog);
	        }
	    }
    }
    
    protected void _startPayment(Environment environment, SumScreenDescription ssd, Map<String, Object> data) {
    	// Leaves the operation sum null and lets prePayment choose the environment's service and
    	// the personal or menu-item commission.
    	_startPayment(environment, ssd, data, null, null, null);
    }
    
    /**
     * Repeats existing payments; a null or empty list is rejected with IllegalArgumentException. A
     * fiscal service first runs FiscalRequestTask on the task executor, and its result is merged
     * into every payment's data before _repeatToPayment.
     */
    public void _repeatPayment(Environment environment, SumScreenDescription ssd, List<Payment> payments, Sum operationSum, Service service, Commission commission) {
        if (payments != null && !payments.isEmpty()) {
        	Locale locale = environment.getLocale();

        	Service s = service == null?environment.getMenuItem().getService():service;
        	
        	if (s.isFiscalService()) {
        		FiscalRequestListener l = new LocalFiscalRequestListener(environment, ssd, null, payments, operationSum, service, commission, locale);
        		context.getTaskExecutor().execute(new TaskAdapter(new FiscalRequestTask(s.getId(), ctx, l, null, payments), locale));
        	} else {
        		_repeatToPayment(environment, ssd, payments, operationSum, service, commission);
        	}

        } else {
            throw new IllegalArgumentException("Payments: " + payments);
        }
    }
    
    /**
     * Unlike prePayment, this path looks up no personal commission; it uses the given commission
     * or the menu item's.
     */
    private void _repeatToPayment(Environment environment, SumScreenDescription ssd, List<Payment> payments, Sum operationSum, Service service, Commission commission) {
    	log.info("Pre-payment actions (repeat to payment)");
    	Service s = (service == null) ? environment.getMenuItem().getService() : service;

    	if (commission != null) {
    		Session.getInstance().getPack().setCommission(commission);
    	}else {
    		// ищем комиссию для повторного платежа
    		Session.getInstance().getPack().setCommission(environment.getMenuItem().getCommission());
    	}
    	
    	Session.getInstance().getPack().setService(s);
    	
    	// очистим список платежей для перезаписи
    	Session.getInstance().getPack().getPayments().clear();
    	
    	// перепишем сумму операции
		Session.getInstance().getPack().setOperationSum(operationSum);
    	
    	// копируем данные и суммы повторяемых платежей
    	for (Payment p : payments) {
    		// Only the data and operation sum of each repeated payment are carried into a new
    		// Payment; no other fields are copied.
    		Payment np = new Payment();
    		np.setData(p.getData());
    		np.setOperationSum(p.getOperationSum());
    		Session.getInstance().getPack().getPayments().add(np);
    	}

    	CommonSumScreen screen = (CommonSumScreen) CommonScreenStore.getSumScreen(ssd, environment.getMenuItem(), true);
    	try {
    		// The sum screen is initialised from the first payment's data, and the remaining
    		// payments reach it only through setPayments.
    		ScreenInit screenInit = InitModuleHelper.buildScreenInit(environment, payments.get(0).getData(), s, Session.getInstance().getPack().getCommission());
    		screenInit.setPayments(Session.getInstance().getPack().getPayments());
    		
            // coin-enable is the string true only when a default coin validator exists and is
            // enabled; with no CashDeviceManager instance the key is not set at all.
            if (CashDeviceManager.getInstance() != null) {
                screenInit.getData().put("coin-enable", 
                		String.valueOf(CashDeviceManager.getInstance().getDefaultCoinValidator() != null
                		  && CashDeviceManager.getInstance().getDefaultCoinValidator().isEnabled()));
            }
    		
    		screen.init(ssd, screenInit);
    		log.info("Start payment");
    		// Listener removal is queued before the payment module takes over the screen.
    		barcodeRemoveListener();
    		environment.getPaymentModule().startPayment(environment, screen);
    	} catch (InitException ex) {
    		// On an InitException the error is reported and the payment module is not started.
    		ProblemNotifier.notifyError(ex);
    	}
    }
    
    /**
     * With a template module, the template is saved first and the payment start waits for its
     * onResult; onCalculate and onOffer do nothing in this phase.
     */
    public void _startPayment(final Environment environment, final SumScreenDescription ssd, final Map<String, Object> data, final Sum operationSum, final Service service, final Commission commission) {
        
    	if (templateModule != null) {
    		templateModule.save(getDataContext(), new TemplateModuleListener() {

				public void onResult(Map<String, Object> localData) {
					// When the caller passed a map, the template's data is merged into that same
					// map and overwrites matching keys; a null map is replaced by a new
					// LinkedHashMap.
					Map<String, Object> d = (data == null ? new LinkedHashMap<String, Object>() : data);
					d.putAll(localData);
					_beforeStartToPayment(environment, ssd, d, operationSum, service, commission);
				}

				// onRestore returns to this module through restore, while onCancel goes through
				// back, which may offer a payout.
				public void onRestore() {
	                restore();
				}

				public void onMainMenu() {
				    ctx.toMainMenu();
				}

				@Override
				public void onCalculate() {
				}

				@Override
				public void onOffer() {
				}

                @Override
                public void onCancel() {
                    back();
                }
			});
    	}
    	else {
    		_beforeStartToPayment(environment, ssd, data, operationSum, service, commission);
    	}
    	
    }
    
    /**
     * Guarantees a non-null data map, then either runs the fiscal request, whose result is merged
     * into that map, or starts the payment directly.
     */
    public void _beforeStartToPayment(Environment environment, final SumScreenDescription ssd, Map<String, Object> data, Sum operationSum, Service service, Commission commission) {

    	Locale locale = environment.getLocale();
    	
    	Service s = service == null?environment.getMenuItem().getService():service;
    	Map<String, Object> d = (data == null ? new LinkedHashMap<String, Object>() : data);
    	 
    	if (s.isFiscalService()) {
    		FiscalRequestListener l = new LocalFiscalRequestListener(environment, ssd, d, null, operationSum, service, commission, locale);
    		context.getTaskExecutor().execute(new TaskAdapter(new FiscalRequestTask(s.getId(), ctx, l, d, null), locale));
    	} else {
        	_startToPayment(environment, ssd, d, operationSum, service, commission);
    	}
    }    
    
    /**
     * Resets the pack to exactly one payment holding data. The payments are cleared before the
     * add, and the personal-commission flag is cleared first so that a previous run cannot leave
     * it set.
     */
    protected void prePayment(Environment environment, Map<String, Object> data, Sum operationSum, Service service, Commission commission) {
        log.info("Pre-payment actions");
        Pack pack = Session.getInstance().getPack();
        Payment payment = new Payment();
        payment.setData(data);
        
        Service s = (service == null) ? environment.getMenuItem().getService() : service;
        
        // персональная комиссия
        Commission pc = ProviderHelper.getPersonalCommission(data, s.getId(), s.getServiceTypeId());
        pack.setPersonalComm(false);
        if (pc != null) {
        	log.info("Set personal commission: " + pc);
        	pack.setCommission(pc);
        	pack.setPersonalComm(true);
        }else {
        	if (commission != null)
        		pack.setCommission(commission);
        	else
        		pack.setCommission(environment.getMenuItem().getCommission());
        }

        pack.setService(s);

        pack.getPayments().clear();
        pack.setOperationSum(operationSum);
        pack.getPayments().add(payment);
    }
    
    private void _startToPayment(Environment environment, SumScreenDescription ssd, Map<String, Object> data, Sum operationSum, Service service, Commission commission) {
        
    	prePayment(environment, data, operationSum, service, commission);
        
        CommonSumScreen screen = (CommonSumScreen) CommonScreenStore.getSumScreen(ssd, environment.getMenuItem(), true);
        try {
            Pack pack = Session.getInstance().getPack();
            // Service and commission are read back from the pack, so a personal commission chosen
            // in prePayment is the one the screen receives.
            ScreenInit screenInit = InitModuleHelper.buildScreenInit(environment, data, pack.getService(), pack.getCommission());
            screenInit.setPayments(pack.getPayments());
            // pernumbers always comes from the menu item's service, even when another service was
            // passed in; a ReferenceException here is caught below.
            screenInit.getData().put("pernumbers", ReferenceManager.getInstance().getPersonalNumbers(environment.getMenuItem().getService()));
            
            if (CashDeviceManager.getInstance() != null) {
                screenInit.getData().put("coin-enable", 
                		String.valueOf(CashDeviceManager.getInstance().getDefaultCoinValidator() != null
                		  && CashDeviceManager.getInstance().getDefaultCoinValidator().isEnabled()));
            }

            screen.init(ssd, screenInit);
            log.info("Start payment");
            barcodeRemoveListener();
            environment.getPaymentModule().startPayment(environment, screen);
        } catch (ReferenceException | InitException ex) {
            // The payment module is not started, and the pack as already filled by prePayment
            // stays unchanged.
            ProblemNotifier.notifyError(ex);
        }
    }
    
    /** {@inheritDoc} */
    public void addListener(ServiceIdListener listener) {
        // Null listeners are ignored, and adding an equal listener again leaves the HashSet
        // unchanged.
        if (listener != null)
            listeners.add(listener);
    }

    /**
     * These hooks have defaults that do no work: getDataContext returns null, so template clearing
     * and saving receive null and the payout-break dialog falls back to other data, while the
     * other three only log.
     */
    protected Map<String, Object> getDataContext() { return null;}
    protected void mergeData(Map<String, Object> data){ log.info("This input module does not have implementation of mergeData method");}
    protected void showNextScreen() { log.info("This input module does not have implementation of showNextScreen method");}
    protected void showCurrentScreen() { log.info("This input module does not have implementation of showCurrentScreen method");}
    
    private class LocalBarcodeScannerListener implements BarcodeScannerListener {
        public void onData(String text) {
            log.info("Received barcode: " + text);
            
    		// The field is read once into a local, so a single parse uses one scanner from start
    		// to end.
    		BarcodeScanner bs = barcodeScanner;
    		if (bs != null ) {
    			
    		   log.info("Try to parce:");
    		   try {
    			   
    			   BarcodeData bd  = bs.getParser().parse(text);
    			   log.info("Result: " +bd);
    			   // The parsed elements are merged into the module's data; then onSuccess decides
    			   // whether a refresh value redraws the current screen or any other value moves
    			   // to the next screen.
    			   mergeData(StoreHelper.convertObj(bd.getElements()));
    			   if (BarcodeScanner.isRefresh(bs.getOnSuccess())) {
    				   showCurrentScreen();
    			   }else {
    				   showNextScreen();
    			   }
    		   } catch (BarcodeException be) {
    			   // A parse error shows a dialog only when the scanner is configured to show
    			   // errors, and it is logged in every case.
    			   if (bs.isShowError()) {
    				   DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Error, B.get("Module.input.barcode.error", env.getLocale()), 10, DC.cases(8, env.getLocale()), UserCase.Ok);
    				   context.showDialog(dialog);
    			   }
    			   log.error("Error on process barcode", be);
    		   }
    		}
        	else {
        		log.info("Parser is missing");
        	}

        }
        public void scanningProcess(boolean progress) {
        }
    }
	/**
	 * Tries the locale-specific file first and then the plain one: for /resources/offers/x with
	 * locale language ru it asks for /resources/offers/x_ru.html, then /resources/offers/x.html.
	 * With a null locale the first lookup is already the plain file.
	 */
	public String getOffer(String fileName, Locale locale) {
		if (fileName == null) fileName = "offer";
		String res = processor.process(fileName+(locale != null?("_"+locale.getLanguage()):"")+".html");
		if (res != null) return res;
		return processor.process(fileName+".html");
	}
    
    /**
     * When the service's change type allows more than one change variant, the select message is
     * used, otherwise the break message; the sum is inserted via MessageFormat. Any answer other
     * than Ok, including the default Cancel, breaks the payment.
     */
    private DialogScreen createPayoutBreakDialog(Sum sum, boolean timeout) {
        
        String message;
        if (getChangeVarCount(Session.getInstance().getPack().getService().getChangeType()) > 1) {
            message = B.get("Module.input.payout.select", env.getLocale());
        } else {
            message = B.get("Module.input.payout.break", env.getLocale());
        }
        
        DialogScreen sd = ComponentFactory.getInstance().createDialog(
                DialogType.Question, MessageFormat.format(message, sum), 20, DC.cases(6, env.getLocale()), UserCase.Cancel);
        sd.addListener(new LocalBackDialogListener(timeout));
        return sd;
    }
    
    private class LocalBackDialogListener implements DialogListener {
        
        private final boolean timeout;
        
        public LocalBackDialogListener(boolean timeout) {
            this.timeout = timeout;
        }
        
        public void dialogClosed(UserCase userCase) {

        	// Ok continues the payment with the subclass's cancelListener; every other case builds
        	// a payback-only payout.
        	if (userCase == UserCase.Ok) {
        		continuePayment(cancelListener);
        	} else {
        		log.info("Break payment");
                Pack pack = Session.getInstance().getPack();
                Payment payment = new Payment();
                
                // A service id of 0 leaves the pack's service as it is, while the menu item's
                // commission is applied in every case.
                if (env.getMenuItem().getService().getId() != 0)
                	pack.setService(env.getMenuItem().getService());
                pack.setCommission(env.getMenuItem().getCommission());
                
                payment.setSumOut(new Sum());
                
                Map<String, Object> elements = getDataContext();
                // Data is chosen in this order: the current input if it has id1, then the last
                // payment's data if it has id1, then a placeholder id1 of payback. When the data
                // context exists but lacks id1, the placeholder is put into that same map.
                if (elements != null && elements.get("id1") != null) {
                	// данные набирает пользователь для текущего платежа - берем из текущих полей
                } else {
                   	// данные в модуле не заданы напрямую - возврат
                  	
                   	// какие-то данные могут оказаться в прошлом платеже если на экране пользователь нажал назад 
                   	// без набора данных - скорее всего - в этом случае data отсутствует.
                    if (pack.getLastPaymentData() != null && pack.getLastPaymentData().get("id1") != null) {
                		log.info("User did not enter data, take past payments data");
                    	elements = pack.getLastPaymentData();
                    } else {
                    	// иначе - заготовки
                    	if (elements == null) elements = new HashMap<String, Object>();
                    	elements.put("id1", new InputElement("id1", "", "payback"));
                    }
                }
                
                payment.setData(elements);
                
                // The keeper is present here because the dialog is only created after back or
                // cancel saw a non-empty keeper sum.
                Keeper keeper = pack.getKeeper();
                Sum changeSum = keeper.getSum();
                Keeper change = new Keeper();
                // The whole keeper sum becomes payback in a new Keeper, carrying over the keeper's
                // protected flag.
                change.addPayback(changeSum, keeper.isProtected());
                
                Sum s = new Sum();
                // The result holds the keeper's cash and cashless parts, one fresh Sum instance
                // shared by the three middle amounts, and the full keeper sum as change.
                pack.setSumResult(new SumResult(
                        keeper.getCashSum(), keeper.getCashlessSum(),
                        s, s, s, changeSum, null, null));
                
                // платеж для возврата формируем сразу здесь
                pack.getPayments().clear();
                pack.getPayments().add(payment);

                // Cancel, timeout and change are set on the pack before startPayout, so the payout
                // module sees a cancelled pack with its single payback payment.
                pack.setCancel(true);
                pack.setTimeout(timeout);
                pack.setChange(change);
                env.getPayoutModule().startPayout(env);
        	}

        }
        
    }
    
    /**
     * Runs the given listener through ModuleHelper and re-adds the barcode listener that back may
     * have queued for removal.
     */
    protected void continuePayment(Runnable cancelListener) {
		log.info("Continue payment");
		ModuleHelper.invoke(cancelListener);
		ru.torteza.hardware.device.scanner.BarcodeScanner.getScanner().addListener(barcodeListener);
    }

    /**
     * Counts the set bits among the lowest four bits of mask and ignores higher bits; for example,
     * mask 11 (binary 1011) has bits 0, 1 and 3 set and gives 3, while mask 16 gives 0.
     */
    private int getChangeVarCount(int mask) {
        int count = 0;
        for (int i = 0; i < 4; i++) {
            if ((mask & (1 << i)) > 0) {
                count++;
            }
        }
        return count;
    }
    
    /**
     * Keeps the parent passed to start so that accepting the offer can complete the start sequence
     * later.
     */
    private class LocalOfferListener extends ScreenAdapter {
    	
    	private final Restorable parent;

    	public LocalOfferListener(Restorable parent) {
    		super();
    		this.parent = parent;
    	}

		@Override
    	public void onAction(String next, Map<String, Object> data, Runnable cancelListener) {
    		// A next action completes what start skipped: the outer parent field is set only now,
    		// templates are checked and the service listeners notified. The screen's
    		// cancelListener is then run directly, or through ModuleHelper if any step throws.
    		if (ActionType.isNext(next)) {
    			try {
    				BaseInputModule.this.parent = parent;
    				_checkTemplates(env,parent);
    				for (ServiceIdListener l : listeners) {
    					l.onServiceIdChange(env.getMenuItem().getService().getId());
    				}

    				cancelListener.run();
    			} catch (Exception ex) {
    				ModuleHelper.invoke(cancelListener);
    			}
    		} else if (ActionType.isPrev(next)) {
    			back();
    		} else if (ActionType.isExit(next)) {
    			cancel(null);
    		}
    	}

    	public void onRedirect(int IdService) {
    		_redirect(IdService);
    	}
    	
    }

    
    /**
     * Reads a positive integer from the sum element of the init data: a value of 500 with
     * FLAG_FIXED_SUM becomes the pack's operation sum Sum(500), and without the flag it becomes
     * the recommended sum. Missing data or a value that is not an InputElement is ignored, and
     * zero or negative values only log a warning.
     */
    protected void setRecommendedSum(Map<String, Object> data) {
    	
    	if (data == null) return;
    	Object e = data.get("sum");
    	if (!(e instanceof InputElement)) return;
    	
    	InputElement ie = (InputElement)e;
    	
    	try {
    		// A non-numeric value throws here and is caught below as an invalid value.
    		int s = Integer.parseInt(ie.getValue());
    		if (s > 0) {
    			Pack pack = Session.getInstance().getPack();
    			Sum sum = new Sum(s);
    			if (ie.hasFlag(InputElement.FLAG_FIXED_SUM)) {
    				pack.setOperationSum(sum);
    				log.info("Set operationSum: " + sum);
    			}else {
    				pack.setRecommendedSum(sum);
    				log.info("Set recommendedSum: " + sum);
    			}
    		} else
    			log.warn("Input-element 'sum' - negative integer value");
    	} catch (Exception ex) {
    		log.warn("Input-element 'sum'- invalid integer value");
    	}
    }
    
    /**
     * Метод реализуется в конкретном модуле ввода данных
     * @param environment
     * @return описание экрана
     */
    protected abstract SumScreenDescription _createSSD(Environment environment);
    
    /**
     * Метод реализуется в конкретном модуле ввода данных
     * @param environment
     * @param parent
     * @throws DescriptionException
     * @throws ModuleInitException
     */
    protected abstract void _start(Environment environment, Restorable parent) throws DescriptionException, ModuleInitException;
 
    /**
     * Метод реализуется в конкретном модуле ввода данных
     */
    protected abstract void _restore();
    
    /**
     * Carries the arguments of a pending payment start across the asynchronous fiscal request;
     * _beforeStartToPayment passes data with null payments, and _repeatPayment passes payments
     * with null data.
     */
    private class LocalFiscalRequestListener implements FiscalRequestListener {
    	
        private final Environment environment;
        private final SumScreenDescription ssd;
        private final Map<String, Object> data;  
        private final Sum oper;
        private final Service srv;
        private final Commission comm;
        private final Locale locale;
        List<Payment> payments;
		
		public LocalFiscalRequestListener(Environment environment, SumScreenDescription ssd, Map<String, Object> data, List<Payment> payments, Sum operationSum, Service service, Commission commission, Locale locale) {
			super();
			this.environment = environment;
			this.ssd = ssd;
			this.data = data;
			this.payments = payments;
			this.oper = operationSum;
			this.srv = service;
			this.comm = commission;
			this.locale = locale;
		}

		@Override
		public void onResult(Map<String, Object> _data) {
			// Fiscal results are merged into the data map, or into every repeated payment's data,
			// overwriting matching keys before the payment continues.
			if (data != null) {
				data.putAll(_data);
				_startToPayment(environment, ssd, data, oper, srv, comm);
			} else if (payments != null) {
    			for (Payment p : payments) {
    				p.getData().putAll(_data);
    			}
				_repeatToPayment(environment, ssd, payments, oper, srv, comm);
			}
		}

		@Override
		public void onRestore(String mess) {
            DialogScreen sd = ComponentFactory.getInstance().createDialog(
                    DialogType.Error, B.get(mess, locale), 15,DC.cases(1, locale), UserCase.Ok);
            sd.addListener(new DialogListener() {				
				public void dialogClosed(UserCase userCase) {
                    Module cm = ctx.getModuleStore().getModule();
                    if (cm == null || cm.getType() == 2) {
                        restore();
                    }
				}
			});
            ctx.showDialog(sd);
		}

    }
    
}

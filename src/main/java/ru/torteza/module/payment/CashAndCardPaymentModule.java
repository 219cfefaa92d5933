/*
 * Routes a payment either to cash (in the service's own currency or a foreign currency) or to a
 * bank card, depending on what the customer presents first. The constructor creates the card
 * module only when the card store is initialised. _startPayment builds both cash modules. If the
 * service's flags allow cards, it opens or reuses a card session and registers listeners for card
 * arrival and cancel. When it opened the session itself, it also starts cash at once, with an
 * observer that cancels the card wait as soon as money is inserted. toCash records the chosen cash
 * module in pm. The card listener and cancel both read pm.
 */
package ru.torteza.module.payment;

import org.apache.log4j.Logger;

import ru.torteza.app.context.ApplicationContext;
import ru.torteza.app.session.Session;
import ru.torteza.cards.v2.model.CardModuleError;
import ru.torteza.cards.v2.module.CardModule;
import ru.torteza.cards.v2.module.CardModuleCardWaitListener;
import ru.torteza.cards.v2.module.UserInterfaceEvent;
import ru.torteza.cash.CashFactory;
import ru.torteza.cash.Keeper;
import ru.torteza.cash.Sum;
import ru.torteza.cash.manager.observer.KeeperObserver;
import ru.torteza.gui.useraction.UserAction;
import ru.torteza.gui2.screen.CommonSumScreen;
import ru.torteza.intent.Intent;
import ru.torteza.module.ModuleFactory;
import ru.torteza.module.ModuleHelper;
import ru.torteza.module.card.CardModuleStore;
import ru.torteza.module.card.OutCancelListener;
import ru.torteza.module.card.UniversalGuiListener;
import ru.torteza.module.input.Environment;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.service.Service;

public class CashAndCardPaymentModule extends CashPaymentModule {
	private BasePaymentModule cspm;
	private BasePaymentModule ccpm;
	/**
	 * Stays null when the card store is not initialised or its check or construction throws, which
	 * turns off every card branch below.
	 */
	private BasePaymentModule cardPM;	
	/**
	 * The cash module picked by toCash, either cspm or ccpm. It stays null until cash payment has
	 * actually started.
	 */
	private BasePaymentModule pm;
	private Logger log=Logger.getLogger("pay");
	public CashAndCardPaymentModule(ApplicationContext context) {
		super(context);
		
		// Any Throwable here is swallowed so that a broken card subsystem still leaves a working
		// cash-only module.
		try {
			if(CardModuleStore.getInstance().isInit()) {
				cardPM=new CardPaymentModule(context);
			}
		} catch(Throwable e) {			
		}
	}
	
	@Override
	public void _startPayment(Environment environment,	CommonSumScreen sumScreen, KeeperObserver externalObserver) {
		this.environment=environment;
		this.sumScreen=sumScreen;
		
		// The service from the session pack takes precedence, and the menu item's service is used
		// only when the pack has none.
		Service service=Session.getInstance().getPack().getService()==null?environment.getMenuItem().getService():Session.getInstance().getPack().getService();
		
		log.info("Start cash-and-card dispatcher paument module");
		
		// Both cash modules are rebuilt on every start so that toCash can pick one without
		// creating it.
		cspm=ModuleFactory.createCashPaymentModule(context, environment.getMenuItem(), new CashPaymentModule(context));
		ccpm=ModuleFactory.createCashCurrencyPaymentModule(context, environment.getMenuItem(), new CashCurrencyPaymentModule(context));
		
		// Card handling needs both a card module and bit value 4 in the schema flags. For example,
		// flags 6 give 6&4=4 and take the card path, while flags 2 give 0 and go straight to cash.
		if(cardPM!=null&&(service.getPaymentSchemaFlags()&4)>0) {
			//определ€ем, существует ли активна€ сеесси получени€ данных с карты
			CardModule currentSession=CardModuleStore.getInstance().getCurrentSession();
			// Captured before openSession so it records whether this module, not an earlier step,
			// owns the session.
			boolean sessionNotExist=currentSession==null; 
			//если сесси€ не существует, мы вызвали LocalKeeerObserver, который закроет 
			//сессию на первом шаге, что нам и требуетс€
			if(sessionNotExist) {
				try {
					// A failure is only logged. The session is checked again below, so the card
					// wait is skipped and cash can still start.
					CardModuleStore.getInstance().openSession(new LocalGuiListener(context, environment, log));					
				} catch(Exception e) {
					log.error(e, e);
				}
			}
			
			// Checked again because the session may have failed to open.
			if(CardModuleStore.getInstance().getCurrentSession()!=null) {
				CardModuleStore.getInstance().setOutCancelListener(new LocalOutCancelListener());
				CardModuleStore.getInstance().getCurrentSession().waitCard(new LocalCardModuleCardDataListener());
			}
			
			// When an existing session was reused, cash is not started here.
			if(sessionNotExist) toCash(environment, sumScreen, new LocalKeeperObserver());
		} else toCash(environment, sumScreen, null);
	}	
	
	@Override
	public void startPaymentByCash(Environment environment, CommonSumScreen sumScreen) {
		toCash(environment, sumScreen, null);
	}
	
	private void toCash(Environment environment, CommonSumScreen sumScreen, KeeperObserver externalObserver) {
		MenuItem mi=environment.getMenuItem();
		Service service=Session.getInstance().getPack().getService()==null?mi.getService():Session.getInstance().getPack().getService();				
		// Plain cash is used when the service has no currency code or its code equals the default
		// cash currency. Any other code goes to the currency module. This relies on _startPayment
		// having already built cspm and ccpm.
		if(service.getCurrencyCode()==null||service.getCurrencyCode().isEmpty()||CashFactory.getDefaultInstance().getCurrency().equals(service.getCurrencyCode())) {
			log.info("Dispathcher: open simple cash payment module");
			pm=cspm;
			cspm._startPayment(environment, sumScreen, externalObserver);
		} else {
			log.info("Dispathcher: open currency cash payment module");
			pm=ccpm;
			ccpm._startPayment(environment, sumScreen, externalObserver);
		}
	}
	
	@Override
	public void cancel(Intent intent) {
		// pm is set only in toCash, so it is null if cancel arrives before cash payment has
		// started; then there is no cash module to cancel.
		if(pm!=null) pm.cancel(intent);
	}
	
	
	/**
	 * Handles CARD_REQUIRE and SESSION_CLOSED locally by refreshing UserAction, logging and
	 * running the callback through ModuleHelper.invoke. All other events go to
	 * UniversalGuiListener.
	 */
	private class LocalGuiListener extends UniversalGuiListener {
		public LocalGuiListener(ApplicationContext context, Environment environment, Logger log) {			
			super(context, environment, log);
		}
		
		/**
		 * Overridden with an empty body, so closing the card session triggers no inherited close
		 * handling and the cash flow carries on.
		 */
		@Override
		public synchronized void _onClosed() {
			//ничего не делаем
		}
		
		@Override
		public void onEvent(UserInterfaceEvent event, Runnable runnable) {
			switch(event) {
			case CARD_REQUIRE:
				UserAction.getInstance().update();
				CashAndCardPaymentModule.this.log.info(">>>onCardRequire");
				ModuleHelper.invoke(runnable);
				break;
			case SESSION_CLOSED:
				UserAction.getInstance().update();
				CashAndCardPaymentModule.this.log.info("SESSION_CLOSED");
				ModuleHelper.invoke(runnable);
				break;
			default:super.onEvent(event, runnable);
			}
		}
		
		
	}

	private class LocalCardModuleCardDataListener implements CardModuleCardWaitListener {

		@Override
		public void onError(CardModuleError error, String message) {
			// On a card read error only the card session is closed, and any cash payment already
			// running continues.
			CardModuleStore.getInstance().closeSessionSafe(true);
		}

		@Override
		public void onCard() {
			// When a cash module is active and cancelRequest returns false, cash wins and the card
			// session is closed. Otherwise, when no cash module has started or cash agreed to
			// cancel, the card module takes over with the same environment and screen.
			if(pm!=null&&!pm.cancelRequest()) CardModuleStore.getInstance().closeSessionSafe(true);
			else cardPM._startPayment(environment, sumScreen, null);
		}
			
	}
	
	private class LocalOutCancelListener implements OutCancelListener {
		@Override
		public void cancel(Intent intent) {
			// The intent is processed before the card operation is cancelled. This assumes a card
			// session is still open.
			if(intent!=null) intent.process();			
			CardModuleStore.getInstance().getCurrentSession().cancelOperation();
		}
	}
	
	//провер€ем, если карта ещЄ не приходила, то до прихода отменим всЄ
	private class LocalKeeperObserver implements KeeperObserver {

		/**
		 * Intentionally does nothing, because only sum updates matter here.
		 */
		@Override
		public void notifyNoMoreNeed() {
			
		}

		@Override
		public void update(Keeper keeper, Sum sum) {
			try {
				// The first update with a non-empty keeper sum cancels the pending card operation.
				// Any error is ignored so that it cannot interrupt cash acceptance.
				if(keeper!=null&&!keeper.getSum().isEmpty()&&CardModuleStore.getInstance().getCurrentSession()!=null) CardModuleStore.getInstance().getCurrentSession().cancelOperation();
			} catch(Throwable e) {
				
			}
		}
		
	}
}

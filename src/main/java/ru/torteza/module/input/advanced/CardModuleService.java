/*
 * Runs a card balance or statement request for the advanced input module through a card module
 * session shared via CardModuleStore. run() reuses the store's session or opens one, binds a fresh
 * GUI listener to it, and starts the operation. Balance results go to the
 * CardModuleRequestListener, and errors become dialogs. The listener, the operation and
 * needRejectCard are read by run and the callbacks, so they must be set before run().
 */
package ru.torteza.module.input.advanced;

import i18n.B;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.app.context.ApplicationContext;
import ru.torteza.cards.v2.connector.model.CardData;
import ru.torteza.cards.v2.connector.model.OperationBalanceResult;
import ru.torteza.cards.v2.model.CardModuleError;
import ru.torteza.cards.v2.module.CardInfo;
import ru.torteza.cards.v2.module.CardModule;
import ru.torteza.cards.v2.module.CardModuleResultListener;
import ru.torteza.cards.v2.module.UserInterfaceEvent;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.gui.useraction.UserAction;
import ru.torteza.input.model.advanced.actions.cardmodule.BalanceOperationResult;
import ru.torteza.input.model.advanced.actions.cardmodule.CardModuleRequestListener;
import ru.torteza.input.model.advanced.actions.cardmodule.CardModuleResponseData;
import ru.torteza.input.model.advanced.actions.cardmodule.CardOperation;
import ru.torteza.io.utils.BU;
import ru.torteza.module.card.CardModuleStore;
import ru.torteza.module.card.DataProvider;
import ru.torteza.module.card.DataProviderAdapter;
import ru.torteza.module.card.UniversalGuiListener;
import ru.torteza.module.input.Environment;
import ru.torteza.module.utils.ExitDialogListener;

public class CardModuleService {

	private static final Logger log = Logger.getLogger("pay");
	private final ApplicationContext context;
	private final Environment environment;
	private final AdvancedInputModule module;
	
	private final DataProvider dataProvider;
	private CardOperation operation;
	private CardModuleRequestListener listener;

	private CardModule cm;
	private LocalGuiListener guiListener;

	private boolean needRejectCard;

	/**
	 * Volatile so that a value written by run or by the callbacks is visible to cancel on another
	 * thread. It is true from the start of an operation until that operation reports an error.
	 */
	private volatile boolean invokeOperation;
	
	public CardModuleService(ApplicationContext context,
			Environment environment, AdvancedInputModule module) {
		this.context = context;
		this.environment = environment;
		this.module = module;
		// The data map is fetched from the module on each getData call, not captured at
		// construction.
		dataProvider = new DataProviderAdapter() {
			public Map<String, Object> getData() {
				return CardModuleService.this.module.getDataContext();
			}
		};
	}

	public void setNeedRejectCard(boolean needRejectCard) {
		this.needRejectCard = needRejectCard;
	}

	public void setListener(CardModuleRequestListener listener) {
		this.listener = listener;
	}

	public void setOperation(CardOperation operation) {
		this.operation = operation;
	}

	public void run() {
		try {
			guiListener = new LocalGuiListener(context, environment, dataProvider);
			// An open session is reused by redirecting its UI events to the new listener; a
			// session is opened only when none exists.
			CardModule csession = CardModuleStore.getInstance().getCurrentSession();
			if (csession != null) {
				CardModuleStore.getInstance().setUserEventInterfaceListener(guiListener);
				cm = csession;
			} else {
				cm = CardModuleStore.getInstance()
						.openSessionFromInputModule(guiListener);
			}
		} catch (Throwable e) {
			log.error(e, e);
			cm = null;
		}
		// A thrown error or a null session ends here with onError(null). Without a listener, the
		// else branch still runs, but the null checks skip the call.
		if (cm == null && listener != null) {
			listener.onError(null);
		} else {
			invokeOperation = true;
			// A null operation means a balance request. The statement request passes no result
			// listener, so only balance results reach the request listener.
			if (operation == null || operation == CardOperation.OPERATION_BALANCE) {
				if (cm != null) cm.balance(new LocalCardModuleResultListener());
			} else if (operation == CardOperation.OPERATION_STATEMENT) {
				if (cm != null) cm.statement(null);
			}
		}
	}

	public boolean isNeedRejectCard() {
		return needRejectCard;
	}
	
	public void cancel() {
		// Uses the store's current session rather than the cm field.
		CardModule tcm = CardModuleStore.getInstance().getCurrentSession();
		if (tcm != null) {
			try {
				// cancelOperation is tried only while an operation is in flight. An
				// IllegalStateException from it is ignored, so the session is still closed below.
				if (invokeOperation)
					tcm.cancelOperation();
			} catch (IllegalStateException ise) {
			}
			CardModuleStore.getInstance().closeSessionSafe(true);
		}
	}
	
	private class LocalGuiListener extends UniversalGuiListener {
		private Runnable closedListener;

		public LocalGuiListener(ApplicationContext context,
				Environment environment, DataProvider dataProvider) {
			super(context, environment, log, dataProvider);
		}

		public void setClosedListener(Runnable closedListener) {
			this.closedListener = closedListener;
		}

		@Override
		public void onEvent(UserInterfaceEvent uie, Runnable r) {
			// After a capture by host, a capture by timeout or a failed capture, closing the UI
			// reports an error to the request listener instead of cancelling the module.
			if (uie == UserInterfaceEvent.CARD_CAPTURED_BY_HOST
					|| uie == UserInterfaceEvent.CARD_CAPTURED_BY_TIMEOUT
					|| uie == UserInterfaceEvent.CARD_CAPTURE_FAIL) {
				guiListener.setClosedListener(new Runnable() {
					public void run() {
						if (listener != null) {
							listener.onError(null);
						}	
					}
				});
			}
			super.onEvent(uie, r);
		}

		@Override
		public synchronized void _onClosed() {
			Runnable r = closedListener;
			if (r != null) {
				r.run();
				closedListener = null;
			} else {
				module.cancel(null);
			}
		}
	}
	
	private class LocalCardModuleResultListener implements CardModuleResultListener<OperationBalanceResult> {

		private String maskedPan;

		public void onError(CardModuleError cme, String message, CardInfo cardInfo) {
			// Cleared first, so a cancel while the dialog is shown does not try to cancel the
			// failed operation.
			invokeOperation = false;
			Locale locale = environment.getLocale();
			log.info(">>>onError " + cme + ", " + message + " CardInfo: " + cardInfo);
			UserAction.getInstance().update();
			if (cme == CardModuleError.ERROR_WRONG_PIN) {
				log.info("Wrong pin, show dialog");
				context.showWait(null);
				DialogScreen dialog = ComponentFactory.getInstance()
						.createDialog(DialogType.Error, B.get("Provider.card.pin-wrong", locale), 20,
								DC.cases(8), UserCase.Ok);
				dialog.addListener(new DialogListener() {
					public void dialogClosed(UserCase userCase) {
						log.info("Wrong pin dialog closed. Start card operation");
						invokeOperation = true;
						// After the wrong-PIN dialog closes, the balance is retried on the same
						// session with a fresh result listener; this repeats for each wrong PIN.
						cm.balance(new LocalCardModuleResultListener());
						log.info("Done");
					}
				});
				context.showDialog(dialog);
			} else if (cme == CardModuleError.ERROR_USER_CANCEL) {
				log.info("Operation canceled by user, show dialog");
				context.showWait(null);
				DialogScreen dialog = ComponentFactory.getInstance().createDialog(
						DialogType.Info,
						B.get("Provider.card.statement.error1", locale), 20,
						DC.cases(8), UserCase.Ok);
				dialog.addListener(new ExitDialogListener(module));
				context.showDialog(dialog);
			} else {
				context.showWait(null);
				// A non-empty message is looked up as a bundle key, with the raw message passed as
				// the third argument, and inserted into the error3 template. Otherwise the generic
				// error2 text is shown.
				if (message != null && !message.isEmpty()) {
					DialogScreen dialog = ComponentFactory
							.getInstance()
							.createDialog(
									DialogType.Error,
									MessageFormat
											.format(B.get(
													"Provider.card.statement.error3",
													locale),
													B.get(message, locale, message)),
									20, DC.cases(8), UserCase.Ok);
					dialog.addListener(new ExitDialogListener(module));
					context.showDialog(dialog);
				} else {
					DialogScreen dialog = ComponentFactory.getInstance().createDialog(
							DialogType.Error,
							B.get("Provider.card.statement.error2", locale), 20,
							DC.cases(8), UserCase.Ok);
					dialog.addListener(new ExitDialogListener(module));
					context.showDialog(dialog);
				}
			}
		}

		public void onCardData(CardData cd) {
			// Kept for onResult; if no card data arrives first, the response carries a null masked
			// PAN.
			maskedPan = cd.getPan();
		}

		public void onResult(OperationBalanceResult res, CardInfo ci) {
			if (listener != null) {
				// The balance arrives in minor units: 12345 becomes "123.45", but 100 becomes
				// "1.0", because Float.toString does not pad to two decimals.
				String value = Float.toString(res.getBalance() / 100f);
				String currencyCode = res.getCurrency().getAlphaCode();

				CardModuleResponseData cardModuleResponseData = new CardModuleResponseData(
						maskedPan, BU.toHexString(ci.getPanHash().getSha1()), ci.getExpirationDate(), 
						new BalanceOperationResult(value + " " + currencyCode));
				listener.onResult(cardModuleResponseData);
			}
			context.showWait(null);
			if (needRejectCard) {
				//возвращаем карту
				cm.closeSession(true);
			}
		}
	}

}

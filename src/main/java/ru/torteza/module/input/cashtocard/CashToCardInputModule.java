/*
 * Runs a cash-to-card top-up: after a confirm screen it asks the card module for a deposit,
 * verifies the account online when the card module asks for cash, and hands the collected fields
 * to the payment step. Control moves through callbacks: the confirm listener starts cm.deposit
 * through a shared deposit proxy, and the card module then reports card data, errors or a cash
 * request to the inner listeners. A cash request leads to helper.verify, whose listener either
 * shows a screen of returned fields or goes straight to toPreparePayments. The inner classes share
 * the outer invokeOperation, cancelListener, panMasked and lastScreen, and each screen action
 * replaces cancelListener with the one it was given.
 */
package ru.torteza.module.input.cashtocard;

import i18n.B;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.app.context.ApplicationContext;
import ru.torteza.application.ContentScreenAdapter;
import ru.torteza.application.ContentScreenAdapterKbr;
import ru.torteza.cards.v2.connector.model.AccountInfo;
import ru.torteza.cards.v2.connector.model.CardData;
import ru.torteza.cards.v2.connector.model.OperationDepositResult;
import ru.torteza.cards.v2.model.CardModuleError;
import ru.torteza.cards.v2.module.CardInfo;
import ru.torteza.cards.v2.module.CardModuleResultListener;
import ru.torteza.cards.v2.module.CashRequireListener;
import ru.torteza.gui.factory.AbstractComponentFactory;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.gui.useraction.UserAction;
import ru.torteza.gui2.screen.ActionType;
import ru.torteza.gui2.screen.CommonScreen;
import ru.torteza.gui2.screen.CommonScreenStore;
import ru.torteza.gui2.screen.ScreenAdapter;
import ru.torteza.gui2.screen.ScreenHelper;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.field.InitException;
import ru.torteza.input.model.screen.description.ConfirmScreenDescription;
import ru.torteza.input.model.screen.description.SumScreenDescription;
import ru.torteza.module.ModuleFactory;
import ru.torteza.module.ModuleHelper;
import ru.torteza.module.card.BaseCardInputModule;
import ru.torteza.module.card.CardConfirmHelper;
import ru.torteza.module.card.CardModuleStore;
import ru.torteza.module.card.UniversalGuiListener;
import ru.torteza.module.card.proxy.DepositListenerProxy;
import ru.torteza.module.input.Environment;
import ru.torteza.module.input.InitModuleHelper;
import ru.torteza.module.payment.CashPaymentModule;
import ru.torteza.module.processing.card.BankCardProcessingModule;
import ru.torteza.module.utils.ExitDialogListener;
import ru.torteza.provider.ProviderHelper;
import ru.torteza.provider.ProviderHelperListener;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.srv.api.verify.ArgumentType;
import ru.torteza.srv.api.verify.VerifyDataItem;
import ru.torteza.srv.api.verify.VerifyResult;

public class CashToCardInputModule extends BaseCardInputModule {

	/**
	 * Runs the online verify on both routes that reach it: directly from onCashRequire, or after
	 * the commission dialog closes.
	 */
	private final ProviderHelper helper;
	/**
	 * Stays null when the verify result has no data items, so a restore in that case cancels the
	 * module.
	 */
	private CommonScreen lastScreen;
	/**
	 * Starts empty, so toPreparePayments still has a #panmasked value if no card data arrived
	 * before it.
	 */
	private String panMasked = "";

	public CashToCardInputModule(ApplicationContext context) {
		super(context);
		helper = new ProviderHelper(context);
	}

	@Override
	protected void _startModule(Environment environment, ApplicationContext context) {
		log.info("Start module: CashToCardInputModule");
		// Set true only while a deposit is requested (confirm Next or wrong-PIN retry), and
		// cleared again on a card error or a cash request.
		invokeOperation = false;
		environment.setProcessingModule(new BankCardProcessingModule(context));
		environment.setPaymentModule(ModuleFactory.createCashPaymentModule(context, environment.getMenuItem(), new CashPaymentModule(context)));
		// The GUI listener receives the card module's cash request, which is the only route into
		// the verify and payment steps.
		cm = getCardModule(environment, new LocalGuiListener(context, environment, log));
		if (cm != null) {
			CardConfirmHelper.showConfirm(environment, context, new LocalConfirmScreenListener(), log);
		} else {
			context.showDialog(createNoCardModuleDialog());
		}
	}

	@Override
	protected void _restore() {
		log.info("CashToCardInputModule: _restore");
		// Cancels the current step first, then shows the last verify screen again if there is one;
		// otherwise the module is cancelled. lastScreen is only set in onVerifyComplete.
		ModuleHelper.invoke(cancelListener);
		if (lastScreen != null) {
			context.showScreen(new ContentScreenAdapter(lastScreen));
		} else {
			cancel(null);
		}
	}

	@Override
	protected SumScreenDescription _createSSD(Environment environment) {
		SumScreenDescription ssd = new SumScreenDescription();
		ssd.setType("sum");
		// The decor comes from the Module.cashtocard.payment.decor property, with null given as
		// the default.
		ssd.setDecor(AppDefaults.getInstance().getProperty("Module.cashtocard.payment.decor", null));
		return ssd;
	}
	
	/**
	 * Builds the payment input: server fields first, then account fields, then the masked PAN, and
	 * starts the payment with a fresh sum screen description.
	 */
	private void toPreparePayments(AccountInfo ai, HashMap<String, Object> serverData) {
		log.info("CashToCardInputModule: toPreparePayments");
		log.info("    Account info: " + ai);
		log.info("    Server data: " + serverData);
		if (serverData != null) {
			// Server fields come only from the verify confirm screen; an existing key in inputData
			// is replaced by the server value.
			inputData.putAll(serverData);
		}
		if (ai != null) {
			inputData.put("id1", new InputElement("id1", B.get("Module.card.account", locale), ai.getNumber()));
			// A missing currency gives an empty id2 value, e.g. an account with no currency yields
			// id2 = "".
			inputData.put("id2", new InputElement("id2", B.get("Module.card.account.currency", locale), ai.getCurrency() == null ? "" : ai.getCurrency().getDigitCode()));
			inputData.put("type", new InputElement("type", B.get("Module.card.account.type", locale), ai.getType().getStringCode(), String.valueOf(ai.getType()), 0));
		}
		// Put on every call, so the payment step always has this key; it holds "" unless
		// onCardData ran first.
		inputData.put("#panmasked", new InputElement("#panmasked", B.get("Module.card.account", locale), panMasked));
		_startPayment(environment, createSSD(environment), inputData);
	}

	private class LocalConfirmScreenListener extends ScreenAdapter {

		@Override
		public void onAction(String action, Map<String, Object> data, Runnable cancelListener) {
			// Stored on the outer module so later cancels from verify errors or init failures
			// invoke this screen's cancel action.
			CashToCardInputModule.this.cancelListener = cancelListener;
			log.info("Action on confirm input screen: " + action);
			// Only Next starts the deposit; any other action on the confirm screen cancels the
			// module.
			if (ActionType.isNext(action)) {
				log.info("Start card operation");
				invokeOperation = true;
				// The proxy comes from a shared store, so its listener is replaced on each attempt
				// to route results to this module.
				DepositListenerProxy depositProxy = CardModuleStore.getInstance().getDepositProxy();
				depositProxy.setListener(new LocalDepositResultListener());
				cm.deposit(depositProxy);
				log.info("Done");
			} else {
				cancel(null);
			}
		}
	}

	/**
	 * Whatever button closes the commission dialog, the online verify runs next with the account
	 * captured when the cash request arrived.
	 */
	private class LocalCommissionDialogListener implements DialogListener {
		private final AccountInfo ai;

		public LocalCommissionDialogListener(AccountInfo ai) {
			this.ai = ai;
		}

		@Override
		public void dialogClosed(UserCase userCase) {
			log.info("Comission dialog closed with result: " + userCase);
			MenuItem mi = environment.getMenuItem();
			log.info("Make online verify, ai=" + ai);
			// With no account info the verify is given an empty account number.
			helper.verify(mi.getService(), mi.getCommission(),
					mi.isVerify(), ai == null ? "" : ai.getNumber(), new LocalHelperListener(ai), locale, mi.isIgnoreMinMaxCommission());
		}
	}

	private class LocalDepositResultListener implements CardModuleResultListener<OperationDepositResult> {

		@Override
		public void onError(CardModuleError cme, String message, CardInfo cardInfo) {
			// The deposit attempt has ended, so the flag is cleared before any dialog appears.
			invokeOperation = false;
			log.info(">>>onError " + cme + ", " + message + " CardInfo: " + cardInfo);
			UserAction.getInstance().update();
			DialogScreen dialog;
			Locale currentLocale = CashToCardInputModule.this.locale;
			// A wrong PIN gets a dialog whose close retries the deposit; user cancel and all other
			// errors get dialogs that exit the module.
			if (cme == CardModuleError.ERROR_WRONG_PIN) {
				log.info("Wrong pin, show dialog");
				dialog = createDialog(B.get("Provider.card.pin-wrong", currentLocale), new WrongPinDialogListener());
			} else if (cme == CardModuleError.ERROR_USER_CANCEL) {
				log.info("Operation canceled by user, show dialog");
				dialog = createDialog(B.get("Provider.card.topup.error1", currentLocale), new ExitDialogListener(CashToCardInputModule.this));
			} else {
				String dialogMsg;
				// A non-empty message is looked up as a text key and placed into the first
				// argument of the error3 pattern via MessageFormat; a null or empty message falls
				// back to the fixed error2 text.
				if (message != null && !message.isEmpty()) {
					String pattern = B.get("Provider.card.topup.error3", currentLocale);
					dialogMsg = MessageFormat.format(pattern, B.get(message, currentLocale, message));
				} else {
					dialogMsg = B.get("Provider.card.topup.error2", currentLocale);
				}
				dialog = createDialog(dialogMsg, new ExitDialogListener(CashToCardInputModule.this));
			}
			context.showWait(null);
			context.showDialog(dialog);
		}

		@Override
		public void onResult(OperationDepositResult t, CardInfo ci) {
		}

		@Override
		public void onCardData(CardData cd) {
			log.info("onCardData: " + cd);
			// Kept for toPreparePayments, which puts it into inputData as #panmasked.
			panMasked = cd.getPan();
			log.info("panMasked: " + panMasked + " " + panMasked.hashCode());
		}

		private DialogScreen createDialog(String dialogMsg, DialogListener listener) {
			AbstractComponentFactory componentFactory = ComponentFactory.getInstance();
			// Every error dialog built here offers only an Ok case.
			DialogScreen dialog = componentFactory.createDialog(DialogType.Question, dialogMsg, 20, DC.cases(8), UserCase.Ok);
			dialog.addListener(listener);
			return dialog;
		}

	}

	private class WrongPinDialogListener implements DialogListener {

		@Override
		public void dialogClosed(UserCase userCase) {
			// Repeats the confirm screen's Next step with a fresh result listener on the same
			// shared proxy.
			log.info("Wrong pin dialog closed. Start card operation");
			invokeOperation = true;
			CardModuleStore cmStore = CardModuleStore.getInstance();
			cmStore.getDepositProxy().setListener(new LocalDepositResultListener());
			cm.deposit(cmStore.getDepositProxy());
			log.info("Done");
		}
	}

	private class LocalHelperListener implements ProviderHelperListener {
		private final AccountInfo ai;

		public LocalHelperListener(AccountInfo ai) {
			this.ai = ai;
		}

		@Override
		public void onVerifyComplete(VerifyResult result) {
			log.info("Результат проверки номера: " + result);
			// A result with no data items skips the confirm screen and goes straight to payment
			// without server fields.
			if (result.getDataItems() != null &&  result.getDataItems().length > 0) {
				HashMap<String, Object> data = new HashMap<String, Object>();
				for (VerifyDataItem vdi: result.getDataItems()) {
					// Only In and InOut items are kept; for example an Out item is dropped, and an
					// In item with null flags gets flags 0.
					if (ArgumentType.In.equals(vdi.getType()) || ArgumentType.InOut.equals(vdi.getType())) {
						data.put(vdi.getKey(), new InputElement(vdi.getKey(), vdi.getKeyTitle(), vdi.getValue(), vdi.getValueTitle(), vdi.getFlags()!=null ? vdi.getFlags() : 0));
					}
				}
				ConfirmScreenDescription sd = new ConfirmScreenDescription();
				sd.setButtons(InitModuleHelper.createKeyMap());
				sd.setTitle(result.getTitle());
				CommonScreen cs = CommonScreenStore.getScreen(sd.getType());
				// Remembered so _restore can show this screen again.
				lastScreen = cs;
				// The filtered data goes to the listener, which passes it to toPreparePayments on
				// Next.
				cs.setListener(new VerifyConfirmScreenListener(ai, data));
				try {
					cs.init(ScreenHelper.processBack(sd, false, true), InitModuleHelper.buildScreenInit(environment, data));
				} catch (InitException ex) {
					log.error(ex, ex);
					ModuleHelper.invoke(cancelListener);
				}
				context.showScreen(new ContentScreenAdapterKbr(cs));
			} else {
				toPreparePayments(ai, null);
			}
		}
		
		@Override
		public void toPayment() {
			log.debug("Онлайн проверка не требуется, перехожу к оплате");
			toPreparePayments(ai, null);
		}

		@Override
		public void onVerifyError() {
			log.info("Erron on verify");
			// The stored cash request listener is dropped as well, so a later flow does not reuse
			// it.
			ModuleHelper.invoke(cancelListener);
			CardModuleStore.getInstance().clearCashRequireListener();
		}

		@Override
		public void onVerifyErrorRestore() {
			log.info("Erron on verify. Restore module");
			restore();
		}
	}

	private class VerifyConfirmScreenListener extends ScreenAdapter {

		private final AccountInfo ai;
		private final HashMap<String, Object> data;

		public VerifyConfirmScreenListener(AccountInfo ai, HashMap<String, Object> data) {
			this.ai = ai;
			this.data = data;
		}

		@Override
		public void onAction(String action, Map<String, Object> localData, Runnable cancelListener) {
			log.info("Action " + action + " on confirm screen");
			CashToCardInputModule.this.cancelListener = cancelListener;
			// The server data captured at verify time is passed on, not the screen's localData;
			// Exit or Prev cancels, and any other action is ignored.
			if (ActionType.isNext(action)) {
				toPreparePayments(ai, data);
			} else if (ActionType.isExit(action) || ActionType.isPrev(action)) {
				cancel(null);
			}
		}
	}

	private class LocalGuiListener extends UniversalGuiListener {

		public LocalGuiListener(ApplicationContext context, Environment environment, Logger log) {
			super(context, environment, log);
		}

		@Override
		public void _onClosed() {
			// Closing the card GUI cancels through baseCancel instead of this module's cancel.
			CashToCardInputModule.this.baseCancel(null);
		}

		@Override
		public void onCashRequire(boolean isEmitent, AccountInfo ai, CashRequireListener cl) {
			CashToCardInputModule.this.log.info("CardToCard: require: isEmitent = " + isEmitent + "; ai = " + ai + "; cl = " + cl);
			// The card module now waits for cash, so no deposit request is in progress.
			CashToCardInputModule.this.invokeOperation = false;
			CashToCardInputModule.this.context.showWait(null);
			// The cash listener is kept in the shared store until a verify error clears it.
			CardModuleStore.getInstance().setCashRequireListener(cl);
			// When the property is true a commission dialog is shown first and the verify runs
			// after it closes; otherwise the verify runs at once.
			if (AppDefaults.getInstance().getBooleanProperty("Module.cashtocard.comission.show", false)) {
				CashToCardInputModule.this.log.info("Show comission dialog");
				DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Info, B.get("Provider.card.commission", CashToCardInputModule.this.locale), 10, DC.cases(8), UserCase.Ok);
				dialog.addListener(new LocalCommissionDialogListener(ai));
				CashToCardInputModule.this.context.showDialog(dialog);
			} else {
				CashToCardInputModule.this.log.info("Make online verify");
				MenuItem mi = CashToCardInputModule.this.environment.getMenuItem();
				CashToCardInputModule.this.helper.verify(mi.getService(), mi.getCommission(),
						mi.isVerify(), ai == null ? "" : ai.getNumber(), new LocalHelperListener(ai), CashToCardInputModule.this.locale, mi.isIgnoreMinMaxCommission());
			}
		}
		
	}

}

/*
 * Runs a smart-card payment when the pack has a non-empty out sum: _process hands a ProcessTask to
 * the task executor instead of calling the superclass. The task sends the payment to the server,
 * picks the receipt and data-to-card items from the reply and writes the card through the shared
 * SmartCardProcessor. Its onResult then zeroes the pack's sums and re-enters _process. Each
 * _process resets printOnlineOp and printOperation, postExecute sets them and endProcess reads
 * them.
 */
package ru.torteza.module.processing;

import i18n.B;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import ru.torteza.app.ProblemNotifier;
import ru.torteza.app.context.ApplicationContext;
import ru.torteza.app.context.PaymentHelper;
import ru.torteza.app.session.Pack;
import ru.torteza.app.session.Payment;
import ru.torteza.app.session.Session;
import ru.torteza.app.task.Task;
import ru.torteza.cash.Sum;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.hdw.dev.crd.CardReader;
import ru.torteza.hdw.dev.crd.CardReaderException;
import ru.torteza.hdwbridge.HardwareException;
import ru.torteza.hdwbridge.sc.CardOperation;
import ru.torteza.hdwbridge.sc.SmartCardProcessor;
import ru.torteza.input.model.InputElement;
import ru.torteza.module.ModuleHelper;
import ru.torteza.module.input.Environment;
import ru.torteza.module.input.advanced.CardProcessorStore;
import ru.torteza.operation.Operation;
import ru.torteza.service.comission.SumResult;
import ru.torteza.srv.DataItem;
import ru.torteza.srv.api.operation.ProcessingResult;
import ru.torteza.srv.api.operation.ProcessingResultType;
import ru.torteza.srv.connector.ConnectorException;

public class AzersuCardProcessingModule extends ObsoleteProcessingModule implements CardProcessingConsts {
	
	/**
	 * Taken once from CardProcessorStore, and both the card write and cardReaderRelease use this
	 * reader.
	 */
	protected final CardReader crd;
	/**
	 * postExecute sets this before its completeness check, so endProcess prints the online
	 * operation after any Ok server reply, even when the card data are incomplete.
	 */
	private boolean printOnlineOp;
	private Operation printOperation;
	
	public AzersuCardProcessingModule(ApplicationContext context) {
		super(context);
		crd = CardProcessorStore.getInstance().getCardReader();
	}
	
	protected Task createProcessTask(Sum out) {
		return new ProcessTask(out);
	}
	
	protected void _process(Environment environment) {
		this.environment = environment;
		printOnlineOp = false;
		printOperation = null;
		
		try
		{
		    Pack pack = Session.getInstance().getPack();
    		SumResult sumResult = Session.getInstance().getPack().getSumResult();
    		// The card flow needs a sum result, a pack that is not cancelled and payment type 0,
    		// and anything else goes to the superclass.
    		if (sumResult != null && !pack.isCancel() && pack.getPaymentType() == 0) {
    			Sum out = sumResult.getOut();
    			if (out != null && !out.isEmpty()) {
        			log.info("Run smartcard payment processing");
        			// _process returns without calling the superclass, and the flow resumes in the
        			// task's onResult.
        			context.getTaskExecutor().execute(createProcessTask(out));
        			return;
        		}
    		}
    		log.info("Run no smartcard payment processing");
    		super._process(this.environment);
		}
		catch (Exception e)
		{
			// Any failure here cancels the pack and still falls back to superclass processing.
			log.error(e, e);
			ProblemNotifier.notifyProblem("Error in smartcard payment processing: " + e.getMessage());
			ModuleHelper.cancelPack(Session.getInstance().getPack());
			super._process(this.environment);
		}
	}

	@Override
	protected void endProcess() {
		if (printOnlineOp)
			environment.setPrintOperation(printOperation);
		super.endProcess();
	}
	
	/**
	 * The basic sum of opr is sent to the server as the amount and is also passed to the card
	 * operation.
	 */
	protected class ProcessTask implements Task {
		
		protected final Sum opr;
		
		ProcessTask(Sum opr) {
			this.opr = opr;
		}
		
		/**
		 * Returns a CardProcessingConsts status code or, for an unexpected exception, the
		 * exception itself, which onResult handles as a Throwable. A HardwareException from
		 * postExecute becomes ERROR_WRITE_TO_CARD.
		 */
		public Object execute() {
			try {
				log.debug("Get payment data");
				Pack pack = Session.getInstance().getPack();
				// Only the first payment's data is used, and reply items are later added to this
				// same map.
				Map<String, Object> data = pack.getPayments().get(0).getData();
				log.debug("data: " + data);
				
				Operation operation = PaymentHelper.convert(pack, environment, context);

				// The amount is the basic sum divided by 100 as a float string, e.g. 12345 gives
				// "123.45", and the date and time both come from one Date.
				Date date = new Date();
				SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy");
				SimpleDateFormat tf = new SimpleDateFormat("HH:mm:ss");
				// store
				operation.getInputElements().put("amount",
						new InputElement("amount", "amount", (opr.getBasicSum()/100F) + ""));
				operation.getInputElements().put("payment-date",
						new InputElement("payment-date", "payment-date", df.format(date)));
				operation.getInputElements().put("payment-time",
						new InputElement("payment-time", "payment-time", tf.format(date)));
				
				// сделать запрос на обработку платежа.
				InputElement ieReceipt = null;
				InputElement ieDataToCard = null;
				try {
					log.info("Run online payment processing");
					// The start flag is flushed to the session before the server call and is
					// cleared only on an Ok result.
					Session.getInstance().setOnlinePaymentStart(true);
					Session.getInstance().flush();

					log.info("Process request");
					final ProcessingResult pr = context.getServerConnector().process(operation);
					
					log.info("Processing result: " + pr);
					// Every non-Ok result returns ERROR_PAY_REQUEST after starting either a full
					// payout or a question dialog.
					if (pr.getType() != ProcessingResultType.Ok) {
						// Обнаружена ошибка при обработке
						log.info("Ask about action");

						// если это платеж своей картой - сделать полную сдачу
						if (Session.getInstance().getPack().getCashlessData() != null) {
							// сделать полную сдачу.
							log.info("It's card payment, cant to back");
							// A cashless payment gets no retry question.
							fullPayout(pr.getErrorText());
						} else {
							// спросить о продолжении. Если "Да" - вернутся на ввод реквизитов.
							// Если "Нет" - сделать полную сдачу.
							String errorText = pr.getErrorText();
							String msg;
							// A non-blank server error text goes into the localized message, and
							// otherwise the generic message is used.
							if (errorText != null && !errorText.trim().isEmpty()) {
								msg = MessageFormat.format(
										B.get("Module.processing.online.error.action.text", environment.getLocale()), 
										errorText);
							} else {
								msg = B.get("Module.processing.online.error.action", environment.getLocale());
							}

	                        DialogScreen dialog = ComponentFactory.getInstance().createDialog(
	                                DialogType.Question,
	                                msg, 20,
	                                DC.cases(17, environment.getLocale()),
	                                UserCase.Cancel);
	                        // Any case other than Ok, including the default Cancel, ends in a full
	                        // payout.
	                        dialog.addListener(new DialogListener() {
	                            public void dialogClosed(UserCase userCase) {
	                                log.info("User make choise " + userCase);
	                                if (userCase == UserCase.Ok) {
	                                	// go back
									    log.info("Go to input module");
									    environment.getInputModule().restore();
	                                } else {
	                                	// make full payout
	    								fullPayout(pr.getErrorText());
	                                }
	                            }
	                        });
	                        dialog.show(context.getShell());
						}
						return ERROR_PAY_REQUEST;
					} else {
						// всё OK.
						Session.getInstance().setOnlinePaymentStart(false);
					}
					
					// проверить наличие квитанции и данных для записи на карту.
					if (pr.getDataItems() != null) {
						// Only the first receipt item and the first data-to-card item are kept.
						// Every other item, the receipt included, is also copied into the payment
						// data under its own key.
						for (DataItem di : pr.getDataItems()) {
							if (ieReceipt == null && ATTR_RECEIPT.equals(di.getKey())) {
								ieReceipt = new InputElement(ATTR_RECEIPT, ATTR_RECEIPT, di.getValue());
							}
							if (ieDataToCard == null && ATTR_DATA_TO_CARD.equals(di.getKey())) {
								ieDataToCard = new InputElement(ATTR_DATA_TO_CARD, ATTR_DATA_TO_CARD, di.getValue());
							} else {
								data.put(di.getKey(), new InputElement(di.getKey(), di.getKey(), di.getValue()));
							}
						}
					}
				} catch (ConnectorException ex) {
					// A connection failure ends processing with a null result and reports
					// ERROR_PAY_REQUEST.
					log.error(ex, ex);
		        	
		        	// печатать квитанцию.
					processingFinished((ProcessingResult)null, operation);
					return ERROR_PAY_REQUEST;
				}

				return postExecute(ieDataToCard, ieReceipt, operation, data);
			} catch (HardwareException ex) {
				log.error("Can't write data to card.", ex);
				return ERROR_WRITE_TO_CARD;
			} catch (Exception ex) {
				log.error(ex, ex);
				return ex;
			}
		}
		
		/**
		 * Runs only after an Ok server reply, and subclasses replace it to change what goes to the
		 * card.
		 */
		protected Object postExecute(InputElement ieDataToCard, InputElement ieReceipt, Operation operation,
				Map<String, Object> data) throws HardwareException {
			// начать печатать квитанцию и выполнить запись на смарт-карту одновременно.
			printOperation = operation;
			printOnlineOp = true;
			
			if (ieDataToCard == null || ieReceipt == null) {
				// неполные данные на запись для карты.
				return ERROR_PAY_DATA;
			}
			// Only the data-to-card value is written, under the key "data-to-card"; the receipt
			// only has to be present.
			HashMap<String, String> params = new HashMap<String, String>();
			params.put(ieDataToCard.getKey(), ieDataToCard.getValue());
			
			CardProcessorStore cpStore = CardProcessorStore.getInstance();
			SmartCardProcessor processor = cpStore.getProcessor();
			processor.process(crd, new CardOperation(opr.getBasicSum(), params));
			return STATUS_OK;
		}
	
		public void onResult(Object object) {
			log.info("Processing result: " + object);

			if (object instanceof Integer) {
				int errorCode = ((Integer)object).intValue();
				switch (errorCode) {
				case STATUS_OK:
					// отметить в данных платежа, что карта успешно обновлена.
					log.info("Writing data to card success.");
					// The first payment's data gets card-updated set to "true" before realProcess
					// zeroes the sums.
					InputElement ie = new InputElement(ATTR_CARD_UPDATED, ATTR_CARD_UPDATED, "true");
					Pack pack = Session.getInstance().getPack();
					Map<String, Object> data = pack.getPayments().get(0).getData();
					data.put(ie.getKey(), ie);
					realProcess(environment);
					break;
				// execute has already started a dialog, a payout or processingFinished for this
				// code.
				case ERROR_PAY_REQUEST:
					// Обнаружена ошибка при обработке
					log.error("Can't execute pay request. Cancel operation.");
					break;
				case ERROR_PAY_DATA:
					// Неполные данные для платежа.
					log.error("There is no data to card. Cancel operation.");
			        // realProcess runs whatever the user picks, so incomplete card data never
			        // stops the payment.
			        DialogScreen dialog = ComponentFactory.getInstance().createDialog(
			                DialogType.Info, B.get("Module.processing.az.card.restore"), 30,
			                DC.cases(8, environment.getLocale()), 
			                UserCase.Ok);
			        dialog.addListener(new DialogListener() {
			            public void dialogClosed(UserCase userCase) {
			            	realProcess(environment);
			            }
			        });
			        dialog.show(context.getShell());
					break;
				case ERROR_WRITE_TO_CARD:
					// Неудача при записи данных на карту.
					log.error("Can't write data to card. Cancel operation.");
					// The payment continues without the card-updated mark.
					realProcess(environment);
					break;
				default:
					break;
				}
			} else {
				if (object instanceof Throwable) {
					log.error(object);
				}
				// An exception or any other non-Integer value cancels the pack before processing
				// continues.
				ModuleHelper.cancelPack(Session.getInstance().getPack());
				realProcess(environment);
			}

			// The reader is released after every result, including unknown codes.
			cardReaderRelease();
		}
		
		public String getMessage() {
			// Uses a per-service wait text, e.g. service id 42 reads Request.process.wait.42 and
			// falls back to the generic Request.process.wait text.
			int id = Session.getInstance().getPack().getService().getId();
			String defaultValue = B.get("Request.process.wait", environment.getLocale());
			return B.get("Request.process.wait." + id, environment.getLocale(), defaultValue);
		}
		
		void cardReaderRelease() {
			// A CardReaderException at any step is logged and skips the remaining steps, so a
			// failed eject leaves the reader neither disabled nor released.
			try {
				crd.ejectCard();
				if (crd.isEnabled())
					crd.disableDevice();
				crd.release();
			} catch (CardReaderException ex) {
				log.error("Card was not eject. Reason: " + ex.getMessage());
			} 
		}

		private void fullPayout(String errorText) {
			log.info("Make full payout");
			
			// Cancels the pack and zeroes commission, out and outProv so that change equals all
			// money paid in, e.g. 500 cash and 0 cashless gives change 500.
			SumResult sr = Session.getInstance().getPack().getSumResult();
			Session.getInstance().getPack().setCancel(true);
			sr.setCommission(new Sum());
			sr.setOut(new Sum());
			sr.setOutProv(new Sum()); 
			sr.setChange(sr.getCash().add(sr.getCashLess()));
			
			// Only the first payment's out sum is cleared, and only that payment gets the error
			// text.
			Payment firstPayment = Session.getInstance().getPack().getPayments().get(0);
			firstPayment.setSumOut(new Sum());
			if (errorText != null)
				firstPayment.getData().put("online-error-text", new InputElement("online-error-text", "Error Text", errorText));
			
			// полная сдача и завершение платежа.
			environment.getPayoutModule().startPayout(environment);
		}
		
		/**
		 * Zeroes change, commission, out and outProv, clears each payment's out sum and marks the
		 * pack as zero amount, then re-enters the outer _process. If the new out Sum reports
		 * isEmpty, that call goes to the superclass instead of starting another card task.
		 */
		private void realProcess(Environment env) {
			Pack pack = Session.getInstance().getPack();
			SumResult sumResult = pack.getSumResult();
			sumResult.setChange(new Sum());
			sumResult.setCommission(new Sum());
			sumResult.setOut(new Sum());
			sumResult.setOutProv(new Sum());
			if (pack.getPayments() != null) {
				for (Payment p : pack.getPayments())
					p.setSumOut(new Sum());
			}
			pack.setSumResult(sumResult);
			pack.setZeroAmount(true);

	        AzersuCardProcessingModule.this._process(env);
		}
	}

}

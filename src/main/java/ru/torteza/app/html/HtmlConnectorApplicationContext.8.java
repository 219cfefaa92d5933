package ru.torteza.app.html;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import org.apache.log4j.Logger;

import ru.torteza.app.CommissionCalculator;
import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.app.context.ApplicationContext;
import ru.torteza.app.context.PaymentHelper;
import ru.torteza.app.html.connector.InterfaceNotifier;
import ru.torteza.app.html.connector.model.Connector;
import ru.torteza.app.html.connector.model.ConnectorState;
import ru.torteza.app.html.connector.model.PaymentData;
import ru.torteza.app.html.connector.model.Payments;
import ru.torteza.app.html.connector.utils.ConnectorStateController;
import ru.torteza.app.html.connector.websocket.WebSocketConnectListener;
import ru.torteza.app.session.Session;
import ru.torteza.cash.Keeper;
import ru.torteza.cash.Sum;
import ru.torteza.cash.manager.CashManager;
import ru.torteza.gui.utils.menu.GroupByMenuItemVisitor;
import ru.torteza.gui.utils.menu.MenuUtils;
import ru.torteza.hardware.device.cashin.validator.status.ValidatorStatusListener;
import ru.torteza.hardware.device.print.queue.PrinterQueue;
import ru.torteza.hardware.device.print.status.PrinterStatusObserver;
import ru.torteza.input.model.InputElement;
import ru.torteza.module.ModuleHelper;
import ru.torteza.operation.ChildOperation;
import ru.torteza.operation.GroupOperation;
import ru.torteza.operation.Operation;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.service.Service;
import ru.torteza.reference.service.ServiceType;
import ru.torteza.sequence.Sequence;
import ru.torteza.sequence.SequenceManager;
import ru.torteza.service.comission.SumResult;
import ru.torteza.srv.DataItem;
import ru.torteza.srv.api.operation.ProcessingResult;
import ru.torteza.srv.api.operation.ProcessingResultType;
import ru.torteza.srv.connector.ClientInterface;
import ru.torteza.system.util.CbcUtil;
import ru.torteza.system.util.PinCodeGenerator;
import ru.torteza.system.util.network.NetObserver;
import ru.torteza.system.util.network.RemoteStatusObserver;

public class HtmlConnectorApplicationContext implements ApplicationContext, NetObserver, RemoteStatusObserver, PrinterStatusObserver, ValidatorStatusListener {

	private Logger log;
	
	private PrinterQueue printerQueue;
	private ClientInterface clientInterface;
	
	private InterfaceNotifier notifier;
	private Payments payments;
	
	private MenuItem menuItem;
	private Sum sumPurchase;
	private Sum smsCost;
	private Keeper currentKeeper;
	private CashManager cashManager;
	private boolean enableCashManager;
	private boolean setPersonalComm;
	
	private class LocalConnector implements Connector, WebSocketConnectListener {

		ConnectorStateController csController = new ConnectorStateController(notifier, connector, clientInterface, log);				
		
		
		private int processPayment(boolean cancel, boolean saveChange){
			if(cancel){
				log.info("*  Отменили платеж");
			} else {
				log.info("*  Закончили оплату");
				log.info("*  Завершаем прием средств");
				log.info("*  Сохранение сдачи: " + (saveChange ? "включено" : "отключено"));
				if(enableCashManager){
					currentKeeper = cashManager.disable();
					Session.getInstance().setCurrentKeeper(currentKeeper);
					enableCashManager = false;					
				}	
			}
			log.info("*  Текущее состояние кошелька:  " + currentKeeper + " сумма = " + (currentKeeper == null ? null : currentKeeper.getSum().getSum()));
			// No keeper means nothing was inserted. The connector state goes back to load and the
			// caller gets 4.
			if(currentKeeper == null){
				log.error("*  Пустой платеж. Возращаем PAYMENT_ERROR.");
				csController.rollback(ConnectorState.load);
				menuItemRevert();
                if (!cancel) {
                    notifier.onProcess(4, null);					
                }
				return 4;
			}
			int checkNumber = printerQueue.getCheckNumber();
			
			// When this property is on and the keeper holds no cash, the receipt reuses the last
			// payment's check number instead of taking a new one from the printer queue.
			if (AppDefaults.getInstance().getBooleanProperty("Module.processing.change.old-check", false)) {
				Operation lp = Session.getInstance().getLastPayment();
				if (currentKeeper.getCashSum().isEmpty() && lp != null) {
					// без наличных в кошельке номер чека берется из прошлого платежа
					checkNumber = lp.getCheckNumber();
				}
			}
			
			int idOperation = new HtmlHelper().getIdOperation();
			
			log.info("*  id-operation=@@" + idOperation  + " чек=##" + checkNumber );
			
			ServiceType st = null;
			if (menuItem.getService() != null) {
				GroupByMenuItemVisitor stv = new GroupByMenuItemVisitor(menuItem);
				MenuUtils.processMenu(stv);
				st = stv.getServiceType();
			}
			Service srv = menuItem.getService();
			// Computed before the payment list is split or distributed. In the multi-payment
			// branch it becomes the group operation's sum result, so later code changes its change
			// and commission in place.
			SumResult sumResult = resultPay(currentKeeper, srv, menuItem.getCommission(), srv.getMinSum(), sumPurchase, menuItem.isIgnoreMinMaxCommission());
			subSmsCommission(sumResult);
			
			Sum divSum = srv.getDivideSum();
			boolean packNotCalculated = true;
			// Splitting only happens when there is no fixed purchase sum, the service has a
			// non-empty divide sum, exactly one payment was entered, and the payment was not
			// cancelled.
			if ((sumPurchase == null || sumPurchase.isEmpty()) && divSum != null 
					&& (! divSum.isEmpty()) 
					&& payments != null && payments.getPayments() != null
					&& ! payments.getPayments().isEmpty()
					&& payments.getPayments().size() == 1
					&& ! cancel) {
				// With divided commission, each part gets its own commission from calculateList.
				// The first result is written into the existing payment and the rest become copies
				// sharing its input data.
				if (srv.isGroupPaymentDividedCommission()) {
					PaymentData firstPayment = null;
					List<SumResult> calculateList = calculateList(currentKeeper, srv, menuItem.getCommission(), sumPurchase, menuItem.isIgnoreMinMaxCommission());
					for(SumResult sr : calculateList) {
						subSmsCommission( sr );
						if (firstPayment == null) {
							PaymentData payment =  payments.getPayments().get(0);
							payment.setSum(sr.getOut());
							payment.setSumСomm(sr.getCommission());
							firstPayment = payment;
						} else {
							PaymentData p = new PaymentData();
							p.setData( firstPayment.getData() );
							p.setSum(sr.getOut());
							p.setSumСomm(sr.getCommission());
							payments.getPayments().add(p);
						}
					}
					// Tells the group branch that per-payment commissions are already set, so
					// calculatePackForList is not run a second time.
					packNotCalculated = false;
				} else {
					Sum totalInput = new Sum(sumResult.getOut());
					log.info("Общая сумма платежа " + totalInput + ", необходимо разделить на суммы: " + divSum);
					// Number of divSum-sized payments needed: floor division, plus one if a
					// remainder is left, minus one because the existing first payment is reused.
					// Example: 2500 / 1000 gives 2, the remainder 500 makes it 3, and 2 new
					// payments are added after the first.
					int count = totalInput.getBasicSum() / divSum.getBasicSum();
					if (! totalInput.divRest(divSum).isEmpty()) {
						count++;
					}
					count --;
					PaymentData payment =  payments.getPayments().get(0);
					payment.setSum(divSum);
					for(int i=0; i<count; i++) {
						PaymentData payment1 = new PaymentData();
						payment1.setData(payment.getData());
						payment1.setSum(divSum);
						payments.getPayments().add(payment1);
					}
					// The split parts are all divSum, so the distribution step walks them in order
					// and the last part absorbs any shortfall.
					payments.setDistributionType("consistent");
				}
			}
			
			boolean emptyPayments = payments == null || payments.getPayments() == null || payments.getPayments().isEmpty();			
			
			// With no payments, a cancelled operation is still processed and printed so that the
			// change card is issued. Processing errors are swallowed, and the receipt is printed
			// either way.
			if(emptyPayments){
				Operation operation = createOperation(st, idOperation, checkNumber);
				CbcUtil.cancelOperation(operation);
				log.info("*  Выдаем карту сдачи");
                try {
                    clientInterface.process(operation);
                    Session.getInstance().setLastPayment(operation);
                    currentKeeper = new Keeper();
                    Session.getInstance().setCurrentKeeper(currentKeeper);
                } catch (Exception ex) {}
				printerQueue.print(operation);
				menuItemRevert();
                if (!cancel) {
                    notifier.onProcess(4, null);
                }
				return 4;
			}else if(payments.getPayments().size() == 1){
				if (payments.getPayments().get(0).getSum() != null 
						&& ! payments.getPayments().get(0).getSum().isEmpty()) {
					log.info("*  Установлена сумма платежа: " + payments.getPayments().get(0).getSum());				
				}
				Operation operation = createOperation(st, idOperation, checkNumber);
				notifier.onCheckNumber(checkNumber);
                // This copy is taken before any cancel flag or sum result is set. If processing
                // fails, it is the copy that gets cancelled and printed.
                Operation eroroperation = new Operation(operation);
                if (!cancel) {
                    SumResult sr = CommissionCalculator.calculate(currentKeeper.getSum(), currentKeeper,
                            menuItem.getCommission(),
                            srv.getMinComm(), srv.getCommission(),
                            sumPurchase,
                            srv.getMaxSum(),
                            null, new Date(), "CASH"
                            , menuItem.isIgnoreMinMaxCommission(), Session.getInstance().getPack().getProviderFee(),
                            smsCost
                    );
                    subSmsCommission(sr);
                    log.info("*  Финансовый результат: " + sr);
                    // The protection flag must be read before the keeper is replaced, so that
                    // saved change keeps the same protection.
                    boolean protect = currentKeeper.isProtected();
                    currentKeeper = new Keeper();
                    // Without saved change, change is paid out as a PIN code for that nominal.
                    // With saved change, it stays in the new keeper as payback.
                    if (! saveChange) {
                        if (sr.getChange() != null && ! sr.getChange().isEmpty()) {
                            operation.setPinCode(PinCodeGenerator.generate());
                            operation.setPinCodeNominal(sr.getChange());
                        }
                    } else {
                        if (sr.getChange() != null && ! sr.getChange().isEmpty()) {
                            currentKeeper.addPayback(sr.getChange(), protect);
                        }
                    }
                    Session.getInstance().setCurrentKeeper(currentKeeper);
                    operation.setSumResult(sr);					
                    if (sr.getCommService() != null) {
                        operation.setFlags(operation.getFlags() | 4);					
                    }
                } else {
                    CbcUtil.cancelOperation(operation);
                }
                try{
				log.info("*  Провожу операци");
				ProcessingResult result = clientInterface.process(operation);
                Session.getInstance().setLastPayment(operation);
				log.info("*  Результат: " + result);
                // A non-Ok result is turned into an exception so that it runs the same cancel,
                // print and return 4 path as a thrown error.
                if (result.getType() != ProcessingResultType.Ok) {
                    throw new Exception("Failed to perform the operation. The result is not ok");
                }
				// Server data items are copied into the form, the views and the input elements. A
				// key with no title uses the key itself as its title.
				if (result.getDataItems() != null) {
					for(DataItem di : result.getDataItems()) {
						operation.getForm().put(di.getKey(), di.getValue());
						operation.getViews().put(di.getKey(), di.getValue());
						if(operation.getTitles().get(di.getKey()) == null){
							operation.getTitles().put(di.getKey(), di.getKey());
						}
						operation.getInputElements().put(di.getKey(),
								new InputElement(di.getKey(), operation.getTitles().get(di.getKey()), di.getValue(), di.getValue(), 0));
					}
				}
				
				log.info("*Результат успешный. Печатаю квитанцию");
				printerQueue.print(operation);
								
				// Returns 5 with the remaining sum so the interface can offer the saved change.
				// Otherwise the keeper is cleared.
				if (!cancel && saveChange && !currentKeeper.getSum().isEmpty()) {
					log.info("*  Сохраняем сдачу  в размере: " + currentKeeper.getSum());
					menuItemRevert();
					notifier.onProcess(5, currentKeeper.getSum());
					return 5;
				} else {
					currentKeeper = new Keeper();
					Session.getInstance().setCurrentKeeper(currentKeeper);
				}
				}catch(Exception ex){
					log.info("*  Ошибка проведения", ex);
                    CbcUtil.cancelOperation(eroroperation);
                    try {
                        clientInterface.process(eroroperation);
                        Session.getInstance().setLastPayment(operation);
                        currentKeeper = new Keeper();
                        Session.getInstance().setCurrentKeeper(currentKeeper);
                    } catch (Exception e) {}
					printerQueue.print(eroroperation);
					menuItemRevert();
					if (!cancel) {
                        notifier.onProcess(4, null);
                    }
					return 4;
				}
			}else{
				Date date = new Date();
				GroupOperation go = new GroupOperation();
				// The group operation takes its id straight from the sequence. It does not go
				// through the mod 16000 used by getIdOperation.
				int id = SequenceManager.getValueQuietly("operation-id");

				// The group check number is random and lies in 0 to 31999. It is not taken from
				// the printer queue.
				int doc = new Random().nextInt(32000);
				if (AppDefaults.getInstance().getBooleanProperty("Module.processing.change.old-check", false)) {
					Operation lp = Session.getInstance().getLastPayment();
					if (currentKeeper.getCashSum().isEmpty() && lp != null) {
						// без наличных в кошельке номер чека берется из прошлого платежа
						doc = lp.getCheckNumber();
					}
				}
                notifier.onCheckNumber(doc);
				
				go.setFeHash(PaymentHelper.getFeHash());
				go.setService(menuItem.getService());
				go.setCommission(menuItem.getCommission());
				go.setIdOperation(id);
				go.setCheckNumber(doc);
				go.setSingleCheck(true);
				go.setKeeper(currentKeeper);
				go.setDate(date);
				go.setSumResult(sumResult);
                if (setPersonalComm) {
                    go.setFlags(16384);
                }
                if (!cancel) {
                    if (menuItem.getService().isGroupPaymentDividedCommission()) {
                        // комиссия для каждого платежа пакета считается отдельно
                        if (packNotCalculated) {
                            log.debug("*  Результат расчета без распределения: " + sumResult);
                            List<SumResult> srList = CommissionCalculator.calculatePackForList(currentKeeper.getSum(), currentKeeper,
                                        menuItem.getCommission(),
                                        srv.getMinComm(), srv.getCommission(),
                                        getPackSums(payments.getPayments()),
                                        srv.getDivideSum() != null && ! srv.getDivideSum().isEmpty() ?  srv.getDivideSum() : srv.getMaxSum(),
                                        null, null, new Date(), "CASH",
                                        menuItem.isIgnoreMinMaxCommission(), smsCost
                                    );
                                // Assumes srList has exactly one entry per payment, in the same
                                // order.
                                for(int i=0; i<srList.size(); i++) {
                                    subSmsCommission( srList.get(i) );
                                    payments.getPayments().get(i).setSum( srList.get(i).getOut() );
                                    payments.getPayments().get(i).setSumСomm( srList.get(i).getCommission() );
                                }
                        }
                    } else {                    
                        log.debug("*  Результат расчета без распределения: " + sumResult);
                        Sum sum = new Sum(sumResult.getOut());
                        // Non-uniform: payments are filled in order up to their entered sums from
                        // the total. The payment where the total runs out takes what is left, and
                        // the payments after it are left unchanged.
                        if (! "uniform".equals(payments.getDistributionType())) {
                            for (PaymentData p : payments.getPayments()) {
                                if (p.getSum() == null || p.getSum().isEmpty()) {
                                    continue;
                                }
                                if (sum.isEmpty()) break;
                                if (sum.compareTo(p.getSum()) > 0) {
                                    sum = sum.sub(p.getSum());
                                } else {
                                    p.setSum(sum);
                                    sum = new Sum();
                                }
                            }
                            if (sumResult.getChange() == null) {
                                sumResult.setChange(new Sum());
                            }
                            if (! sum.isEmpty()) {
                                // Under "default", an unallocated remainder goes to change. Any
                                // other type adds it to the first payment.
                                if ("default".equals(payments.getDistributionType())) {
                                    sumResult.setChange(sumResult.getChange().add(sum));
                                } else {
                                    payments.getPayments().get(0).setSum(payments.getPayments().get(0).getSum().add(sum));
                                }
                            }
                            // Payments with an empty or null sum are removed so that no child
                            // operation has a zero sum.
                            List<PaymentData> newPayments = new LinkedList<>();
                            for (PaymentData p : payments.getPayments()) {
                                if (p.getSum() == null || p.getSum().isEmpty()) {
                                } else {
                                    newPayments.add(p);
                                }
                            }
                            payments.setPayments(newPayments);
                        } else {
                            // Uniform: integer division of the basic sum. The remainder goes to
                            // the first payment. Example: 1000 over 3 gives 333, 333 and 334.
                            Sum lSum = new Sum(sum.getBasicSum() / payments.getPayments().size());
                            for (PaymentData p : payments.getPayments()) {
                                p.setSum( lSum );
                                sum = sum.sub(lSum);
                            }
                            if (! sum.isEmpty()) {
                                payments.getPayments().get(0).setSum(payments.getPayments().get(0).getSum().add(sum));
                            }

                        }
                        log.info("*  Финансовый результат: " + sumResult);
                    }
                    List<ChildOperation> opers = new LinkedList<ChildOperation>();
                    boolean commInChild = false;
                    for (PaymentData p : payments.getPayments()) {
                        Service service = new Service(menuItem.getService());
                        for (InputElement ie : p.getData()) {
                            if ("name".equals(ie.getKey()) && ie.getValueTitle() != null && ! ie.getValueTitle().trim().isEmpty()) {
                                service.setPrintName(ie.getValueTitle());
                                break;
                            }
                        }
                        ChildOperation cho = new ChildOperation(service, p.getSum(), p.getSumСomm(), null, null);
                        for (InputElement ie : p.getData()) {
                            // Keys that start with "#" are not copied into the child operation.
                            if (ie.getKey().startsWith("#")) {
                                continue;
                            }
                            cho.getForm().put(ie.getKey(), ie.getValue());
                            cho.getViews().put(ie.getKey(), ie.getValueTitle());
                            cho.getTitles().put(ie.getKey(), ie.getKeyTitle());
                            cho.getInputElements().put(ie.getKey(), ie);
                        }
                        opers.add(cho);
                        if (p.getSumСomm() != null && ! p.getSumСomm().isEmpty()) {
                            commInChild = true;
                        }
                    }
                    go.setChildOperations(opers);
                    
                    // The group operation shows the first child's form data. The payment list is
                    // non-empty at this point.
                    go.getForm().putAll(opers.get(0).getForm());
                    go.getViews().putAll(opers.get(0).getViews());
                    go.getTitles().putAll(opers.get(0).getTitles());
                    go.getInputElements().putAll(opers.get(0).getInputElements());

                    // When the children carry their own commission, the group total commission is
                    // zeroed so that it is not counted twice.
                    if (commInChild) {
                        go.getSumResult().setCommission( new Sum() );
                    }
                    
                    boolean protect = currentKeeper.isProtected();
                    currentKeeper = new Keeper();
                    if (! saveChange) {
                                if (go.getSumResult().getChange() != null && ! go.getSumResult().getChange().isEmpty()) {
                                    go.setPinCode(PinCodeGenerator.generate());
                                    go.setPinCodeNominal( go.getSumResult().getChange() );
                                }
                    } else {
                                if (go.getSumResult().getChange() != null && ! go.getSumResult().getChange().isEmpty()) {
                                    currentKeeper.addPayback(go.getSumResult().getChange(), protect);
                                }
                    }
                    Session.getInstance().setCurrentKeeper(currentKeeper);					
				} else {
					CbcUtil.cancelOperation(go);
				}
				go.setDealer(ModuleHelper.getDealer());
				go.setServiceType(st);
				log.info("Multi operation pack "+go);
				clientInterface.sendGroupOperation(go);
				Session.getInstance().setLastPayment(go);
				printerQueue.print(go);
				if (!cancel && saveChange && !currentKeeper.getSum().isEmpty()) {
					menuItemRevert();
					notifier.onProcess(5, currentKeeper.getSum());
					return 5;
				} else {
					currentKeeper = new Keeper();
					Session.getInstance().setCurrentKeeper(currentKeeper);
				}
			}

            // Normal completion returns 0. Other outcomes return 4 for an error, empty or
            // cancelled payment, and 5 when change is kept.
            log.info("<======================================================");
			menuItemRevert();
            if (!cancel) {
                notifier.onProcess(0, null);
            }
			return 0;
		}

		private class HtmlHelper {
			/**
			 * Returns 0 if the sequence fails. The result always lies in 0 to 15999.
			 */
			public int getIdOperation() {
				int id = 0;
				try {
					Sequence seq = SequenceManager.getInstance().getSequence("operation-id");
					id = seq.next();
				} catch (Exception e) {
				}
				return id % 16000;
			}; 
		}

	}

}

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
import ru.torteza.app.html.connector.card.ConnectorListener;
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
import ru.torteza.srv.api.event.Event;
import ru.torteza.srv.api.event.EventType;
import ru.torteza.srv.api.operation.ProcessingResult;
import ru.torteza.srv.api.operation.ProcessingResultType;
import ru.torteza.srv.connector.ClientInterface;
import ru.torteza.system.util.CbcUtil;
import ru.torteza.system.util.network.NetObserver;
import ru.torteza.system.util.network.RemoteStatusObserver;

public class HtmlConnectorApplicationContext implements ApplicationContext, NetObserver,
                                                        RemoteStatusObserver, PrinterStatusObserver, ValidatorStatusListener  {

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
    private Sum sumRequired;
    private boolean setPersonalComm;

    private class LocalConnector implements Connector, WebSocketConnectListener {

        ConnectorStateController csController = new ConnectorStateController(notifier, connector, clientInterface, log);

        private class HtmlHelper {
            // номер операции берётся из секвенции по модулю 16000
            public int getIdOperation() {
                int id = 0;
                try {
                    Sequence seq = SequenceManager.getInstance().getSequence("operation-id");
                    id = seq.next();
                }
                catch (Exception ex) {
                }
                // The sequence value is folded into 0..15999, so ids repeat every 16000
                // operations. If the sequence cannot be read, the exception is swallowed and id
                // stays 0, so the operation goes out with id 0 instead of failing.
                return id % 16000;
            }
        }


        private class LocalConnectorListener implements ConnectorListener {


            @Override
            public int processCardPayment(boolean cancel) {


                // This is the default receipt number. It is replaced below only when the old-check
                // option is on, the current keeper holds no cash, and there was a previous
                // payment.
                int checkNumber = printerQueue.getCheckNumber();

                // The keeper is taken from the session pack only when none is held yet. It must be
                // set before the old-check test below, which reads its cash sum.
                if (currentKeeper == null)
                    currentKeeper = Session.getInstance().getCorrectPack().getKeeper();

                // определяем какой номер чека будет на платеже НА текущей операции или на старом платеже
                if (AppDefaults.getInstance().getBooleanProperty("Module.processing.change.old-check", false)) {
                  Operation lp = Session.getInstance().getLastPayment();
                    // An empty cash sum means nothing new was inserted. The receipt then reuses
                    // the last payment's number, so this charge shows up on the old receipt.
                    if (currentKeeper.getCashSum().isEmpty() && lp != null) {
                        checkNumber = lp.getCheckNumber();
                  }
                }

                ProcessingResult result;
                final int idOperation = new HtmlHelper().getIdOperation();
                log.info("*  id-operation=@@" + idOperation + " чек=##" + checkNumber);

                Service srv = menuItem.getService();
                ServiceType st = null;
                if (srv != null) {
                    GroupByMenuItemVisitor stv = new GroupByMenuItemVisitor(menuItem);
                    MenuUtils.processMenu(stv);
                    st = stv.getServiceType();
                }

                SumResult sr = Session.getInstance().getCorrectPack().getSumResult();

                // Exactly one payment goes through the single-operation path with synchronous
                // processing. Any other count, including zero, goes to the group path below.
                if (payments.getPayments().size() == 1) {

                    if (payments.getPayments().get(0).getSum() != null && !payments.getPayments().get(0).getSum().isEmpty())
                        log.info("*  Установлена сумма платежа: " + payments.getPayments().get(0).getSum());

                    Operation operation = createOperation(st, idOperation, checkNumber);
                    notifier.onCheckNumber(checkNumber);

                    operation.setPaymentTool(Session.getInstance().getCorrectPack().getPaymentTool());

                    // The copy is taken before the commission flag and the sum result are set. It
                    // is what gets cancelled and sent if processing fails.
                    Operation eroroperation = new Operation(operation);

                    if (!cancel && srv != null) {

                        log.info("*  Финансовый результат: " + sr);

                        // The keeper is reset before processing, so the inserted cash is no longer
                        // counted even if the server call then fails.
                        currentKeeper = new Keeper();
                        Session.getInstance().setCurrentKeeper(currentKeeper);

                        operation.setSumResult(sr);

                        int flags = operation.getFlags();
                        if (sr.getCommService() != null)
                            flags = flags | 4;
                        operation.setFlags(flags);

                    } else
                        CbcUtil.cancelOperation(operation);

                    try {
                        log.info("*  Провожу операци");
                        result = clientInterface.process(operation);
                        // The last payment is recorded before the result is checked. A rejected
                        // operation still becomes the session's last payment.
                        Session.getInstance().setLastPayment(operation);

                        log.info("*  Результат: " + result);

                        // Any type other than Ok is turned into an exception. Control then goes to
                        // the cancel-and-print branch instead of the receipt path.
                        if (result.getType() != ProcessingResultType.Ok)
                            throw new Exception("Неудалось провести операцию. " + "Результат не ok");

                        if (result.getDataItems() != null) {
                            // Each returned item is copied into the form, the views and the input
                            // elements so the receipt can print it. When there is no title, the
                            // key itself is used as the title.
                            for (DataItem di : result.getDataItems()) {
                                operation.getForm().put(di.getKey(), di.getValue());
                                operation.getViews().put(di.getKey(), di.getValue());

                                if (operation.getTitles().get(di.getKey()) == null)
                                    operation.getTitles().put(di.getKey(), di.getKey());
                                operation.getInputElements().put(di.getKey(), new InputElement(di.getKey(), operation.getTitles().get(di.getKey()), di.getValue(), di.getValue(), 0));

                            }
                        }


                        log.info("*  Результат успешный. Печатаю квитанцию");

                        printerQueue.print(operation);


                        currentKeeper = new Keeper();
                        Session.getInstance().setCurrentKeeper(currentKeeper);


                    }

                    catch (Exception ex) {
                        log.info("*  Ошибка проведения", ex);

                        // The cancellation is resent with the pre-processing copy. Any failure of
                        // that resend is ignored, and the cancelled operation is still printed.
                        CbcUtil.cancelOperation(eroroperation);

                        try {
                            clientInterface.process(eroroperation);
                            // The original operation, not the cancelled copy, is recorded as the
                            // last payment. The keeper is reset only if the resend succeeded.
                            Session.getInstance().setLastPayment(operation);
                            
                            currentKeeper = new Keeper();
                            Session.getInstance().setCurrentKeeper(currentKeeper);

                            
                        }
                        catch (Exception e) {

                        }

                        printerQueue.print(eroroperation);


                        menuItemRevert();

                        if (!cancel)
                            notifier.onProcess(4, null);

                        // Code 4 reports a failed single payment. The UI is notified only when
                        // this was not a cancellation.
                        return 4;
                    }
                } else {
                    Date date = new Date();
                    GroupOperation go = new GroupOperation();

                    go.setFeHash(PaymentHelper.getFeHash());

                    //получаем номера оперции и чека
                    int id = SequenceManager.getValueQuietly("operation-id");
                    // The receipt number for a group is random in 0..31999, not taken from the
                    // printer queue.
                    int doc = new Random().nextInt(32000);

                    notifier.onCheckNumber(doc);

                    go.setService(menuItem.getService());
                    go.setCommission(menuItem.getCommission());

                    go.setIdOperation(id);
                    go.setCheckNumber(doc);
                    go.setSingleCheck(true);
                    go.setKeeper(currentKeeper);
                    go.setDate(date);

                    go.setSumResult(sr);

                    go.setPaymentTool(Session.getInstance().getCorrectPack().getPaymentTool());

                    if (setPersonalComm) {
                        // This replaces all flags with the single value 16384 rather than OR-ing
                        // it into the existing flags.
                        go.setFlags(16384);
                    }

                    if (!cancel) {
                        if (menuItem.getService().isGroupPaymentDividedCommission()) {
                            // Распределяем комиссию по платежам

                            log.info("*  Результат расчета без распределения: " + sr);
                            // Each payment gets its own commission. The split limit is the service
                            // divide sum, or the max sum when the divide sum is null or empty. The
                            // results are paired with payments by index, so srList must not be
                            // longer than the payment list.
                            List<SumResult> srList = CommissionCalculator.calculatePackForList(currentKeeper.getSum(),
                                                                                               currentKeeper,
                                                                                               menuItem.getCommission(),
                                                                                               menuItem.getService().getMinComm(),
                                                                                               menuItem.getService().getCommission(),
                                                                                               getPackSums(payments.getPayments()),
                                                                                               ( menuItem.getService().getDivideSum() == null || menuItem.getService().getDivideSum().isEmpty()  ) ? menuItem.getService().getMaxSum(): menuItem.getService().getDivideSum(),
                                                                                               null,
                                                                                               null,
                                                                                               new Date(),
                                                                                               "CASH",
                                                                                               menuItem.isIgnoreMinMaxCommission(),
                                                                                               smsCost);

                            for (int i = 0; i < srList.size(); i++) {
                                // The SMS part is taken out of each result before its out sum and
                                // commission are written to the matching payment.
                                subSmsCommission(srList.get(i));
                                payments.getPayments().get(i).setSum(srList.get(i).getOut());
                                payments.getPayments().get(i).setSumСomm(srList.get(i).getCommission());
                            }

                        } else {
                            // Комиссия считается на весь составной платеж, сумма распределяется по платежам
                            log.debug("*  Результат расчета без распределения: " + sr);

                            Sum sum = new Sum(sr.getOut());
                             // Payments with a sum are filled in order from the total out sum.
                             // Example: out 500 with payments 300 and 300 gives 300 and 200. Once
                             // the total is used up, the remaining payments keep their entered
                             // sums; blank payments are skipped.
                             if (!"uniform".equals(payments.getDistributionType())) {

                              for (PaymentData p : payments.getPayments()) {

                                 if (p.getSum() == null || p.getSum().isEmpty()) continue;

                                     if( sum.isEmpty() ) break;

                                     if ( sum.compareTo(p.getSum()) > 0 ) {
                                       sum = sum.sub( p.getSum() );
                                     } else {
                                       p.setSum(sum);
                                       sum = new Sum();
                                     }
                              }
                              //Осталась сдача
                              if (sr.getChange() == null)
                                  sr.setChange(new Sum());

                              // Whatever is left after all payments is either added to change
                              // ("default") or added to the first payment. The second case assumes
                              // the first payment already has a sum.
                              if(!sum.isEmpty()){
                                  if ("default".equals(payments.getDistributionType())) {

                                   sr.setChange( sr.getChange().add(sum) );
                                  } else {
                                   payments.getPayments().get(0).setSum(payments.getPayments().get(0).getSum().add( sum ));
                                  }
                                }

                              //Оставляем платежи только если есть сумма больше нуля
                             List<PaymentData> newPayments = new LinkedList<PaymentData>();
                             // Payments with no sum, or a zero sum, are dropped here so that no
                             // empty child operation is built.
                             for (PaymentData p: payments.getPayments() ){
                               if( p.getSum() != null && ! p.getSum().isEmpty()  )
                                 newPayments.add( p );
                             }
                             payments.setPayments(newPayments);

                            } else {
                             // The uniform split uses integer division, and the remainder goes to
                             // the first payment. Example: 1000 over 3 gives 333 each, and the
                             // first becomes 334. An empty payment list would divide by zero.
                             Sum lSum = new Sum( sum.getBasicSum() / payments.getPayments().size() );
                             for (PaymentData p: payments.getPayments() ){
                              p.setSum(lSum);
                              sum = sum.sub(lSum);
                             }
                             if(!sum.isEmpty())
                             payments.getPayments().get(0).setSum(payments.getPayments().get(0).getSum().add( sum ));
                            }
                            log.info("*  Финансовый результат: " + sr);

                        }

                        List<ChildOperation> opers = new LinkedList<ChildOperation>();
                        boolean commInChild = false;

                        for (PaymentData p : payments.getPayments()) {


                            Service service = new Service(menuItem.getService());

                            for (InputElement ie : p.getData()) {

                                //пытаемся положить коммерческое имя
                                if ("name".equals(ie.getKey())) {
                                    // Only the first "name" element that has a non-blank title
                                    // sets the print name. Each child gets its own copy of the
                                    // service, so the names do not leak between payments.
                                    if (ie.getValueTitle() != null && !ie.getValueTitle().trim().isEmpty()) {
                                        service.setPrintName(ie.getValueTitle());
                                        break;
                                    }
                                }
                            }


                            ChildOperation cho = new ChildOperation(service, p.getSum(), p.getSumСomm(), null, null);

                            for (InputElement ie : p.getData()) {

                                // Keys starting with "#" are kept off the child operation's form,
                                // views, titles and inputs.
                                if(ie.getKey().startsWith("#")) continue;

                                cho.getForm().put(ie.getKey(), ie.getValue());
                                cho.getViews().put(ie.getKey(), ie.getValueTitle());
                                cho.getTitles().put(ie.getKey(), ie.getKeyTitle());
                                cho.getInputElements().put(ie.getKey(), ie);
                            }

                            opers.add(cho);

                            if (p.getSumСomm() != null && !p.getSumСomm().isEmpty()) {
                                commInChild = true;
                            }
                        }


                        go.setChildOperations(opers);

                        // The group's own form is copied from the first child. The list must not
                        // be empty here.
                        go.getForm().putAll(opers.get(0).getForm());
                        go.getViews().putAll(opers.get(0).getViews());
                        go.getTitles().putAll(opers.get(0).getTitles());
                        go.getInputElements().putAll(opers.get(0).getInputElements());

                        // When any child carries commission, the group-level commission is zeroed.
                        if (commInChild)
                            go.getSumResult().setCommission(new Sum());

                        // Кипер зачистим
                        currentKeeper = new Keeper();
                        Session.getInstance().setCurrentKeeper(currentKeeper);
                    } else
                        CbcUtil.cancelOperation(go);

                    go.setDealer(ModuleHelper.getDealer());
                    go.setServiceType(st);

                    log.info("Multi operation pack " + go);
                    clientInterface.sendGroupOperation(go);
                    Session.getInstance().setLastPayment(go);

                    printerQueue.print(go);

                }

                log.info("<======================================================");
                menuItemRevert();

                if (!cancel)
                    notifier.onProcess(0, null);

                return 0;
            }



        }





        @Override
        public void onFinish(boolean saveChange, Integer distribute) {
            try {

                    ConnectorState buf = csController.getPrevios();
                    csController.go2NewState(ConnectorState.finish);

                    if (saveChange && distribute != null ) {

                        // The requested split sum must pass canPay. If it does not, the state is
                        // rolled back, the UI gets code 6 with the current cash sum, and the
                        // payment is not made.
                        if (distribute != null && canPay(currentKeeper,
                                                         menuItem.getService(),
                                                         menuItem.getCommission(),
                                                         menuItem.getService().getMinSum(),
                                                         new Sum(distribute.intValue()),
                                                         menuItem.isIgnoreMinMaxCommission())) {

                            log.info("*  Сумма распределения платежа = "+new Sum(distribute.intValue())+". Сумма распределения корректна.");
                            //оплата

                            payments.getPayments().get(0).setSum(new Sum(distribute.intValue()));
                            sumPurchase = new Sum(distribute.intValue());

                        } else {

                            log.error("*  Сумма распределения платежа = "+new Sum(distribute.intValue())+
                                ". Сумма распределения некорректна. Допустимый интервал [ "+sumRequired+" , "+ new Sum(Math.min(menuItem.getService().getMaxSum().getBasicSum(),cashManager.current().getSum().getBasicSum()))+" ]");
                        // This returns the controller to the state held before the switch to
                        // finish.
                        csController.rollback(buf);
                            //перешли в прежнее состояние, вернули сумму
                        notifier.onProcess(6, cashManager.current().getSum());
                        return;
                      }
                    }

                    int result = processPayment(false, saveChange);

                    // Result 5 leaves the connector in the finish state; any other result moves it
                    // to load.
                    if (result != 5) {
                        csController.go2NewState(ConnectorState.load);
                    }

            }

            catch (ConnectorStateController.WrongMethodInvocation ex) {

                log.error("Не удалось изменить состояние коннектора." + ex.getMessage());
                clientInterface.sendEvent(new Event(EventType.SoftwareFault, ex.getMessage()));
                notifier.onError(0x1111, ex.getMessage());
            }
        }



    }
}

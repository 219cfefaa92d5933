/*
 * Connects a browser interface, reached through a WebSocket server on port 8000, to the terminal's
 * cash acceptor, printer queue, barcode scanner and server client. Browser requests arrive in the
 * inner LocalConnector, which moves a ConnectorStateController through states such as load, begin,
 * payment, finish and cancel, and refuses calls that the current state does not allow. A payment
 * runs onBegin, then onPayment and onContinuePayment to start cash acceptance, then onFinish or
 * onCancel; these end in processPayment, which builds an Operation or GroupOperation, sends it to
 * the server and prints it. The steps share the outer payment fields, mirror the keeper into the
 * Session singleton and answer through InterfaceNotifier. Service-menu requests are authenticated
 * and handled by ServiceMenuConnector, updates go through the local and network updaters, and the
 * observer callbacks cache network, printer, validator and remote status for the status report.
 */
package ru.torteza.app.html;
import i18n.B;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Appender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import ru.torteza.app.CommissionCalculator;
import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.app.configuration.SystemProp;
import ru.torteza.app.context.ApplicationContext;
import ru.torteza.app.context.PaymentHelper;
import ru.torteza.app.html.connector.InterfaceNotifier;
import ru.torteza.app.html.connector.KioskdListener;
import ru.torteza.app.html.connector.card.ConnectorListener;
import ru.torteza.app.html.connector.model.BeginResult;
import ru.torteza.app.html.connector.model.BrowserInfo;
import ru.torteza.app.html.connector.model.Connector;
import ru.torteza.app.html.connector.model.ConnectorErrors;
import ru.torteza.app.html.connector.model.ConnectorState;
import ru.torteza.app.html.connector.model.PaymentData;
import ru.torteza.app.html.connector.model.Payments;
import ru.torteza.app.html.connector.model.ReferencesAdapter;
import ru.torteza.app.CommissionRender;
import ru.torteza.app.html.connector.utils.ConnectorStateController;
import ru.torteza.app.html.connector.utils.UssdChecker4Connector;
import ru.torteza.app.html.connector.websocket.WebSocketConnectListener;
import ru.torteza.app.html.connector.websocket.WebSocketServer;
import ru.torteza.app.session.Pack;
import ru.torteza.app.session.Payment;
import ru.torteza.app.session.Session;
import ru.torteza.app.state.StateFacade;
import ru.torteza.app.state.TerminalState;
import ru.torteza.app.task.TaskExecutor;
import ru.torteza.application.JammInformer;
import ru.torteza.application.SafeReboot;
import ru.torteza.application.collection.MoneyCollectionHandler;
import ru.torteza.application.collection.MoneyCollectionInitiator;
import ru.torteza.cash.CashFactory;
import ru.torteza.cash.Keeper;
import ru.torteza.cash.Sum;
import ru.torteza.cash.acceptor.cbc.HtmlCbcModule;
import ru.torteza.cash.manager.CashManager;
import ru.torteza.cash.manager.observer.KeeperObserver;
import ru.torteza.cash.unit.CashBackCard;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.gui.screen.content.ContentScreen;
import ru.torteza.gui.screen.popup.dialog.DialogInterface;
import ru.torteza.gui.screen.popup.wait.WaitScreen;
import ru.torteza.gui.screen.shell.Shell;
import ru.torteza.gui.useraction.UserAction;
import ru.torteza.gui.utils.SmsSuccessVerifier;
import ru.torteza.gui.utils.VSTemplateProcessor;
import ru.torteza.gui.utils.menu.GroupByMenuItemVisitor;
import ru.torteza.gui.utils.menu.MenuByServiceIdVisitor;
import ru.torteza.gui.utils.menu.MenuUtils;
import ru.torteza.hardware.device.DeviceClass;
import ru.torteza.hardware.device.cashin.CashBox;
import ru.torteza.hardware.device.cashin.MoneyCollection;
import ru.torteza.hardware.device.cashin.validator.status.ValidatorStatus;
import ru.torteza.hardware.device.cashin.validator.status.ValidatorStatusListener;
import ru.torteza.hardware.device.print.PrinterType;
import ru.torteza.hardware.device.print.kkm.KkmOperation;
import ru.torteza.hardware.device.print.kkm.LastReportsReqest;
import ru.torteza.hardware.device.print.kkm.ReportByDate;
import ru.torteza.hardware.device.print.kkm.ReportResult;
import ru.torteza.hardware.device.print.queue.PrinterQueue;
import ru.torteza.hardware.device.print.queue.ReportRequest;
import ru.torteza.hardware.device.print.queue.ReportResultListener;
import ru.torteza.hardware.device.print.status.PrinterStatus;
import ru.torteza.hardware.device.print.status.PrinterStatusObserver;
import ru.torteza.hardware.device.scanner.BarcodeScanner;
import ru.torteza.hardware.device.scanner.BarcodeScannerListener;
import ru.torteza.hardware.device.watchdog.WatchDog;
import ru.torteza.input.model.Data;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.StoreHelper;
import ru.torteza.input.model.advanced.actions.request.RequestData;
import ru.torteza.input.model.advanced.actions.request.Response;
import ru.torteza.input.model.field.text.SimpleFormatter;
import ru.torteza.intent.Intent;
import ru.torteza.module.Module;
import ru.torteza.module.ModuleHelper;
import ru.torteza.module.ModuleStore;
import ru.torteza.module.ModuleTypeListener;
import ru.torteza.module.input.admin.AdminListener;
import ru.torteza.module.input.admin.CashBoxModel;
import ru.torteza.module.input.admin.LogListener4Connector;
import ru.torteza.module.input.admin.log.ViewAppender;
import ru.torteza.module.input.advanced.ConnectorAdapter;
import ru.torteza.module.input.advanced.PrinterAdapter;
import ru.torteza.module.input.mobile.FederalNumberValidator;
import ru.torteza.operation.ChildOperation;
import ru.torteza.operation.GroupOperation;
import ru.torteza.operation.Operation;
import ru.torteza.provider.ProviderHelper;
import ru.torteza.provider.ProviderType;
import ru.torteza.reference.ReferenceException;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.point.Dealer;
import ru.torteza.reference.point.Point;
import ru.torteza.reference.point.ServerUser;
import ru.torteza.reference.service.ProcessingType;
import ru.torteza.reference.service.Service;
import ru.torteza.reference.service.ServiceType;
import ru.torteza.reference.service.VerifyType;
import ru.torteza.reference.updater.UpdateOptions;
import ru.torteza.sequence.Sequence;
import ru.torteza.sequence.SequenceManager;
import ru.torteza.service.comission.Commission;
import ru.torteza.service.comission.CommissionType;
import ru.torteza.service.comission.SumResult;
import ru.torteza.srv.DataItem;
import ru.torteza.srv.api.cbc.ActivationResult;
import ru.torteza.srv.api.event.Event;
import ru.torteza.srv.api.event.EventType;
import ru.torteza.srv.api.operation.ProcessingResult;
import ru.torteza.srv.api.operation.ProcessingResultType;
import ru.torteza.srv.api.oth.Demand;
import ru.torteza.srv.api.verify.VerifyResult;
import ru.torteza.srv.api.verify.VerifyResultType;
import ru.torteza.srv.connector.ClientInterface;
import ru.torteza.srv.connector.ws.stub.MenuItemStub;
import ru.torteza.srv.connector.ws.stub.MenuStub;
import ru.torteza.srv.connector.ws.stub.PointOptionsStub;
import ru.torteza.srv.connector.ws.stub.ReferencesStub;
import ru.torteza.srv.connector.ws.stub.ServiceTypeStub;
import ru.torteza.system.util.CbcUtil;
import ru.torteza.system.util.CheckCollectorPwdHelper;
import ru.torteza.system.util.DaemonUtil;
import ru.torteza.system.util.OsDetector;
import ru.torteza.system.util.PathUtils;
import ru.torteza.system.util.PinCodeGenerator;
import ru.torteza.system.util.UsersUtil;
import ru.torteza.system.util.fraud.FraudQueue;
import ru.torteza.system.util.network.NetObserver;
import ru.torteza.system.util.network.RemoteStatusObserver;
import ru.torteza.update.updater.AutoUpdateControl;
import ru.torteza.update.updater.FileUpdateStore;
import ru.torteza.update.updater.HttpUpdateStore;
import ru.torteza.update.updater.StateListener;
import ru.torteza.update.updater.UpdateControl;
import ru.torteza.update.updater.UpdateMetric;
import ru.torteza.update.updater.UpdateRequest;
import ru.torteza.update.updater.UpdateSize;
import ru.torteza.update.updater.UpdateSystem;

/**
 * Application context that wires the HTML connector to the terminal: startup,
 * status updates, the barcode scanner and the connector's begin and reinit requests.
 */
public class HtmlConnectorApplicationContext implements ApplicationContext, NetObserver,
        RemoteStatusObserver, PrinterStatusObserver, ValidatorStatusListener
{
  /**
   * Two named log4j loggers are used. "pay" traces the payment flow and "gui" records connector
   * lifecycle and the messages the browser sends through onLog. Both have additivity turned off in
   * the constructor, so their entries reach only appenders configured on those loggers.
   */
  private Logger log;
  private Logger logGui;
  private PrinterQueue printerQueue;
  private ClientInterface clientInterface;
  private WatchDog watchDog;
  /**
   * The WebSocket server is a singleton. The constructor registers the connector on it both as the
   * message target, through KioskdListener, and as the connect listener, so one instance serves
   * every browser connection.
   */
  private WebSocketServer wss;
  private LocalConnector connector;
  /**
   * Every reply to the browser goes through this notifier, which wraps the WebSocket server. It
   * has to exist before LocalConnector is built, because the state controller receives it in its
   * constructor.
   */
  private InterfaceNotifier notifier;

    // параметры платежа
    private Payments payments;
  /**
   * Last terminal state sent to the browser. onState refreshes it, and the periodic
   * ContextTerminalStateListener compares it with the live state to decide whether to push an
   * update.
   */
  private TerminalState currentState;
  /**
   * Backups of the menu item's own commission and of its service's commission, taken by
   * menuItemBackUp before a personal commission can overwrite them. menuItemRevert puts them back
   * at the end of a payment.
   */
  private Commission savedItemCommission;
  private Commission savedServiceCommission;

    // выбранный пункт электронного меню
    private MenuItem menuItem;

    // устанавливаемая сумма покупки
    private Sum sumPurchase;
  /**
   * Cost of the SMS notification that is added to commission calculations. It is non-null only
   * after the user has selected SMS through onSmsNotificationInfo or onSmsNotificationSwitch.
   * menuItemRevert and clearSession set it back to null, so the charge never carries over to the
   * next payment.
   */
  private Sum smsCost;

    // текущее состояние купюроприемника
    private Keeper currentKeeper;

    // список аппаратных ячеек приема купюр
    private Set<CashUnit> cashUnits;

    // список аппаратных ячеек приема монет
    private Set<CashUnit> coinUnits;
  /**
   * Controls cash acceptance. enable starts feeding a keeper and reports every change to a
   * ContextKeeperListener. disable stops acceptance and returns the final keeper. current reads
   * the keeper without stopping acceptance.
   */
  private CashManager cashManager;
  private HtmlCbcModule cbcModule;
  /**
   * Handlers for emptying the banknote and coin boxes, injected through setCollectionHandlers
   * after construction. The service-menu collection buttons check them for null. The getcash
   * button and steps 0 and 1 of onStackOutCompletion expect them to be set already.
   */
  private MoneyCollectionHandler cashCollectionHandler;
  private MoneyCollectionHandler coinCollectionHandler;
  /**
   * User authenticated by the most recent service-menu request. Every request overwrites it
   * through validUser. The login event, the dealer balance query and the money-collection records
   * read it.
   */
  private ServerUser menuUser;
  private ServiceMenuConnector smc;
  /**
   * Latest statuses pushed by the observer callbacks. They stay null until the first push, and
   * getStatus shows "-" for any of them that is still null.
   */
  private ValidatorStatus validatorStatus;
  private Integer remoteStatus;
  private PrinterStatus printerStatus;
  /**
   * Time of the last successful network update. It is set only when netError is false, together
   * with errCount being reset to 0, so getStatus can read it whenever errCount is 0.
   */
  private Date lastConnect;
  /**
   * Consecutive failed network updates. It is null until the first update arrives, 0 after a
   * success, and counts up from 1 after that.
   */
  private Integer errCount;
  private LogListener4Connector logListener;
  /**
   * Minimum amount the customer must insert, commission included, as computed by
   * processSumRequire. It is null when neither a purchase sum nor a service minimum applies.
   * onFinish writes it into its error log as the lower bound of the allowed distribution.
   */
  private Sum sumRequired;
  /**
   * True between a cashManager.enable call and the matching disable. Each path that needs the
   * final keeper checks this flag, so disable is called once per enable and the keeper it returns
   * is taken only while acceptance is running.
   */
  private boolean enableCashManager;
  /**
   * Optional modem checker. When it is null, the modeminfo service-menu button reports an error
   * instead of calling it.
   */
  private UssdChecker4Connector ussdChecker;
  /**
   * Module number last set by start (1) or by onSetModule. The periodic terminal-state check
   * reacts only while it is 0 or 1.
   */
  private int currentModule;
  /**
   * Server user matched by the collector password. onCollectorPassword sets it and onStackOut
   * clears it, so each stack-out dialog asks for the password again.
   */
  private ServerUser collectorUser;
    
    //признак того что была использована персональная комиссия
    private boolean setPersonalComm;
  /**
   * Listeners told about module changes. Because this is a HashSet, adding the same listener twice
   * registers it once.
   */
  private Set<ModuleTypeListener> moduleTypeListeners;

  /**
   * Wires the hardware and the connector together. Nothing here starts the socket; start must be
   * called afterwards.
   */
  HtmlConnectorApplicationContext( CashManager cashManager, PrinterQueue printerQueue,
          ClientInterface clientInterface, JammInformer jammInformer,
          WatchDog watchDog, UssdChecker4Connector ussdChecker )
  {
    // Only these four arguments are checked. watchDog is stored as given, and a null ussdChecker
    // is handled later by onModemInfo.
    if( cashManager == null )
      throw new IllegalArgumentException( "Нуждаюсь в CashManager" );
    if( printerQueue == null )
      throw new IllegalArgumentException( "Нуждаюсь в PrinterQueue" );
    if( clientInterface == null )
      throw new IllegalArgumentException( "Нуждаюсь в ServerConnector" );
    if( jammInformer == null )
      throw new IllegalArgumentException( "Нуждаюсь в JammInformer" );

    // Both loggers are set up first, because LocalConnector and its state controller receive the
    // "pay" logger while they are being built below.
    logGui = Logger.getLogger( "gui" );
    logGui.setAdditivity( false );

    log = Logger.getLogger( "pay" );
    log.setAdditivity( false );

    logGui.info( "Инициализация оборудования" );
    this.watchDog = watchDog;
    this.cashManager = cashManager;
    this.printerQueue = printerQueue;
    this.clientInterface = clientInterface;

    // The change-card module talks to the server through the same client interface and is
    // registered with the cash manager as one of its cash devices. onCbcActivate later activates
    // cards through this instance.
    this.cbcModule = new HtmlCbcModule( clientInterface );
    cashManager.addCashDevice( cbcModule );


    logGui.info( "Инициализация WebSoketServer" );

    // The order here matters. The notifier needs the server, and LocalConnector's constructor
    // passes notifier, clientInterface and log to its state controller, so all three must be
    // assigned before the connector is created.
    this.wss = WebSocketServer.getInstance();

    this.notifier = new InterfaceNotifier( this.wss );

    this.connector = new LocalConnector();
    // Incoming socket messages are handed to a KioskdListener that wraps the connector. The
    // connector itself is also registered for connect and disconnect events, which it only logs.
    KioskdListener listener = new KioskdListener( this.connector );
    this.wss.addMessageListener( listener );
    this.wss.addConnectListener( this.connector );


    // Creating the service-menu handler also assigns the outer logListener field and attaches it
    // to the "netview" appender when that appender is a ViewAppender.
    this.smc = new ServiceMenuConnector();

    // When a modem checker is present, it writes to the payment log.
    this.ussdChecker = ussdChecker;
    if( ussdChecker != null )
    {
      this.ussdChecker.setLog( log );
    }
    moduleTypeListeners = new HashSet<ModuleTypeListener>();

    // Every scan is forwarded to the browser through LocalBarcodeScannerListener, without
    // filtering and regardless of the connector state.
    BarcodeScanner.getScanner().addListener( new LocalBarcodeScannerListener() );
  }

  /**
   * Opens the WebSocket server on port 8000, then selects module 1 and tells the module listeners
   * about it. Nothing happens when the server is null.
   */
  public void start()
  {
    if( wss != null )
    {
      logGui.info( "Стартуем коннектор" );
      wss.start( 8000 );
      log.info( "Устанавливаем модуль: 1" );
      currentModule = 1;
      notifyModuleTypeListeners( 1 );
    }
  }

  /**
   * Stops the WebSocket server. The payment state and the cash manager are left untouched.
   */
  public void stop()
  {
    if( wss != null )
    {
      logGui.info( "Останавливаем коннектор" );
      wss.stop();
    }
  }


  /**
   * Network observer callback. A success clears the error counter and stamps lastConnect. A
   * failure counts up from 1. For example, a success followed by three failures leaves errCount at
   * 3 with lastConnect unchanged, and getStatus then shows the net-error text with 3 and the
   * minutes since that success.
   */
  public void update( boolean netError )
  {
    if( !netError )
    {
      errCount = 0;
      lastConnect = new Date();
    }
    else
    {
      if( errCount == null )
        errCount = 1;
      else
        errCount++;
    }
  }

  /**
   * Caches the remote status. getStatus reads bit 0 of the cached value. The comparison only skips
   * assigning a value that is already stored.
   */
  public void update( int remoteStatus )
  {
    if( this.remoteStatus == null || this.remoteStatus != remoteStatus )
    {
      this.remoteStatus = remoteStatus;
    }
  }

  /**
   * Caches the printer status. The status argument must not be null, because equals is called on
   * it.
   */
  public void update( DeviceClass deviceClass, PrinterStatus status )
  {
    if( !status.equals( printerStatus ) )
    {
      printerStatus = status;
    }
  }

  /**
   * Caches the validator status. As with the printer, the argument must be non-null for the equals
   * call.
   */
  @Override
  public void update( ValidatorStatus status )
  {
    if( !status.equals( this.validatorStatus ) )
    {
      validatorStatus = status;      
    }
  }

  public void errorEvent( String comment )
  {
  }

  /**
   * Gives other components access to the connector that handles browser requests.
   */
  public Connector getConnector()
  {
    return connector;
  }

  /**
   * Module objects are not supported in this context. Switching modules goes through the integer
   * onSetModule request instead.
   */
  @Override
  public void setModule( Module module )
  {
    throw new UnsupportedOperationException( "Not supported yet." );
  }

  @Override
  public ModuleStore getModuleStore()
  {
    return null;
  }

  /**
   * All three toMainMenu overloads ignore their argument and delegate to the no-argument
   * toMainMenu, which has an empty body here.
   */
  @Override
  public void toMainMenu( int targetId )
  {
    toMainMenu();
  }

  @Override
  public void toMainMenuGroup( int label )
  {
    toMainMenu();
  }

  @Override
  public void toMainMenu( Intent intent )
  {
    toMainMenu();
  }

  @Override
  public boolean isCanRedirect()
  {
    return false;
  }

    /**
     * Handles every request from the browser. Payment steps first move csController to their
     * state; a WrongMethodInvocation means the step is not allowed in the current state and is
     * answered with a SoftwareFault event to the server and error 0x1111 to the browser. The
     * payment data itself lives in the outer context's fields.
     */
    private class LocalConnector implements Connector, WebSocketConnectListener {
    ConnectorStateController csController;

    public LocalConnector()
    {
      // The controller receives the notifier, this connector, the server client and the payment
      // log, so it can report state errors on its own.
      csController = new ConnectorStateController( notifier, this, clientInterface, log );
    }

    /**
     * Handles a page (re)load. A fresh load only logs and sends the terminal state. A load during
     * a running session cancels that session first.
     */
    @Override
    public void onLoad( BrowserInfo browserInfo )
    {
      // The previous state is read before the transition, so the catch can tell a repeated load
      // from a load arriving in the middle of a payment.
      ConnectorState constate = csController.getPrevios();
      try
      {
        csController.go2NewState( ConnectorState.load );
      }
      catch( ConnectorStateController.WrongMethodInvocation ex )
      {
        // Repeated load: the error is reported and the code falls through to log the connection
        // and send the state as usual.
        if( constate == ConnectorState.load )
        {
          clientInterface.sendEvent( new Event( EventType.SoftwareFault, ex.getMessage() ) );
          notifier.onError( 0x1111, ex.getMessage() );
          log.debug( "Дублированный вызов метода <load>" );
        }
        else
        {
          // Load during an active session. onCancel(0) either closes an empty session (returns 0)
          // or finds inserted money and returns 2 or 3 (0x1111 if the transition fails). Any
          // non-zero result triggers onCancel(1), which closes the session as a confirmed cancel.
          // For example, with 100 already inserted, onCancel(0) returns 3, then onCancel(1)
          // disables the acceptor and processes the money as a cancelled payment.
          log.error( "Не удалось изменить состояние коннектора." + ex.getMessage() );
          clientInterface.sendEvent( new Event( EventType.SoftwareFault, ex.getMessage() ) );
          notifier.onError( 0x1111, ex.getMessage() );
          log.debug( "Платежная сессия начата ранее. Производим отмену платежной сессии" );
          int result = onCancel( 0 );
          if( result!=0 )
            onCancel( 1 );
          return;
        }
      }
      log.info( "Новое соединение с web-интерфейсом: " + browserInfo );

      // The state message carries the terminal error code, the warning mask and the connector
      // state name, so the page can rebuild itself after a reload.
      onState();

    }


    /**
     * Starts a new payment for a service id. It clears the old session, finds the menu item and
     * replies with a BeginResult: 0 plus the service id on success, 1 plus 0 when the id is not in
     * the menu.
     */
    @Override
    public void onBegin( String language, int idService )
    {
      try
      {
        csController.getPrevios();
        csController.go2NewState( ConnectorState.begin );

        log.info( ">======================================================" );
        log.info( "*  " + "Выбрана оплата, id-service=" + idService );


        // Clears the previous session first, including the keeper held in Session, so no amount,
        // payment list or SMS cost carries over into the new payment.
        clearSession();

        // Walks the whole menu tree and returns the item whose service has this id, or null.
        MenuByServiceIdVisitor mv = new MenuByServiceIdVisitor( idService );

        MenuUtils.processMenu( mv );
        menuItem = mv.getMenuItem();
        log.info( "*  " + "Пункт меню: " + menuItem );

        // Unknown service: besides reply code 1, the server receives a SoftwareFault event, and
        // the state passes through cancel back to load, so the next begin starts from load.
        if( menuItem == null )
        {
          clientInterface.sendEvent( new Event( EventType.SoftwareFault, "html,begin,id-servide=" + idService + " - not found" ) );
          log.info( "*  " + "Возвращаем ошибку: 1" );

          notifier.onBegin( new BeginResult( 1, 0 ) );

          csController.go2NewState( ConnectorState.cancel );
          csController.go2NewState( ConnectorState.load );

          return;
        }

        notifier.onBegin( new BeginResult( 0, menuItem.getService().getId() ) );

        // The pack stored as the session's current pack is what processCardPayment later reads for
        // the sum result, payment tool and keeper. onContinuePayment replaces it with one built
        // from the payment list.
        Pack p = new Pack();
        p.setService( menuItem.getService() );
        p.setCommission( menuItem.getCommission() );

        Session.getInstance().setCorrectPack( p );

      }
      catch( ConnectorStateController.WrongMethodInvocation ex )
      {
        log.error( "Не удалось изменить состояние коннектора." + ex.getMessage() );
        clientInterface.sendEvent( new Event( EventType.SoftwareFault, ex.getMessage() ) );
        notifier.onError( 0x1111, ex.getMessage() );
      }

    }

    /**
     * Switches the running session to another service while keeping money that has already been
     * inserted. It replies through onReinit with the same BeginResult codes as onBegin.
     */
    @Override
    public void onReinit( int idService )
    {
      try
      {
        csController.getPrevios();

        csController.go2NewState( ConnectorState.reinit );

        log.info( ">======================================================" );
        log.info( "*  " + "Выбрана реинициализацияоплата, id-service=" + idService );

        // Сброс состояния платежа
        menuItem = null;
        // Unlike clearSession, this reset leaves currentKeeper alone, so money accepted earlier
        // survives the switch.
        payments = null;
        sumPurchase = null;
        cashUnits = null;
        coinUnits = null;
        smsCost = null;
        Keeper temp_keeper = null;
        // Stopping acceptance returns the keeper with the money inserted so far. Only a non-empty
        // result replaces currentKeeper. For example, an empty returned keeper leaves an earlier
        // keeper holding 20 in place, while one holding 50 replaces it.
        if( enableCashManager )
        {
          temp_keeper = cashManager.disable();
        }
        if( temp_keeper != null && temp_keeper.getSum() != null && !temp_keeper.getSum().isEmpty() )
        {
          currentKeeper = temp_keeper;
        }
        Session.getInstance().setCurrentKeeper( currentKeeper );

        // Acceptance stays off until onContinuePayment enables it again for the new service.
        enableCashManager = false;

        log.info( "Текущее состояние кошелька:" + currentKeeper );

        MenuByServiceIdVisitor mv = new MenuByServiceIdVisitor( idService );

        MenuUtils.processMenu( mv );
        menuItem = mv.getMenuItem();
        log.info( "*  " + "Пункт меню: " + menuItem );

        // Unknown service on reinit: the same recovery as in onBegin, answered through onReinit.
        if( menuItem == null )
        {
          clientInterface.sendEvent( new Event( EventType.SoftwareFault, "html,reinit,id-servide=" + idService + " - not found" ) );
          log.info( "*  " + "Возвращаем ошибку: 1" );

          notifier.onReinit( new BeginResult( 1, 0 ) );

          csController.go2NewState( ConnectorState.cancel );
          csController.go2NewState( ConnectorState.load );

          return;
        }

        notifier.onReinit( new BeginResult( 0, menuItem.getService().getId() ) );
      }
      catch( ConnectorStateController.WrongMethodInvocation ex )
      {
        log.error( "Не удалось изменить состояние коннектора." + ex.getMessage() );
        clientInterface.sendEvent( new Event( EventType.SoftwareFault, ex.getMessage() ) );
        notifier.onError( 0x1111, ex.getMessage() );
      }
    }

        /**
         * Callback set used by the card module. It delegates cancel and commission revert to the
         * connector, and processCardPayment builds and sends the card operation itself.
         */
        private class LocalConnectorListener implements ConnectorListener {

            @Override
            public int onCancel(int nextState) {
                return LocalConnector.this.onCancel(nextState);
            }

            @Override
            public void menuItemRevert() {
                LocalConnector.this.menuItemRevert();
            }


            /**
             * Sends the payment after a card step. It returns 0 on success and 4 when a single
             * operation fails; notifications are sent only when cancel is false. One payment goes
             * out as an Operation through process; several go out as a GroupOperation through
             * sendGroupOperation. It expects menuItem, payments and the session's correct pack to
             * be set.
             */
            @Override
            public int processCardPayment(boolean cancel) {


                // The check number normally comes from the printer queue.
                int checkNumber = printerQueue.getCheckNumber();

                // Without a keeper on the connector, the keeper stored on the session's correct
                // pack is used.
                if (currentKeeper == null)
                    currentKeeper = Session.getInstance().getCorrectPack().getKeeper();

                // определяем какой номер чека будет на платеже НА текущей операции или на старом платеже
                if (AppDefaults.getInstance().getBooleanProperty("Module.processing.change.old-check", false)) {
                  // With the old-check option on, a payment whose keeper holds no cash reuses the
                  // check number of the last payment, if there was one.
                  Operation lp = Session.getInstance().getLastPayment();
                    if (currentKeeper.getCashSum().isEmpty() && lp != null) {
                        checkNumber = lp.getCheckNumber();
                  }
                }

                ProcessingResult result;
                // Operation ids are the operation-id sequence value modulo 16000; HtmlHelper
                // returns 0 when the sequence fails.
                final int idOperation = new HtmlHelper().getIdOperation();
                log.info("*  id-operation=@@" + idOperation + " чек=##" + checkNumber);

                // The service type is the menu group that contains the item; it is found only when
                // the item has a service.
                Service srv = menuItem.getService();
                ServiceType st = null;
                if (srv != null) {
                    GroupByMenuItemVisitor stv = new GroupByMenuItemVisitor(menuItem);
                    MenuUtils.processMenu(stv);
                    st = stv.getServiceType();
                }

                // The financial result was calculated earlier and stored on the session pack; this
                // method does not recalculate it.
                SumResult sr = Session.getInstance().getCorrectPack().getSumResult();

                if (payments.getPayments().size() == 1) {

                    if (payments.getPayments().get(0).getSum() != null && !payments.getPayments().get(0).getSum().isEmpty())
                        log.info("*  Установлена сумма платежа: " + payments.getPayments().get(0).getSum());

                    // createOperation copies the service, commission, dealer, point, keeper and
                    // the first payment's data, and computes the flags.
                    Operation operation = createOperation(st, idOperation, checkNumber);
                    notifier.onCheckNumber(checkNumber);

                    operation.setPaymentTool(Session.getInstance().getCorrectPack().getPaymentTool());

                    // The copy is taken before the sum result and flag bit 4 are applied. The
                    // error path sends this copy as a cancellation.
                    Operation eroroperation = new Operation(operation);

                    // When not cancelling, the keeper is cleared before sending, the pack's sum
                    // result is attached and bit 4 is added when the result carries a service
                    // commission. When cancelling, the operation goes through
                    // CbcUtil.cancelOperation instead.
                    if (!cancel && srv != null) {

                        log.info("*  Финансовый результат: " + sr);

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
                        // The operation is recorded as the last payment before its result is
                        // checked, so a later old-check lookup sees it even if processing failed.
                        result = clientInterface.process(operation);
                        Session.getInstance().setLastPayment(operation);

                        log.info("*  Результат: " + result);

                        // A result other than Ok is turned into an exception, so it takes the same
                        // cancellation path as a network failure.
                        if (result.getType() != ProcessingResultType.Ok)
                            throw new Exception("Неудалось провести операцию. " + "Результат не ok");

                        // Data items returned by the server are merged into the operation so the
                        // receipt shows them. A key without a title uses the key itself as its
                        // title.
                        if (result.getDataItems() != null) {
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
                        // Failure path: the pre-result copy is sent as a cancellation. A failure
                        // of that second send is ignored, but the copy is still printed, the
                        // commission is reverted, and 4 is returned (and reported unless
                        // cancelling).
                        log.info("*  Ошибка проведения", ex);

                        CbcUtil.cancelOperation(eroroperation);

                        try {
                            clientInterface.process(eroroperation);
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

                        return 4;
                    }
                } else {
                    // Group path for several payments.
                    Date date = new Date();
                    GroupOperation go = new GroupOperation();

                    go.setFeHash(PaymentHelper.getFeHash());

                    //получаем номера оперции и чека
                    int id = SequenceManager.getValueQuietly("operation-id");
                    // The group's check number is a random value from 0 to 31999; it is sent to
                    // the browser before the group is assembled.
                    int doc = new Random().nextInt(32000);

                    notifier.onCheckNumber(doc);

                    go.setService(menuItem.getService());
                    go.setCommission(menuItem.getCommission());

                    go.setIdOperation(id);
                    go.setCheckNumber(doc);
                    // The group is printed as a single check that holds the whole keeper and
                    // shares the pack's sum result.
                    go.setSingleCheck(true);
                    go.setKeeper(currentKeeper);
                    go.setDate(date);

                    go.setSumResult(sr);

                    go.setPaymentTool(Session.getInstance().getCorrectPack().getPaymentTool());

                    // With a personal commission, flags are set to 16384, the value
                    // createOperation ORs in as 0x4000. This assignment replaces any flags the
                    // group already had.
                    if (setPersonalComm) {
                        go.setFlags(16384);
                    }

                    if (!cancel) {
                        // With a divided commission, each payment gets its own result. The divide
                        // amount falls back to the service maximum when no divide sum is set. The
                        // loop writes the i-th result's out sum and commission into the i-th
                        // payment, so the list must not be longer than the payment list.
                        if (menuItem.getService().isGroupPaymentDividedCommission()) {
                            // Распределяем комиссию по платежам

                            log.info("*  Результат расчета без распределения: " + sr);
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
                                subSmsCommission(srList.get(i));
                                payments.getPayments().get(i).setSum(srList.get(i).getOut());
                                payments.getPayments().get(i).setSumСomm(srList.get(i).getCommission());
                            }

                        } else {
                            // Комиссия считается на весь составной платеж, сумма распределяется по платежам
                            log.debug("*  Результат расчета без распределения: " + sr);

                            // Otherwise, the total out amount is spread over the payments. A
                            // distribution type other than "uniform" fills the payments in order,
                            // and "uniform" splits the amount evenly.
                            Sum sum = new Sum(sr.getOut());
                             if (!"uniform".equals(payments.getDistributionType())) {

                              for (PaymentData p : payments.getPayments()) {

                                 // Sequential fill: payments without a sum are skipped. A payment
                                 // smaller than the remainder keeps its sum and reduces the
                                 // remainder; the first payment at least as large as the remainder
                                 // is cut to it, and the remainder becomes zero. For example, out
                                 // 300 over 100, 150 and 200 gives 100, 150 and 50.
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

                              // An amount left after all payments are full goes into the change
                              // under "default" and into the first payment otherwise. For example,
                              // out 500 over 100 and 150 leaves 250, which becomes change under
                              // "default" and raises the first payment to 350 otherwise.
                              if(!sum.isEmpty()){
                                  if ("default".equals(payments.getDistributionType())) {

                                   sr.setChange( sr.getChange().add(sum) );
                                  } else {
                                   payments.getPayments().get(0).setSum(payments.getPayments().get(0).getSum().add( sum ));
                                  }
                                }

                              //Оставляем платежи только если есть сумма больше нуля
                             List<PaymentData> newPayments = new LinkedList<PaymentData>();
                             // Payments that ended with no sum are dropped, so every child
                             // operation carries an amount.
                             for (PaymentData p: payments.getPayments() ){
                               if( p.getSum() != null && ! p.getSum().isEmpty()  )
                                 newPayments.add( p );
                             }
                             payments.setPayments(newPayments);

                            } else {
                             // Even split in basic units using integer division, with the
                             // remainder added to the first payment. For example, 1000 over three
                             // payments gives 333 each, and the first becomes 334.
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

                        // One child operation per payment. Each gets its own service built from
                        // the menu service, with the print name taken from a non-blank value title
                        // of the "name" element.
                        for (PaymentData p : payments.getPayments()) {


                            Service service = new Service(menuItem.getService());

                            for (InputElement ie : p.getData()) {

                                //пытаемся положить коммерческое имя
                                if ("name".equals(ie.getKey())) {
                                    if (ie.getValueTitle() != null && !ie.getValueTitle().trim().isEmpty()) {
                                        service.setPrintName(ie.getValueTitle());
                                        break;
                                    }
                                }
                            }


                            ChildOperation cho = new ChildOperation(service, p.getSum(), p.getSumСomm(), null, null);

                            for (InputElement ie : p.getData()) {

                                // Elements whose key starts with "#" are left out of the child's
                                // form, views, titles and inputs.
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

                        // The group takes the first child's form, views, titles and inputs as its
                        // own, so its receipt header shows the first payment's details.
                        go.getForm().putAll(opers.get(0).getForm());
                        go.getViews().putAll(opers.get(0).getViews());
                        go.getTitles().putAll(opers.get(0).getTitles());
                        go.getInputElements().putAll(opers.get(0).getInputElements());

                        // When any child carries its own commission, the group's commission is set
                        // to zero and the commission appears only on the children.
                        if (commInChild)
                            go.getSumResult().setCommission(new Sum());

                        // Кипер зачистим
                        currentKeeper = new Keeper();
                        // The keeper is emptied before sending; the group already holds the
                        // previous keeper through setKeeper.
                        Session.getInstance().setCurrentKeeper(currentKeeper);
                    } else
                        CbcUtil.cancelOperation(go);

                    go.setDealer(ModuleHelper.getDealer());
                    go.setServiceType(st);

                    log.info("Multi operation pack " + go);
                    // The group result is not checked. After sending, it becomes the last payment
                    // and is printed.
                    clientInterface.sendGroupOperation(go);
                    Session.getInstance().setLastPayment(go);

                    printerQueue.print(go);

                }

                log.info("<======================================================");
                // The personal commission is reverted and the SMS cost cleared before the success
                // code is sent.
                menuItemRevert();

                if (!cancel)
                    notifier.onProcess(0, null);

                return 0;
            }
        }

        /**
         * Enters the payment state with the page's payment list. It may switch to a child service,
         * may apply a personal commission, sets the purchase sum and then starts acceptance
         * through onContinuePayment.
         */
        @Override
        public void onPayment(Payments payments) {
            // Контролируем переход в состояние "payment"
            try {
                // A refused transition is reported as error 0x1111 and nothing else is changed.
                csController.getPrevios();
                csController.go2NewState(ConnectorState.payment);
            } catch (ConnectorStateController.WrongMethodInvocation e) {
                String errMess = "Не удалось изменить состояние коннектора."+e.getMessage();
                log.error(errMess);
                clientInterface.sendEvent(new Event(EventType.SoftwareFault, e.getMessage()));
                notifier.onError(0x1111, e.getMessage());
                return;
            }


            log.info("*  Начало платежа: "+payments);

            // The list is stored before anything else, so the later steps and createPaymentsPack
            // all read the same payment data.
            HtmlConnectorApplicationContext.this.payments = payments;

            // проверяем номер услуги, если изменился, то изведем соответствующие нотификации.
            if (payments.getIdService() != menuItem.getService().getId()) {

                // The page chose a different service id, usually a child of the selected item. The
                // id is looked up in the menu. If it is missing, the reply is code 1 for "payment"
                // and the state rolls back to begin.
                log.info("*  Введенный номер принадлежит дочернему сервису выбранного пункта меню. Подменяю сервис. Новый сервис: "+payments.getIdService());
                MenuByServiceIdVisitor mv = new MenuByServiceIdVisitor(payments.getIdService());
                MenuUtils.processMenu(mv);

                if (mv.getMenuItem() == null) {
                    clientInterface.sendEvent(
                            new Event(
                            EventType.SoftwareFault,
                            "html,begin,id-servide=" + payments.getIdService() + " - not found"));
                    log.info("*  Возвращаю ошибку: "+1);
                    notifier.onlyResultCode(1, "payment");
                    csController.rollback(ConnectorState.begin);
                    return;
                }

                // The switch happens only when the found item's service lists the new id among its
                // child services. Its service and item are rebuilt with that id and replace
                // menuItem. Otherwise menuItem stays as it was.
                if ( 
                        mv.getMenuItem().getService().getChildServices() != null
                        && 
                        mv.getMenuItem().getService().getChildServices().contains(payments.getIdService()) 
                        ) {

                    Service currentService = new Service(mv.getMenuItem().getService());
                    MenuItem newMenuItem = new MenuItem(mv.getMenuItem());
                    currentService.setId(payments.getIdService());
                    newMenuItem.setService(currentService);
                    menuItem = newMenuItem;
                    log.info("*  Подмена успешна. Новый сервис: " + menuItem.getService().getId());
                }
            }
            //установка персональной комиссии.
            setPersonalComm = false;
            // The flag is cleared and the commissions are backed up before any personal commission
            // is applied, so menuItemRevert can restore the originals.
            menuItemBackUp();
            // A personal commission is looked up only for the "single" distribution type, using
            // the first payment's data, and it replaces both the item's and the service's
            // commission.
            if ("single".equals(payments.getDistributionType())) {
                Commission personal = ProviderHelper.getPersonalCommission(
                    StoreHelper.convertObj(HtmlConnectorApplicationContext.this.payments.getPayments().get(0).getData()),
                    menuItem.getService().getId(),
                    menuItem.getService().getServiceTypeId());
                if (personal != null) {
                    log.info("*  Устанавливаю персональную комиссию: "+personal);
                    setPersonalComm = true;
                    menuItem.setCommission(personal);
                    menuItem.getService().setCommission(personal);
                }
            }
            log.info("Комиссия по данному пункту меню: "+menuItem.getCommission());
            log.info("Комиссия по данному сервису: "+menuItem.getService().getCommission());

            // A requested amount below the service minimum is raised to that minimum.
            processSumPurchase(payments.getSum());

            log.info("*  Флаги схемы оплаты для сервиса =  " + menuItem.getService().getPaymentSchemaFlags());

            // Card payment is treated as possible only while the keeper is null or empty; the
            // result is written to the log.
            boolean canCard = true;
            if (
                    currentKeeper != null
                    && !currentKeeper.getSum().isEmpty()
                    ) {
                canCard = false;
            }
            log.info("*  Возможность оплаты картой: "+canCard);

            log.info("*  Перехожу к экрану оплаты");
            onContinuePayment();
        }

        /**
         * Stores the requested purchase amount, raising it to the service minimum when it is
         * lower. For example, min 100 and request 50 give 100. A null or empty request, or a
         * missing minimum, leaves the value unchanged.
         */
        private void processSumPurchase(Sum sumPurch) {
            // устанавливаем локальное значение мин. суммы (если нужно)
            Sum minSum = menuItem.getService().getMinSum();
            sumPurchase = sumPurch;
            log.info("*  SumPurchase ="+(sumPurchase==null?"<не задана>":sumPurchase.toString())+", minimal="+((minSum==null||minSum.isEmpty())?"<не задана>":minSum.toString()));
            if (minSum != null
                    && sumPurchase != null
                    && !sumPurchase.isEmpty()
                    && sumPurchase.compareTo(minSum) < 0) {
                log.info("*  Исправляю минимальную сумму платежа");
                sumPurchase = minSum;
                log.info("*  SumPurchase ="+sumPurchase.toString()+", minimal="+(minSum.isEmpty()?"<не задана>":minSum.toString()));
            }
        }

        /**
         * Computes the minimum to insert, commission included. The cases are checked in order: a
         * divided-commission pack of at least two sums (when there is no purchase amount, or the
         * source is BANKCARD); a divided commission with a divide sum and no purchase amount; a
         * purchase amount; and finally the service minimum. For example, with no purchase amount,
         * no divide sum and min 100, only the last case applies. The result is null when none
         * applies.
         */
        private Sum processSumRequire(String paymentSource) {
            // расчитываем минимально необходимую сумму с учетом комиссии
            Sum minSum = menuItem.getService().getMinSum();
            // Reset first, so a value from an earlier request never survives when no case applies.
            sumRequired = null;
            List<Sum> packSums = getPackSums(payments.getPayments());
            if (    menuItem.getService().isGroupPaymentDividedCommission()
                    &&
                    packSums != null
                    &&
                    (
                        sumPurchase == null
                        ||
                        sumPurchase.isEmpty()
                        ||
                        "BANKCARD".equals( paymentSource )
                    )
                )
            {
            	sumRequired =
                        CommissionCalculator.calculate(
                            packSums,
                            menuItem.getCommission(),
                            menuItem.getService().getCommission(),
                            new Date(),
                            paymentSource,
                            menuItem.isIgnoreMinMaxCommission(),
                            null ) ;
            } else if (    menuItem.getService().isGroupPaymentDividedCommission()
                    &&
                    menuItem.getService().getDivideSum() != null
                    &&
                    !menuItem.getService().getDivideSum().isEmpty()
                    &&
                    (
                        sumPurchase == null
                        ||
                        sumPurchase.isEmpty()
                    )
                ) {
                sumRequired =
                        CommissionCalculator.calculate(
                            minSum,
                            menuItem.getService().getDivideSum(),
                            menuItem.getCommission(),
                            menuItem.getService().getCommission(),
                            new Date(),
                            paymentSource,
                            menuItem.isIgnoreMinMaxCommission(),
                            null ) ;
            } else if (
                    sumPurchase != null
                    &&
                    !sumPurchase.isEmpty()
                ) {
                sumRequired =
                        CommissionCalculator.calculate(
                            sumPurchase,
                            menuItem.getCommission(),
                            menuItem.getService().getCommission(),
                            new Date(),
                            paymentSource,
                            menuItem.isIgnoreMinMaxCommission(),
                            null ) ;
            }
            // The service minimum is used only when none of the earlier cases produced a value.
            if (sumRequired == null && minSum!=null&&!minSum.isEmpty())
            {
                sumRequired =
                        CommissionCalculator.calculate(
                            minSum,
                            menuItem.getCommission(),
                            menuItem.getService().getCommission(),
                            new Date(),
                            paymentSource,
                            menuItem.isIgnoreMinMaxCommission(),
                            null ) ;
            }
            if (sumRequired != null) {
                log.info("*  Сумма необходимая к внесению: "+sumRequired);
            }
            return sumRequired;
        }
        
        /**
         * Starts cash acceptance for the current payment. It works only in the payment state;
         * otherwise the reply is error 4.
         */
        @Override
        public void onContinuePayment() {

            if (!ConnectorState.payment.equals(csController.getPrevios())) {
                notifier.onError(4,
                        "Выполнение метода ContinuePayment невозможно из текущего состояния");
                return;
            }

            // The required amount is recomputed for cash and sent to the page as "0" when there is
            // none.
            processSumRequire("CASH");

            Date now = new Date();

            // список разрешенных ячейнок для купюр и монет
            cashUnits = PaymentHelper.getAllowedUnits(menuItem, 3, now);
            // Allowed banknote and coin units are chosen for this menu item at the current time;
            // both sets are passed to the acceptor.
            coinUnits = PaymentHelper.getAllowedUnits(menuItem, 4, now);

            notifier.onlyResultCode(0, "payment");
            notifier.onSumRequired(sumRequired == null ? "0" : sumRequired.toString());
            // Начинаю прием купюр
            if (currentKeeper == null) {
                // An existing keeper, with money from a reinit or saved change, is kept, so
                // acceptance continues from its amount.
                currentKeeper = new Keeper();
            }
            // The session pack is replaced by one built from the payment list, and the keeper is
            // mirrored into Session before acceptance starts, because updateSums reads the session
            // keeper.
            Session.getInstance().setCorrectPack(createPaymentsPack());
            Session.getInstance().setCurrentKeeper(currentKeeper);

            log.info("Влключаем прием купюр. Текущее состояние кошелька: "+currentKeeper);
            // Acceptance is capped at the service maximum. Each change to the keeper arrives at a
            // new ContextKeeperListener.
            cashManager.enable(
                    currentKeeper,
                    menuItem.getService().getMaxSum(),
                    cashUnits,
                    coinUnits,
                    new ContextKeeperListener(),
                    0xFFFF,
                    false);
            enableCashManager = true;
        }

        /**
         * Receives every change to the keeper from the cash manager. It stores the keeper in
         * Session first, so the updateSums call that follows sees the new amount.
         */
        public class ContextKeeperListener implements KeeperObserver {

            @Override
            public void update(Keeper keeper, Sum summ) {
                Session.getInstance().setCurrentKeeper(keeper);
                if (!keeper.getSum().isEmpty()) {
                    log.info("*  Новое состояние кошелька: " + keeper);
                }
                LocalConnector.this.updateSums();
            }

            @Override
            public void notifyNoMoreNeed() {
            }

        }

        /**
         * No dispenser is supported here, so the answer is always false.
         */
        @Override
        public void onCheckDispenser() {
            log.info("* Работа с диспенсером недоступна. отправляю false");
            notifier.onDispenserAvailable(false);
        }

        /**
         * The card choice is only logged; the card module handles the rest through
         * LocalConnectorListener.
         */
        @Override
        public void onCardPayment(Sum sumPurch) {
        	log.info("*  Выбрана оплата картой");
        }

        private void beginBankOperation() {
        }

        /**
         * Builds a session pack with one Payment per payment entry, carrying the converted input
         * data and the entry's sum. The pack has no keeper or sum result of its own.
         */
        private Pack createPaymentsPack() {
            Pack p = new Pack();
            p.setService(menuItem.getService());
            p.setCommission(menuItem.getCommission());
            List<Payment> ps = new LinkedList<>();
            for (PaymentData pd : payments.getPayments()) {
                Payment pmt = new Payment();
                pmt.setData(StoreHelper.convertObj(pd.getData()));
                pmt.setOperationSum(pd.getSum());
                ps.add(pmt);
            }
            p.setPayments(ps);
            return p;
        }

        /**
         * Gives operation ids in the range 0 to 15999. For example, sequence value 40001 gives
         * 8001, and a failing sequence gives 0.
         */
        private class HtmlHelper {

            public int getIdOperation() {
                int id = 0;
                try {
                    Sequence seq = SequenceManager.getInstance().getSequence("operation-id");
                    id = seq.next();
                } catch (Exception ignored) {
                }
                return id % 16000;
            }
        }





        /**
         * Finishes the payment. When change is to be saved and a distribution amount is given,
         * that amount is first checked against the inserted money, then processPayment sends the
         * operation. Result 5 (change kept) leaves the state at finish; any other result returns
         * it to load.
         */
        @Override
        public void onFinish(boolean saveChange, Integer distribute) {
            try {

                    // The previous state is kept so a rejected distribution can roll back to it.
                    ConnectorState buf = csController.getPrevios();
                    csController.go2NewState(ConnectorState.finish);

                    if (saveChange && distribute != null ) {

                        // A valid distribution amount becomes both the first payment's sum and the
                        // purchase amount. For example, with 500 inserted and 300 distributed, the
                        // payment is 300 and the rest can remain as change.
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

                            // Invalid amount: the log shows the allowed range, from sumRequired up
                            // to the smaller of the service maximum and the amount inserted so
                            // far.
                            log.error("*  Сумма распределения платежа = "+new Sum(distribute.intValue())+
                                ". Сумма распределения некорректна. Допустимый интервал [ "+sumRequired+" , "+ new Sum(Math.min(menuItem.getService().getMaxSum().getBasicSum(),cashManager.current().getSum().getBasicSum()))+" ]");
                        // The state returns to where it was, and the page gets code 6 with the
                        // current inserted amount, so it can ask again.
                        csController.rollback(buf);
                            //перешли в прежнее состояние, вернули сумму
                        notifier.onProcess(6, cashManager.current().getSum());
                        return;
                      }
                    }

                    // Acceptance is stopped inside processPayment, because the cancel flag is
                    // false here.
                    int result = processPayment(false, saveChange);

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


        /**
         * Метод отмены оплаты. В действительности он реализует запрос команды закрытия формы
         *
         * @param Status Код отмены платежа
         * @return Код результата отмены
         */
        @Override
        public int onCancel(int Status) {
            // Status 0 means the page closed before any dialog with the customer; other values
            // mean the customer confirmed the cancel. Return codes: 0 when the session ends empty,
            // 2 when the inserted money is below the minimum, 3 when it is enough (both back in
            // the payment state), the processPayment result for a confirmed cancel, and 0x1111
            // when the transition is refused.
            try {
                csController.getPrevios();
                csController.go2NewState(ConnectorState.cancel);

                log.info("*  Отмена платежа с кодом: " + Status);
                log.info("*  Текущее состояние кошелька: " + currentKeeper);

                // A snapshot of the keeper is taken without stopping acceptance.
                if (enableCashManager) {
                    currentKeeper = cashManager.current();
                    Session.getInstance().setCurrentKeeper(currentKeeper);
                }

                if (Status == 0) { // Диалог с клиентом так и не появился.
                    log.info("*  Диалога с пользователем еще не было");
                    // The snapshot is empty, but money may have arrived since. Stopping acceptance
                    // gives the final keeper.
                    if (currentKeeper == null || currentKeeper.getSum().isEmpty()) { // Деньги не вносились
                        log.info("*  Проверяем налицие внесенных средств");

                        Keeper nk = currentKeeper;
                        if (enableCashManager) {
                            nk = cashManager.disable();
                            enableCashManager = false;
                        }

                        // Still empty: the session ends and the state goes back to load with code
                        // 0.
                        if (nk == null || nk.getSum().isEmpty()) {
                            log.info("*  Кошелек пуст. Завершаем сессию");
                            csController.rollback(ConnectorState.load);
                            log.info("<======================================================");
                            menuItemRevert();
                            notifier.onCancel(Status, 0);
                            return 0;
                        } else { // Были внесены деньги
                            // Money arrived after all: acceptance is restarted on the same keeper,
                            // and the customer is told whether it covers the minimum.
                            log.info("*  Кошелек непуст. Возобновляем сессию");
                            currentKeeper = nk;
                            Session.getInstance().setCurrentKeeper(currentKeeper);
                            cashManager.enable(currentKeeper, menuItem.getService().getMaxSum(),
                                cashUnits, coinUnits, new ContextKeeperListener(), 65535, false);

                            enableCashManager = true;

                            // Необходимо проверить минимум
                            if ((menuItem.getService().getMinSum() != null && !menuItem.getService().getMinSum().isEmpty()) &&
                                !canPay(currentKeeper, menuItem.getService(), menuItem.getCommission(), menuItem.getService().getMinSum(),
                                    sumPurchase, menuItem.isIgnoreMinMaxCommission())) {
                                log.info("*  Вложенная сумма меньше минимально допустимой. " +
                                    "Возвращаю CANCEL_SUM_NOT_ENOUGH");
                                csController.rollback(ConnectorState.payment);
                                notifier.onCancel(Status, 2);
                                return 2;
                            } else {
                                log.info("*  Вложенная сумма достаточна для оплаты сервиса. " +
                                    "Возвращаю CANCEL_SUM_ENOUGH");
                                csController.rollback(ConnectorState.payment);
                                notifier.onCancel(Status, 3);
                                return 3;
                            }
                        }
                    } else { // Деньги все таки вносились
                        // Необходимо проверить минимум
                        if ((menuItem.getService().getMinSum() != null && !menuItem.getService().getMinSum().isEmpty()) &&
                            !canPay(currentKeeper, menuItem.getService(), menuItem.getCommission(), menuItem.getService().getMinSum(),
                                sumPurchase, menuItem.isIgnoreMinMaxCommission())) {
                            log.info("*  Вложенная сумма меньше минимально допустимой. " +
                                "Возвращаю CANCEL_SUM_NOT_ENOUGH");
                            csController.rollback(ConnectorState.payment);
                            notifier.onCancel(Status, 2);
                            return 2;
                        } else {
                            log.info("*  Вложенная сумма достаточна для оплаты сервиса. " +
                                "Возвращаю CANCEL_SUM_ENOUGH");
                            csController.rollback(ConnectorState.payment);
                            notifier.onCancel(Status, 3);
                            return 3;
                        }
                    }
                } else { // Диалог с пользователем был. Он подтвердил отмену платежа.
                    // Confirmed cancel: acceptance is stopped, and a null keeper is replaced by an
                    // empty one, so the checks below are safe.
                    log.info("*  Диалог с пользователем был. Он подтвердил отмену платежа");

                    int result;
                    Keeper nk = null;
                    if (enableCashManager) {
                        nk = cashManager.disable();
                        currentKeeper = nk;
                        Session.getInstance().setCurrentKeeper(currentKeeper);
                        enableCashManager = false;
                    }

                    if (currentKeeper == null)
                        currentKeeper = new Keeper();
                    // With nothing inserted there is nothing to return; code 0 goes out before the
                    // state returns to load.
                    if (currentKeeper.getSum().isEmpty()) {
                        log.info("*  Состояние кошелька: " + currentKeeper.getCashSum().getSum());
                        log.info("*  Кошелек пуст. Карта сдачи не будет выдана. Завершаем сессию");
                        result = 0;
                        notifier.onCancel(Status, result);
                        csController.go2NewState(ConnectorState.load);
                        log.info("<======================================================");
                        menuItemRevert();
                        return result;
                    }

                    // Inserted money is processed as a cancelled payment. processPayment does not
                    // send its own notification when cancelling, so the result goes out here
                    // through onCancel.
                    result = processPayment(true, false);

                    notifier.onCancel(Status, result);
                    csController.go2NewState(ConnectorState.load);
                    return result;
                }
            } catch (ConnectorStateController.WrongMethodInvocation ex) {
                log.error("Не удалось изменить состояние коннектора." + ex.getMessage());
                clientInterface.sendEvent(new Event(EventType.SoftwareFault, ex.getMessage()));
                notifier.onError(0x1111, ex.getMessage());
                return 0x1111;
            }
        }

        /**
         * Процедура активации карты сдачи
         *
         * @param pincode PIN-код
         */
        @Override
        public void onCbcActivate(String pincode) {
            // Activates a change card with the given PIN and a zero sum through the shared
            // change-card module. Only the error code of the result is sent to the page.
            try {
                csController.getPrevios();
                csController.go2NewState(ConnectorState.cbcactivate);
            } catch (ConnectorStateController.WrongMethodInvocation ex) {
                log.error("Не удалось изменить состояние коннектора." + ex.getMessage());
                clientInterface.sendEvent(new Event(EventType.SoftwareFault, ex.getMessage()));
                notifier.onError(0x1111, ex.getMessage());
                return;
            }
            log.info("*  Выполняю активацию карты сдач    и");
            ActivationResult ar = cbcModule.activate(pincode, new Sum(0));
            log.info("*  Результат: " + ar);
            notifier.onlyResultCode(ar.getError().getCode(), "cbcActivate");
        }

        /**
         * Отчет о количестве выданных банкнот и монет. Диалог
         *
         * @param Password 0 - 'Укажите пароль и нажмите', 1 - 'Вы ввели правильный пароль'
         * @param Cash     Количество выданных банкнот
         * @param Coin     Количество выданных монет
         * @param Report   0 - 'Вид отчета:', 1 - 'Отсутствует'
         * @param Menu     0 - 'Нажмите и распечатайте'
         */
        @Override
        public void onStackOut(int Password, int Cash, int Coin, int Report, int Menu) {
            // Forwards the stack-removal dialog fields to the page and forgets the collector, so
            // the next step has to check the password again.
            log.info("Была выдернута кассета. Отправляю уведомление: Password = "+Password+", Cash = "
                +Cash+", Coin = "+Coin+", Report = "+Report+", Menu = "+Menu);
            collectorUser = null;
            notifier.onStackOut(Password, Cash, Coin, Report, Menu);
        }

        /**
         * Проверка пароля инкассатора
         *
         * @param password Пароль, введенный пользователем
         */
        @Override
        public void onCollectorPassword(String password) {
            // The password is accepted when it belongs to a server user or passes the point-level
            // check. A rejection is answered with error 0xAAAA and the English text of the failure
            // message.
            collectorUser = CheckCollectorPwdHelper.getServerUser(password);
            if (collectorUser == null && !CheckCollectorPwdHelper.checkPwdPoint(
                password))
            {
                log.info("Пароль инкассатора неверный");
                notifier.onError(0xAAAA, B.get("Collection.password.fail", Locale.ENGLISH));
            } else {
                log.info("Пароль инкассатора верный");
                notifier.onlyResultCode(0, "collectorpassword");
            }
        }

        /**
         * Процедура инкассации или отчета. Диалог
         *
         * @param Step - 0 - Стекер банкнот
         *             - 1 - Стекер монет
         *             - 2 - Печать отчета
         *             - 3 - Закрытие сессии (Z-отчет)
         */
        @Override
        public void onStackOutCompletion(int Step) {
            // Steps 0 and 1 empty the banknote or coin box and answer at once. Steps 2 and 3 queue
            // a fiscal report and answer through this listener when it ends. Any other step gets
            // no reply.
            ReportResultListener RRL = new ReportResultListener() {
                @Override
                public void onResult(ReportResult result) {
                    if (!result.isError())
                        notifier.onlyResultCode(0, "stackoutcompletion");
                    else
                        notifier.onError(0x8888,
                            MessageFormat.format(B.get("Collection.report.result", Locale.ENGLISH), result.getMessage(), result.getResult()));
                }

                @Override
                public void onFailure(Exception ex) {
                    notifier.onError(0x8888, MessageFormat.format(B.get("Collection.report.failure", Locale.ENGLISH), ex));
                }

                @Override
                public void onUnsupport() {
                    notifier.onError(0x8888, B.get("Collection.report.unsupport", Locale.ENGLISH));
                }
            };
            if (Step == 0) {
                log.info("Шаг инкассации купюроприемника");
                cashCollectionHandler.onMoneyCollection();
                notifier.onlyResultCode(0, "stackoutcompletion");
            } else if (Step == 1) {
                log.info("Шаг инкассации монетоприемника");
                coinCollectionHandler.onMoneyCollection();
                notifier.onlyResultCode(0, "stackoutcompletion");
            } else if (Step == 2) {
                log.info("Шаг печати отчета");
                getPrinterQueue().report(new ReportRequest(KkmOperation.FormReportZMem, RRL));
            } else if (Step == 3) {
                log.info("Шаг закрытия сессии");
                getPrinterQueue().report(new ReportRequest(KkmOperation.FormReportZ, RRL));
            }
        }

		/**
		 * Writes the reference data as XML to refs.xml in the application home, then tells the
		 * page whether its version is current. Version 0 or an outdated version gives code 1, the
		 * same version gives code 0, and a current version of 0 gives error 2. For example,
		 * request 5 with current 7 gives 1.
		 */
		@Override
		public void onReferences(int version) {
			log.info("Запрошены справочники");
			try {
				JAXBContext jaxbContext = JAXBContext
						.newInstance(ReferencesAdapter.class);
				Marshaller m = jaxbContext.createMarshaller();
				StringWriter sw = new StringWriter();
				// convert returns null only for a null manager; that case is answered as "no
				// references".
				ReferencesAdapter rs = convert(ReferenceManager.getInstance());
				if (rs != null) {
					m.marshal(rs, sw);
					// The root element tags are removed, so the file holds only the inner
					// elements.
					String refs = sw.toString()
							.replace("<referencesAdapter>", "")
							.replace("</referencesAdapter>", "");
					// The writer is closed by try-with-resources. A write failure is reported as
					// error 2, but the version comparison below still runs and sends its own
					// answer.
					try (Writer out = new BufferedWriter(
							new OutputStreamWriter(new FileOutputStream(
									PathUtils.getAppHome() + "/refs.xml"),
									"UTF-8"))) {
						out.write(refs);
					} catch (Exception e) {
						notifier.onError(2, "Error send references: "
								+ e.getMessage());
						log.error("Ошибка отправки справочников", e);
					}
					long curentversion = ReferenceManager.getInstance()
							.getVersion();
					log.info("Текущая версия справочников: " + curentversion);

					if (version == 0) {
						log.info("Была запрошена первоначальная загрузка справочников");
						notifier.onlyResultCode(1, "refs");
					} else if (curentversion == 0) {
						log.info("Нет справочников для отправки");
						notifier.onError(2, "No references for sending");
					} else if (curentversion == version) {
						log.info("Запрошеная версия справочников актуальна");
						notifier.onlyResultCode(0, "refs");
					} else {
						log.info("Запрошеная версия справочников неактуальна");
						notifier.onlyResultCode(1, "refs");
					}
				} else {
					log.info("Нет справочников для отправки");
					notifier.onError(2, "No references for sending");
				}

			} catch (Throwable ex) {
				log.error("Ошибка отправки справочников", ex);
				notifier.onError(2, "Error send references: " + ex.getMessage());
			}
		}

		/**
		 * Sends a demand record built from the first payment's data. A refused state change is
		 * reported, but the demand is still sent, and the state is rolled back to load at the end
		 * in every case.
		 */
		@Override
		public void onDemandRequest(Payments payments) {
			try {
				csController.go2NewState(ConnectorState.demand);
			} catch (ConnectorStateController.WrongMethodInvocation ex) {
				log.error("Не удалось изменить состояние коннектора."
						+ ex.getMessage());
				clientInterface.sendEvent(new Event(EventType.SoftwareFault,
						ex.getMessage()));
				notifier.onError(ConnectorErrors.ErrorMethodInvocation, ex.getMessage());
			}
			try {
				log.info("Send demand request");
				// The demand number comes from the "question" sequence.
				int val = SequenceManager.getValueQuietly("question");
				StringBuilder sb = new StringBuilder();
				// Only the first payment is used; an empty payment list throws and is reported as
				// error RequestError.
				final List<InputElement> data = ((PaymentData) payments
						.getPayments().get(0)).getData();
				// The data list is sorted in place by key, ignoring case, then written as
				// key=value; pairs. For example, keys "id2" and "ID1" give "ID1=..;id2=..;".
				Collections.sort(data, new Comparator<InputElement>() {
					@Override
					public int compare(InputElement o1, InputElement o2) {
						return o1.getKey().compareToIgnoreCase(o2.getKey());
					}
				});

				log.info("Sending data: " + data);
				for (InputElement ie : data) {
					sb.append(ie.getKey()).append("=").append(ie.getValue())
							.append(";");
				}
				// The service id is narrowed to short for the Demand constructor.
				clientInterface.putDemand(new Demand(val,
						(short) payments.getIdService(), sb.toString()));
				notifier.onlyResultCode(0, "demandrequest");
			} catch (Exception ex) {
				log.error("Error sending demand request", ex);
				notifier.onError(ConnectorErrors.RequestError,
						"Error sending demand request");
			}
			csController.rollback(ConnectorState.load);
		}

		/**
		 * Renders a text template from resources and writes the result next to it under an
		 * underscore-prefixed name, answering code 0 on success.
		 */
		@Override
		public void onTextInfo(String fname) {
			log.info("Запрос textinfo для файла " + fname);

			Writer out = null;
			try {
				// The template path is resolved under the application home, and the name must stay
				// inside its resources directory after canonicalisation. A name such as "../x" is
				// reported as not found.
				File template = new File(PathUtils.getAppHome(), "resources/"
						+ fname);
				if (!isInside(new File(PathUtils.getAppHome(), "resources"),
						template) || !template.exists())
					throw new Exception("Template with name " + fname
							+ " is not found");

				// The output file is resolved against the working directory's resources folder and
				// must also stay inside it.
				File target = new File("resources/_" + fname);
				if (!isInside(new File("resources"), target))
					throw new Exception("Template with name " + fname
							+ " is not found");

				String result = new VSTemplateProcessor(
						PathUtils.getAppHome()).process("resources/" + fname);

				if (result == null)
					throw new Exception("Text is not return");

				out = new BufferedWriter(new OutputStreamWriter(
						new FileOutputStream(target), "UTF-8"));

				out.write(result);
				notifier.onlyResultCode(0, "textinfo");

			} catch (Exception ex) {
				notifier.onError(ConnectorErrors.CommisionTemplateError, ex.getMessage());
				log.error(ex);
				return;
			} finally {
				// closeQuietly also accepts a null writer, which happens when an exception is
				// thrown before the writer is opened.
				IOUtils.closeQuietly(out);
			}
		}

		/**
		 * Sends the commission description for a service. simple == 0 asks for the short form, and
		 * any other value asks for the full form.
		 */
		@Override
		public void onCommission(int idService, int simple,
				List<InputElement> elems) {
			log.info("Запрос комиссии для сервиса id= " + idService + " тип= "
					+ (simple == 0 ? "simple" : "complex"));

			MenuByServiceIdVisitor mv = new MenuByServiceIdVisitor(idService);
			MenuUtils.processMenu(mv);
			MenuItem item = mv.getMenuItem();

			log.info(">> check item");
			if (item != null) {
				log.info(">> fill data");
				Map<String, Object> data = null;

				// Input data comes from the request, from the current session's first payment, or
				// is empty. A personal commission matching that data takes priority.
				if (elems != null)
					data = StoreHelper.convertObj(elems);
				else if (payments != null && !payments.getPayments().isEmpty())
					data = StoreHelper.convertObj(((PaymentData) payments
							.getPayments().get(0)).getData());
				else
					data = new HashMap<>();

				log.info(">> data=" + data);
				log.info(">> item.Service=" + item.getService());
				log.info(">> item.Service.ServiceTypeId="
						+ (item.getService() != null ? item.getService()
								.getServiceTypeId() : "null2"));
				Commission comm = ProviderHelper.getPersonalCommission(data,
						item.getService().getId(), item.getService()
								.getServiceTypeId());
				log.info(">> comm=" + comm);
				if (comm == null) {
					HashMap<String, Object> ies = new HashMap<>();
					// Without a personal commission, the menu item's commission is rendered for
					// cash at the current time and default locale, with only the "id1" element
					// passed on.
					InputElement id1 = searchIe(elems, "id1");
					if (id1 != null)
						ies.put("id1", id1);
					CommissionRender render = CommissionRender.getInstance();
					comm = render.processCommission(item.getCommission(),
							item.getService(), ies, Locale.getDefault(), false,
							new Date(), null, "CASH");
				}

				// A simple commission can be sent in either form. A complex one only in the full
				// form; a request for the short form gets error 2.
				try { // сложную комиссию нельзя отдать в простом виде
					if (comm.isSimple()) {
						if (simple != 0) {
							notifier.onCommission(ru.torteza.app.html.connector.utils.CommissionRender.generate(
									ru.torteza.app.html.connector.utils.CommissionRender.COMMON, comm));
						} else
							notifier.onCommission(ru.torteza.app.html.connector.utils.CommissionRender.generate(
									ru.torteza.app.html.connector.utils.CommissionRender.SIMPLE, comm));
					} else {
						if (simple != 0) {
							notifier.onCommission(ru.torteza.app.html.connector.utils.CommissionRender.generate(
									ru.torteza.app.html.connector.utils.CommissionRender.COMMON, comm));
						} else
							notifier.onError(2, "Invalid commission request");
					}
				} catch (Exception ex) {
					notifier.onError(ConnectorErrors.CommisionTemplateError, ex.getMessage());
					log.error(ex);
				}
			} else
				notifier.onError(1, "Service not found");
		}

		/**
		 * Tests whether file lies inside base by comparing canonical paths, with a trailing
		 * separator added to the base. For example, base "/a/res" becomes "/a/res/", so
		 * "/a/res2/x" does not match.
		 */
		private boolean isInside(File base, File file) throws IOException {
			String basePath = base.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			return filePath.startsWith(basePath.endsWith(File.separator)
					? basePath : basePath + File.separator);
		}

		/**
		 * Returns the first element with the key, or null for a null list or no match.
		 */
		private InputElement searchIe(List<InputElement> ies, String key) {
			if (ies == null)
				return null;
			for (InputElement ie : ies) {
				if (key.equals(ie.getKey()))
					return ie;
			}
			return null;
		}

		/**
		 * Calculates a commission preview. fromIn treats sum as the amount inserted. Otherwise
		 * inverse treats sum as the target out amount and first works out what must be inserted,
		 * and the default case treats sum as inserted cash held on a change card. Both non-fromIn
		 * cases include the SMS cost and the session pack's provider fee.
		 */
		@Override
		public void onCommissionCalc(int idService, int sum,
				List<InputElement> elems, boolean inverse, boolean fromIn) {
			log.info("Запрос расчета комиссии для сервиса id= " + idService
					+ ", сумма " + sum);

			MenuByServiceIdVisitor mv = new MenuByServiceIdVisitor(idService);
			MenuUtils.processMenu(mv);
			MenuItem item = mv.getMenuItem();
			if (item != null) {
				Map<String, Object> data;
				if (elems != null)
					data = StoreHelper.convertObj(elems);
				else
					data = new HashMap<>();

				Service s = item.getService();

				// The current session pack must exist, because its provider fee is read in the
				// non-fromIn cases.
				Pack pack = Session.getInstance().getPack();

				// A personal commission matching the request data overrides the menu item's
				// commission.
				Commission comm = ProviderHelper.getPersonalCommission(data,
						s.getId(), s.getServiceTypeId());
				if (comm == null)
					comm = item.getCommission();
				final SumResult res;

				if (fromIn) {
					res = CommissionCalculator.calculateSumResult(new Sum(sum),
							comm, s.getMinComm(), s.getCommission(),
							item.isIgnoreMinMaxCommission());
				} else {
					if (inverse) {
						// сначала считаем сумму к внесению, затем результат по ней
						Sum in = CommissionCalculator.calculate(new Sum(sum),
								comm, s.getMinComm(), s.getCommission(),
								new Date(), "CASH",
								item.isIgnoreMinMaxCommission(),
								pack.getProviderFee());
						// The calculated input is placed on a change card in a temporary keeper,
						// so the calculator sees it as the inserted money.
						Keeper keeper = new Keeper();
						keeper.addCashBackCard(new CashBackCard(0, in));
						res = CommissionCalculator.calculate(in, keeper, comm,
								s.getMinComm(), s.getCommission(), new Sum(sum),
								s.getMaxSum(), null, new Date(), "CASH",
								item.isIgnoreMinMaxCommission(),
								pack.getProviderFee(), smsCost);
					} else {
						Keeper keeper = new Keeper();
						keeper.addCashBackCard(new CashBackCard(0, new Sum(sum)));
						res = CommissionCalculator.calculate(new Sum(sum), keeper,
								comm, s.getMinComm(), s.getCommission(), null,
								s.getMaxSum(), null, new Date(), "CASH",
								item.isIgnoreMinMaxCommission(),
								pack.getProviderFee(), smsCost);

					}
				}
				// The calculated result is sent back to the page; nothing in the session or shared
				// state is changed.
				notifier.onCommissionCalc(res);
			} else
				notifier.onError(1, "Service not found");
		}

		/**
		 * A refused ping transition is only logged, and the page gets no reply either way.
		 */
		@Override
		public void onPing() {
			try {
				log.debug("ping");
				csController.go2NewState(ConnectorState.ping);
			} catch (ConnectorStateController.WrongMethodInvocation ex) {
				log.error("Ошибка ping", ex);
			}
		}

		/**
		 * Maps the page's level to log4j: 0 is ERROR, 1 is INFO, anything else is DEBUG. The
		 * message goes to the gui logger.
		 */
		@Override
		public void onLog(int level, String message) {
			Level logLevel = Level.DEBUG;
			if (level == 0) {
				logLevel = Level.ERROR;
			} else if (level == 1) {
				logLevel = Level.INFO;
			}
			logGui.log(logLevel, message);
		}

		public ConnectorState getConnectorState() {
			return csController.getPrevios();
		}

		/**
		 * Runs the service's online check. Services that are neither Verify nor HalfOnline get Ok
		 * at once without a server request.
		 */
		@Override
		public void onOnline(int idService, Map<String, String> data) {
			log.info("Проводим онлайн проверку");
			MenuByServiceIdVisitor mv = new MenuByServiceIdVisitor(idService);
			MenuUtils.processMenu(mv);
			MenuItem item = mv.getMenuItem();

			log.info("Пункт меню: " + item);
			if (item == null) {
				clientInterface.sendEvent(new Event(EventType.SoftwareFault,
						"html,begin,id-servide=" + idService + " - not found"));
				log.info("Возвращаем ошибку: 1");
				notifier.onError(1,
						"Service not found");
			} else {
				VerifyResult vresult = null;
				if (item.getService().getVerifyType() != VerifyType.Verify
						&& item.getService().getVerifyType() != VerifyType.HalfOnline) {
					notifier.onOnline(idService, new VerifyResult(
							VerifyResultType.Ok));
				} else {
					// A failed request leaves vresult null.
					try {
						vresult = clientInterface.verify(item.getService(),
								HtmlU.convert(data));
					} catch (Exception ex) {
						// A failed request leaves vresult null, which a Verify service reports as
						// VerifyError.
						log.error("Сбой при онлайн-запросе" + ex.getMessage());
					}
					// HalfOnline never fails the check: no answer becomes Ok, NotFound and
					// ProviderPermit are passed through, and any other result becomes Ok with the
					// server's sum, title, data items and screen type kept.
					if (item.getService().getVerifyType() == VerifyType.HalfOnline) {
						if (vresult == null)
							vresult = new VerifyResult(VerifyResultType.Ok);
						else if (vresult.getResultType() == VerifyResultType.NotFound
								|| vresult.getResultType() == VerifyResultType.ProviderPermit)
							;
						else
							vresult = new VerifyResult(VerifyResultType.Ok,
									vresult.getSumPurchase(),
									vresult.getTitle(),
									vresult.getDataItems(),
									vresult.getScreenType());
					}
					if (vresult == null) {
						log.error("Возвращаю ошибку: 17476");
						notifier.onError(ConnectorErrors.VerifyError,
								"Failed when online request");
					} else {
						log.info("Возвращаю результат: "
								+ vresult.getResultType());
						notifier.onOnline(idService, vresult);
					}
					log.info("Онлайн проверка завершена");
				}
			}
		}

		/**
		 * Sends the terminal error code, warning mask and connector state name. When no terminal
		 * state is available, it only logs.
		 */
		@Override
		public void onState() {

			currentState = StateFacade.getState();
			if (currentState != null) {
				log.info("Отправка состояния терминала: " + currentState);
				notifier.onState(currentState.getErrorCode(),
						currentState.getWarningMask(),
						csController.getPrevios().toString());
			} else {
				log.error("Невозможно получить состояние терминала");
			}
		}

		/**
		 * Maps an event name to an EventType, ignoring case, and sends it with the message. For
		 * example, "Jamm" becomes Jamm. An unknown or null name answers code 1 for "sendevent".
		 */
		@Override
		public void onSendEvent(String events, String message) {

			try {
				EventType ev = null;

				String event = events.toLowerCase();
				if ("start".equals(event)) {
					ev = EventType.Start;
				} else if ("softwarefault".equals(event)) {
					ev = EventType.SoftwareFault;
				} else if ("numberfault".equals(event)) {
					ev = EventType.NumberFault;
				} else if ("servicemenulogin".equals(event)) {
					ev = EventType.ServiceMenuLogin;
				} else if ("kkmevent".equals(event)) {
					ev = EventType.KkmEvent;
				} else if ("referenceevent".equals(event)) {
					ev = EventType.ReferenceEvent;
				} else if ("moneycollection".equals(event)) {
					ev = EventType.MoneyCollection;
				} else if ("voidmoneycollection".equals(event)) {
					ev = EventType.VoidMoneyCollection;
				} else if ("updatefault".equals(event)) {
					ev = EventType.UpdateFault;
				} else if ("promotercontrol".equals(event)) {
					ev = EventType.PromoterControl;
				} else if ("searchservice".equals(event)) {
					ev = EventType.SearchService;
				} else if ("jamm".equals(event)) {
					ev = EventType.Jamm;
				} else if ("calibrationfault".equals(event)) {
					ev = EventType.CalibrationFault;
				} else if ("update".equals(event)) {
					ev = EventType.Update;
				} else if ("warning".equals(event)) {
					ev = EventType.Warning;
				}

				if (ev == null)
					throw new Exception("Event not found");

				log.info("Отсылаю событие на сервер: event - " + event
						+ " message - " + message);
				clientInterface.sendEvent(new Event(ev, message));

				notifier.onlyResultCode(0, "sendevent");

			} catch (Exception ex) {
				log.error("Сбой отправки события: " + ex.getMessage());
				notifier.onlyResultCode(1, "sendevent");
			}

		}

		@Override
		public void onServiceMenu(String login, String password,
				String button, Map<String, String> params) {

			try {

				log.info("Запрашиваем аутентификацию");

				// Credentials are checked before any button is handled; if this throws, no action
				// runs and the client gets error ServiceMenuError.
				smc.validUser(login, password);

				// Each button calls one service-menu action. Any exception, including an unknown
				// button, is answered with error ServiceMenuError and the exception message.
				if ("cashmoneycollection".equals(button)) {
					log.info("Запрошена инкасация купюроприемника");
					smc.onCashMoneyCollection();
				} else if ("coinmoneycollection".equals(button)) {
					log.info("Запрошена инкасация монетоприемника");
					smc.onCoinMoneyCollection();
				} else if ("rebootterminal".equals(button)) {
					log.info("Запрошена перезагрузка терминала");
					smc.onRebootTerminal();
				} else if ("poweroffterminal".equals(button)) {
					log.info("Запрошено выключение терминала");
					smc.onPowerOffTerminal();
				} else if ("restartsoftware".equals(button)) {
					log.info("Запрошена перезагрузка софта");
					smc.onRestartSoftware();
				} else if ("closesoftware".equals(button)) {
					log.info("Запрошено выключение софта");
					smc.onCloseSoftware();
				} else if ("testprinter".equals(button)) {
					log.info("Запрошен тест принтера");
					smc.onTestPrinter();
				} else if ("testnetwork".equals(button)) {
					log.debug("Запрошен тест сети");
					smc.onTestNetwork();
				} else if ("networkupdate".equals(button)) {
					log.debug("Запрошено обновление по сети");
					smc.onNetworkUpdate();
				} else if ("localupdate".equals(button)) {
					log.debug("Запрошено локальное обновление");
					// A missing param1 makes the File constructor throw inside localupdate, whose
					// own handler reports it.
					smc.localupdate(params.get("param1"));
				} else if ("checkdealerbalance".equals(button)) {
					log.info("Запрошен баланс дилера");
					smc.onCheckDealerBalance();
				} else if ("startconfig".equals(button)) {
					log.info("Запрошен запуск конфигуратора");
					smc.onStartConfig();
				} else if ("requestmoneycollections".equals(button)) {
					log.info("Запрошены инкассации с сервера");
					smc.onRequestMoneyCollections();
				} else if ("printmoneycollections".equals(button)) {
					// A missing or non-numeric param1 throws NumberFormatException and is reported
					// as error ServiceMenuError.
					int n = Integer.parseInt(params.get("param1"));
					log.info("Запрошена печать инкасации №" + n);

					smc.onPrintMoneyCollections(n);
				} else if ("status".equals(button)) {
					log.info("Запрошен статус");
					smc.getStatus();
				} else if ("xreport".equals(button)) {
					log.info("Запрошен X-отчет");
					smc.onReportX();
				} else if ("zreport".equals(button)) {
					log.info("Запрошен Z-отчет");
					smc.onReportZ();
				} else if ("zreportservice".equals(button)) {
					log.info("Запрошен сервисный Z-отчет");
					smc.onReportZService();
				} else if ("zreportmem".equals(button)) {
					log.info("Запрошен Z-отчет из памяти");
					smc.onReportZMem();
				} else if ("reportbyrange".equals(button)) {
					log.info("Запрошен отчет из за период");

					// Dates must be in dd.MM.yyyy form; a parse failure ends in ServiceMenuError.
					// param3 is true only for "true" in any letter case.
					Date start = new SimpleDateFormat("dd.MM.yyyy").parse(params
							.get("param1"));
					Date stop = new SimpleDateFormat("dd.MM.yyyy").parse(params
							.get("param2"));
					boolean d = Boolean.parseBoolean(params.get("param3"));
					String ui = params.get("param4");

					smc.onReportByRange(start, stop, d, ui);
				} else if ("validuser".equals(button)) {
					log.info("Запрошена проверка пользователя");
					// Success is reported to the interface before the login event is sent, so a
					// failing sendEvent still leaves code 0 reported, followed by error ServiceMenuError.
					notifier.onlyResultCode(0, button);
					// The login event names the user authenticated by validUser for this same
					// request.
					clientInterface.sendEvent(new Event(
							EventType.ServiceMenuLogin, "login="
									+ menuUser.getLogin() + ",fio="
									+ menuUser.getFio()));
				} else if ("calibrate".equals(button)) {
					log.info("Вызвать калибровщик");
					smc.onCalibrate();
				} else if ("getos".equals(button)) {
					log.info("Запрос типа ОС");
					JSONObject result = new JSONObject();
					result.put("os", OsDetector.current());
					notifier.onServiceMenu("getos", result);
				} else if ("logs".equals(button)) {
					log.info("Запрошены логи");
					smc.onLogs();
				} else if ("opencontrolpanel".equals(button)) {
					log.info("Запрошено открытие панели управления");
					smc.onOpenControlPanel();
				} else if ("getcash".equals(button)) {
					log.info("Запрос наличности в терминале");
					// Both collection handlers must be set through setCollectionHandlers before
					// this button is used.
					smc.getCash(cashCollectionHandler.getBox(),
							coinCollectionHandler.getBox());
				} else if ("testpay".equals((button))) {
					log.info("Запрос тестовой продажи");
					smc.onTestPay();
				} else if ("confirm".equals((button))) {
					log.info("Подтверждение согласия");
					smc.confirm(Boolean.parseBoolean(params.get("param1")));
				} else if ("visiblekkm".equals((button))) {
					log.info("Запрос видимости вкладки KKM");
					smc.visibleKKMPanel(login, password);
				} else if ("modeminfo".equals(button)) {
					log.info("Запрос информации о модеме");
					smc.onModemInfo();
				} else
					throw new Exception(
							"The requested function is not available in the service menu");

			} catch (Exception ex) {
				log.error("Ошибка вызова сервисного меню", ex);
				notifier.onError(ConnectorErrors.ServiceMenuError, ex.getMessage());
			}

		}

		/**
		 * Asks the server for a copy of an earlier operation by id and PIN, completes it with
		 * fixOperation and prints it. A null answer or any failure is answered with
		 * ChCopyRequestError.
		 */
		@Override
		public void onCheckCopy(long idOperation, String pin) {

			log.info("Запрос копии чека: oper=" + idOperation + ",pin=" + pin);

			try {
				Operation op = clientInterface.checkCopy(idOperation, pin);
				log.info("Получен результат: " + op);

				if (op == null) {
					log.error("Вернулся пустой ответ");
					notifier.onError(ConnectorErrors.ChCopyRequestError, "Error printing a check copy");
				} else {

					fixOperation(op);

					log.info("Views=" + op.getViews() + ", titles="
							+ op.getTitles() + ", form=" + op.getForm()
							+ ", point=" + op.getPoint() + ", dealer="
							+ op.getDealer());

					printerQueue.print(op);
					notifier.onlyResultCode(0, "checkcopy");
				}

			} catch (Exception ex) {
				log.error("Ошибка печати копии чека", ex);
				notifier.onError(ConnectorErrors.ChCopyRequestError, "Error printing a check copy: "
						+ ex.getMessage());
			}

		}

        @Override
        public void onPrintCustom(final String templateName, final Map<String, Object> data) {
            log.info("Выполняем печать. Название шаблона: " + templateName);
            // Code 0 is sent as soon as printCustom returns, without waiting for the print result.
            new PrinterAdapter(getPrinterQueue()).printCustom(templateName, data);
            notifier.onlyResultCode(0, "printcustom");
        }

        @Override
        public void onOnlineRequest(final RequestData data) {
            try {
                log.info("Выполняем запрос: " + data);
                // The request goes through a ConnectorAdapter on the server client, and the
                // response object is passed to the page unchanged.
                Response<Data> response = new ConnectorAdapter(clientInterface).request(data);
                log.info("Ответ на онлайн запрос: " + response);
                notifier.onOnlineRequest(response);
            } catch (Exception ex) {
                log.error("Ошибка при запросе: " + ex.getMessage(), ex);
                notifier.onError(ConnectorErrors.RequestError, ex.getMessage());
            }
        }

        /**
         * Accepts any module number, stores it, tells the listeners and answers 0. The periodic
         * state check acts only for modules 0 and 1.
         */
        @Override
        public void onSetModule(int module) {
            log.info("Устанавливаем модуль: " + module);
            currentModule = module;
            notifyModuleTypeListeners(currentModule);
            notifier.onlyResultCode(0, "setmodule");
        }

        @Override
        public void onUnknownMethod() {
            log.info("Сбой при работе с методом");
            notifier.onError(ConnectorErrors.UnknownMethodError, "Failure to work with the method");
        }

        @Override
        public void connected() {
            log.info("Browser connect");
        }

        @Override
        public void disconnected() {
            log.info("Browser disconnect");
        }

        /**
         * Returns the non-empty sums of a pack in order. For example, [100, empty, 50] gives [100,
         * 50]. A null or single-payment list, or one with no sums, gives null, which the callers
         * read as "not a pack".
         */
        private List<Sum> getPackSums(List<PaymentData> payments) {
            if (payments == null || payments.size() < 2) {
                return null;
            }
            List<Sum> sums = new LinkedList<>();
            for (PaymentData pd : payments) {
                if (pd.getSum() != null && !pd.getSum().isEmpty()) {
                    sums.add(pd.getSum());
                }
            }
            if (sums.isEmpty()) {
                return null;
            }
            return sums;
        }

        /**
         * Saves the current commissions of the item and its service so menuItemRevert can restore
         * them. Nothing is saved when no item is selected.
         */
        private void menuItemBackUp() {
            if (menuItem != null) {
                savedItemCommission = menuItem.getCommission();
                savedServiceCommission = menuItem.getService().getCommission();
            }
        }

        /**
         * Restores the saved commissions only when a personal commission was applied, and always
         * clears the SMS cost. The flag itself stays set until the next onPayment clears it.
         */
        private void menuItemRevert() {
            if (setPersonalComm) {
                log.info("*  Была использована персональная комиссия, возвращаем обычную");
                menuItem.setCommission(savedItemCommission);
                menuItem.getService().setCommission(savedServiceCommission);
            } else {
                log.info("*  Персональная комиссия не использовалась, ничего не меняю");
            }
            smsCost = null;
        }

        /**
         * Prepares an operation returned by the server for printing as a copy: service type from
         * the menu, the terminal point when it has none, the copy mark and presentable id1/id2
         * fields.
         */
        private void fixOperation(Operation op) throws ReferenceException {
            if (op == null) {
                return;
            }
            // The menu lookup is skipped when the operation has no service.
            if (op.getService() != null) {
                // The service type is the menu group that contains the item for the operation's
                // service; a missing item is only logged.
                MenuByServiceIdVisitor mbsiv = new MenuByServiceIdVisitor(op.getService().getId());
                MenuUtils.processMenu(mbsiv);
                if (mbsiv.getMenuItem() != null) {
                    log.info(mbsiv.getMenuItem());
                    GroupByMenuItemVisitor gbmiv = new GroupByMenuItemVisitor(mbsiv.getMenuItem());
                    MenuUtils.processMenu(gbmiv);
                    op.setServiceType(gbmiv.getServiceType());

                } else {
                    log.error("Menu item by service id " + op.getService().getId() + " not found");
                }
            }
            if (op.getPoint() == null) {
                op.setPoint(ReferenceManager.getInstance().getPoint());
            }
            op.setCopy(true);
            if (op.getService() != null) {
                // Mobile services show id1 through the phone-number mask under the localised
                // phone-number title, in both the view map and the input element.
                if (op.getService().getProviderType() == ProviderType.Mobile) {
                    SimpleFormatter simpleFormatter = new SimpleFormatter("8(***)***-****");
                    op.getTitles().put("id1", B.get("Provider.mobile.phone.number"));
                    op.getViews().put("id1", simpleFormatter.format(op.getForm().get("id1")));
                    InputElement id1 = op.getInputElements().get("id1");
                    if (id1 != null) {
                        id1.setKeyTitle(B.get("Provider.mobile.phone.number"));
                        id1.setValueTitle(simpleFormatter.format(op.getForm().get("id1")));
                    }
                } else {
                    // Other services get default views and empty titles for id1 and id2, so the
                    // receipt template never finds those keys missing. The id2 view is filled only
                    // when the form has a value.
                    if (op.getViews().get("id1") == null) {
                        op.getViews().put("id1", op.getForm().get("id1"));
                    }
                    if (op.getTitles().get("id1") == null) {
                        op.getTitles().put("id1", "");
                    }
                    if (op.getTitles().get("id2") == null) {
                        op.getTitles().put("id2", "");
                    }
                    if (op.getViews().get("id2") == null && op.getForm().get("id2") != null) {
                        op.getViews().put("id2", op.getForm().get("id2"));
                    }
                }
            }
        }

        /**
         * Resets the per-payment fields and the keeper held by Session. enableCashManager is
         * cleared here without a call to cashManager.
         */
        private void clearSession() {
            menuItem = null;
            payments = null;
            sumPurchase = null;
            currentKeeper = null;
            smsCost = null;
            Session.getInstance().setCurrentKeeper(currentKeeper);
            cashUnits = null;
            coinUnits = null;
            enableCashManager = false;
        }

        /**
         * Builds a single operation from the current menu item, keeper and first payment's data.
         * The flags combine bit 1 when bit 0 of the terminal warning mask is set, 0x20 for a
         * fiscal service, 0x10 for online or half-online processing, 0x4000 for a personal
         * commission and 0x1000 for undrawn funds. For example, a fiscal online service with a
         * personal commission gets 0x4030. StateFacade must return a state.
         */
        private Operation createOperation(ServiceType st, int idOperation, int checkNumber) {
            Operation operation = new Operation();
            operation.setFeHash(PaymentHelper.getFeHash());
            operation.setService(menuItem.getService());
            operation.setCommission(menuItem.getCommission());
            operation.setIdOperation(idOperation);
            operation.setCheckNumber(checkNumber);
            operation.setServiceType(st);
            operation.setDate(new Date());
            operation.setDealer(ModuleHelper.getDealer());
            operation.setPoint(ModuleHelper.getPoint());
            operation.setPaymentSystem(ModuleHelper.getPaymentSystem());
            operation.setKeeper(currentKeeper);
            if (payments != null && payments.getPayments() != null && !payments.getPayments().isEmpty()) {
                for (InputElement id : ((PaymentData) payments.getPayments().get(0)).getData()) {
                    operation.getForm().put(id.getKey(), id.getValue());
                    operation.getViews().put(id.getKey(), id.getValueTitle());
                    operation.getTitles().put(id.getKey(), id.getKeyTitle());
                    operation.getInputElements().put(id.getKey(), id);
                }
            }
            int flags = 0;
            if ((StateFacade.getState().getWarningMask() & 1) > 0) {
                flags |= 1;
            }
            if (menuItem.getService().isFiscalService()) {
                flags |= 0x20;
            }
            if (menuItem.getService().getProcessingType() == ProcessingType.Online
                    || menuItem.getService().getProcessingType() == ProcessingType.HalfOnline) {
                flags |= 0x10;
            }
            if (setPersonalComm) {
                flags |= 0x4000;
            }
            if (isUndrawnFundsSum(currentKeeper)) {
                flags |= 0x1000;
            }
            operation.setFlags(flags);
            return operation;
        }				
		
		
		/**
		 * Settles the payment. It returns 0 on success, 4 on failure or when the whole keeper goes
		 * out as a change card, and 5 when change is kept in the keeper. Notifications are sent
		 * only when cancel is false.
		 */
		private int processPayment(boolean cancel, boolean saveChange){
			if(cancel){
				log.info("*  Отменили платеж");
			} else {
				log.info("*  Закончили оплату");
				log.info("*  Завершаем прием средств");
				log.info("*  Сохранение сдачи: " + (saveChange ? "включено" : "отключено"));
				// Acceptance is stopped only when finishing; on the cancel path onCancel has
				// already stopped it and set currentKeeper.
				if(enableCashManager){
					currentKeeper = cashManager.disable();
					Session.getInstance().setCurrentKeeper(currentKeeper);
					enableCashManager = false;					
				}	
			}
			log.info("*  Текущее состояние кошелька:  " + currentKeeper + " сумма = " + (currentKeeper == null ? null : currentKeeper.getSum().getSum()));
			// No keeper at all: the state rolls back to load and 4 is returned.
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
			
			if (AppDefaults.getInstance().getBooleanProperty("Module.processing.change.old-check", false)) {
				Operation lp = Session.getInstance().getLastPayment();
				// With the old-check option on, a payment without cash in its keeper reuses the
				// last payment's check number.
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
			// The base result for the keeper comes from resultPay, with the SMS service commission
			// then removed from its commission.
			SumResult sumResult = resultPay(currentKeeper, srv, menuItem.getCommission(), srv.getMinSum(), sumPurchase, menuItem.isIgnoreMinMaxCommission());
			subSmsCommission(sumResult);
			
			Sum divSum = srv.getDivideSum();
			boolean packNotCalculated = true;
			// One payment with no purchase amount and a divide sum is split into several payments,
			// except when cancelling.
			if ((sumPurchase == null || sumPurchase.isEmpty()) && divSum != null 
					&& (! divSum.isEmpty()) 
					&& payments != null && payments.getPayments() != null
					&& ! payments.getPayments().isEmpty()
					&& payments.getPayments().size() == 1
					&& ! cancel) {
				// Divided commission: each calculated part becomes a payment. The first reuses the
				// existing entry and the rest copy its input data.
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
					packNotCalculated = false;
				} else {
					// Otherwise, count is the number of divide-sized parts minus one, and every
					// payment is set to the divide sum before distribution. For example, out 2500
					// with divide 1000 gives three payments of 1000, which the sequential fill
					// later cuts to 1000, 1000 and 500.
					Sum totalInput = new Sum(sumResult.getOut());
					log.info("Общая сумма платежа " + totalInput + ", необходимо разделить на суммы: " + divSum);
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
					// "consistent" is neither "uniform" nor "default", so the group path fills the
					// payments in order and adds any remainder to the first one.
					payments.setDistributionType("consistent");
				}
			}
			
			// Nothing to pay for: the whole keeper goes into a cancelled operation as change,
			// which is sent, printed and answered with 4.
			boolean emptyPayments = payments == null || payments.getPayments() == null || payments.getPayments().isEmpty();			
			
			if(emptyPayments){
				Operation operation = createOperation(st, idOperation, checkNumber);
				// as in the Swing kiosk, the change card takes the whole sum of the keeper
				operation.setSumResult(new SumResult(currentKeeper.getCashSum(), currentKeeper.getCashlessSum(), currentKeeper.getSum(), currentKeeper.getSum(), new Sum(0), new Sum(0), null, null));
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
                // The copy is taken before the result is calculated, so the error path sends the
                // operation without a sum result.
                Operation eroroperation = new Operation(operation);
                if (!cancel) {
                    // The result is recalculated for the whole keeper, with the session pack's
                    // provider fee and the SMS cost.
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
                    boolean protect = currentKeeper.isProtected();
                    currentKeeper = new Keeper();
                    // Without saveChange, change is handed out as a PIN code worth the change.
                    // With saveChange, it stays in a new keeper that keeps the protected mark of
                    // the old one.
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
                    // Cancelling: the whole keeper is returned in the sum result and the operation
                    // goes through CbcUtil.cancelOperation.
                    operation.setSumResult(new SumResult(currentKeeper.getCashSum(), currentKeeper.getCashlessSum(), currentKeeper.getSum(), currentKeeper.getSum(), new Sum(0), new Sum(0), null, null));
                    CbcUtil.cancelOperation(operation);
                }
                try{
				log.info("*  Провожу операци");
				ProcessingResult result = clientInterface.process(operation);
                Session.getInstance().setLastPayment(operation);
				log.info("*  Результат: " + result);
                if (result.getType() != ProcessingResultType.Ok) {
                    throw new Exception("Failed to perform the operation. The result is not ok");
                }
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
								
				// Kept change ends the call with 5 and its amount. onFinish then stays in finish,
				// so the change can pay for another service.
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
					// On failure, the pre-result copy is sent as a cancellation; a failure of that
					// send is ignored, the copy is printed anyway and 4 is returned.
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
				// The group id comes straight from the operation-id sequence, without the 16000
				// wrap. The check number is random, 0 to 31999, unless the old-check rule replaces
				// it.
				int id = SequenceManager.getValueQuietly("operation-id");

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
                // As in processCardPayment, a personal commission sets flags to 16384 rather than
                // adding to them.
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
                                for(int i=0; i<srList.size(); i++) {
                                    subSmsCommission( srList.get(i) );
                                    payments.getPayments().get(i).setSum( srList.get(i).getOut() );
                                    payments.getPayments().get(i).setSumСomm( srList.get(i).getCommission() );
                                }
                        }
                    } else {                    
                        log.debug("*  Результат расчета без распределения: " + sumResult);
                        // Same distribution as in processCardPayment: sequential fill with the
                        // remainder going into change under "default" and into the first payment
                        // otherwise, or an even split in basic units under "uniform".
                        Sum sum = new Sum(sumResult.getOut());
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
                                if ("default".equals(payments.getDistributionType())) {
                                    sumResult.setChange(sumResult.getChange().add(sum));
                                } else {
                                    payments.getPayments().get(0).setSum(payments.getPayments().get(0).getSum().add(sum));
                                }
                            }
                            List<PaymentData> newPayments = new LinkedList<>();
                            for (PaymentData p : payments.getPayments()) {
                                if (p.getSum() == null || p.getSum().isEmpty()) {
                                } else {
                                    newPayments.add(p);
                                }
                            }
                            payments.setPayments(newPayments);
                        } else {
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
                    // Children are built as in processCardPayment; the name title becomes the
                    // print name, and keys starting with "#" are skipped.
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
                    
                    go.getForm().putAll(opers.get(0).getForm());
                    go.getViews().putAll(opers.get(0).getViews());
                    go.getTitles().putAll(opers.get(0).getTitles());
                    go.getInputElements().putAll(opers.get(0).getInputElements());

                    if (commInChild) {
                        go.getSumResult().setCommission( new Sum() );
                    }
                    
                    // The change of the group's result is handled like the single case: a PIN code
                    // without saveChange, kept in the keeper with it.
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
				// The group result is not checked before the group is recorded as the last payment
				// and printed.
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

            log.info("<======================================================");
			menuItemRevert();
            if (!cancel) {
                notifier.onProcess(0, null);
            }
			return 0;
		}

        /**
         * Takes the SMS service commission back out of the commission. For example, commission 30
         * with commService 10 leaves 20. Each result must go through here once only.
         */
        private void subSmsCommission(SumResult sumResult) {
            Sum commService = sumResult.getCommService();

            if (commService != null) {
                Sum commission = sumResult.getCommission();
                sumResult.setCommission(commission.sub(commService));
            }
        }

        /**
         * Tells the page whether the given amount can be paid from the current keeper, with
         * keeper, out, commission and change in basic units. Without a keeper the result is null
         * and only logged.
         */
        @Override
        public void onCanDistribute(int sum) {
            Sum distribute = new Sum(sum);

            boolean canPay = canPay(currentKeeper, menuItem.getService(), menuItem.getCommission(), menuItem.getService().getMinSum(), distribute, menuItem.isIgnoreMinMaxCommission());
            SumResult sr = resultPay(currentKeeper, menuItem.getService(), menuItem.getCommission(), menuItem.getService().getMinSum(), distribute, menuItem.isIgnoreMinMaxCommission());

            if (sr != null){
                notifier.onCanDistribute(
                    canPay,
                    currentKeeper.getSum().getBasicSum(),
                    sr.getOut().getBasicSum(),
                    sr.getCommission().getBasicSum(),
                    sr.getChange().getBasicSum()
                );
            } else {
                log.error("SumResult is null.");
            }
        }

        @Override
        public void getMobileProvider(String number) {
            Integer serviceId = FederalNumberValidator.getInstance().getProvider(number);

            log.info("Номер сервиса по емкостям: " + serviceId);
            notifier.onMobileService(serviceId);
        }

        /**
         * True when the calculated out amount is non-empty and at least min; min is compared
         * directly, so it must not be null.
         */
        private boolean canPay(Keeper keeper, Service service, Commission commission, Sum min, Sum operationSum, boolean ignoreMMC) {
            if (keeper == null) {
                return false;
            }
            SumResult sr = resultPay(keeper, service, commission, min, operationSum, ignoreMMC);

            return !sr.getOut().isEmpty() && sr.getOut().compareTo(min) >= 0;
        }

        /**
         * True when a partial payment is allowed and the partial result still reaches min. The
         * service maximum is passed as the cap.
         */
        private boolean canPayPart(Keeper keeper, Service service, Commission commission, Sum min, Sum max, boolean ignoreMMC) {
            if (keeper == null) {
                return false;
            }

            boolean canPayPart = canCalculatePayPartSumResult(keeper);

            if (!canPayPart) {
                return false;
            }
            SumResult sr = CommissionCalculator.calculatePayPart(keeper.getSum(), keeper, commission, service.getMinComm(), service.getCommission(), max, new Date(), "CASH", ignoreMMC, Session.getInstance().getPack().getProviderFee());
            return !sr.getOut().isEmpty() && sr.getOut().compareTo(min) >= 0;
        }

        /**
         * Funds count as undrawn for flagging only when the payment system allows payments below
         * the minimum.
         */
        private boolean isUndrawnFundsSum(Keeper keeper) {
            return ModuleHelper.getPaymentSystem().isProcessLessMinimumPayments() && isUndrawnFunds(keeper);
        }

        /**
         * Chooses the calculation. A partial payment uses calculatePayPart; a divided-commission
         * pack with no operation sum uses calculatePack with the divide sum, or the maximum when
         * there is none; anything else uses calculate with the operation sum. The result is null
         * for a null keeper.
         */
        private SumResult resultPay(Keeper keeper, Service service, Commission commission, Sum min, Sum operationSum, boolean ignoreMMC) {
            if (keeper == null) {
                return null;
            }

            boolean canPayPart = canCalculatePayPartSumResult(keeper);

            if (canPayPart) {
                return CommissionCalculator.calculatePayPart(keeper.getSum(), keeper, commission, service.getMinComm(), service.getCommission(), service.getMaxSum(), new Date(), "CASH", ignoreMMC, Session.getInstance().getPack().getProviderFee());

            }
            if (service.isGroupPaymentDividedCommission() && (operationSum == null || operationSum.isEmpty())) {
                Sum divSum = (service.getDivideSum() != null && !service.getDivideSum().isEmpty()) ? service.getDivideSum() : service.getMaxSum();
                return CommissionCalculator.calculatePack(keeper.getSum(), keeper, commission,
                        service.getMinComm(), service.getCommission(), getPackSums(payments.getPayments()), divSum, service.getMaxSum(), null, new Date(), "CASH", ignoreMMC, smsCost);
            }

            return CommissionCalculator.calculate(keeper.getSum(), keeper, commission,
                    service.getMinComm(), service.getCommission(), operationSum, service.getMaxSum(), null, new Date(), "CASH", menuItem.isIgnoreMinMaxCommission(), Session.getInstance().getPack().getProviderFee(), smsCost);

        }

        /**
         * Like resultPay without the partial case: a divided-commission pack gives one result per
         * part, and anything else gives a single-element list.
         */
        private List<SumResult> calculateList(Keeper keeper, Service service, Commission commission, Sum operationSum, boolean ignoreMMC) {
            if (service.isGroupPaymentDividedCommission() && (operationSum == null || operationSum.isEmpty())) {
                Sum divSum = (service.getDivideSum() != null && !service.getDivideSum().isEmpty()) ? service.getDivideSum() : service.getMaxSum();
                return CommissionCalculator.calculatePackForList(keeper.getSum(), keeper, commission,
                        service.getMinComm(), service.getCommission(), getPackSums(payments.getPayments()), divSum, service.getMaxSum(), null, new Date(), "CASH", ignoreMMC, smsCost);
            }

            return Collections.singletonList(CommissionCalculator.calculate(keeper.getSum(), keeper, commission,
                    service.getMinComm(), service.getCommission(), operationSum, service.getMaxSum(), null, new Date(), "CASH", menuItem.isIgnoreMinMaxCommission(), Session.getInstance().getPack().getProviderFee(), smsCost));
        }

        /**
         * Copies the reference manager into a serialisable stub and wraps it for JAXB. Menu types
         * are copied with loadChildTypes; a missing menu or point options are skipped.
         */
        private ReferencesAdapter convert(ReferenceManager refs) {
            if (refs == null) {
                return null;
            }

            ReferencesStub rs = new ReferencesStub();

            rs.setVersion(refs.getVersion());

            rs.setDealer(refs.getDealer());
            rs.setPoint(refs.getPoint());

            rs.setServiceOptions(refs.getServiceOptions());
            rs.setMenuItemStates(refs.getMenuItemStates());
            rs.setBanners(refs.getBanners());
            rs.setCheckAdvs(refs.getCheckAdvs());
            rs.setAuth(refs.getAuth());
            rs.setUpdateOptions(refs.getUpdateOptions());
            rs.setBank(refs.getBank());
            rs.setPaymentSystem(refs.getPaymentSystem());
            rs.setServerAddresses(refs.getServerAddresses());
            rs.setSecretMenuUsers(refs.getServerUsers());
            rs.setPersonalNumbers(refs.getPersonalNumbers());

            if (refs.getPointOptions() != null) {
                PointOptionsStub pos = new PointOptionsStub(refs.getPointOptions());
                rs.setPointOptions(pos);
            }

            if (refs.getMenu() != null) {
                MenuStub menuStub = new MenuStub();

                menuStub.setIclass(refs.getMenu().getIclass());
                menuStub.setIface(refs.getMenu().getIface());

                if (refs.getMenu().getTypes() != null) {
                    ServiceTypeStub[] st = new ServiceTypeStub[refs.getMenu().getTypes().length];

                    int i = 0;
                    for (ServiceType sts : refs.getMenu().getTypes()) {
                        st[i] = new ServiceTypeStub();

                        loadChildTypes(sts, st[i]);
                        i++;
                    }

                    menuStub.setTypes(st);
                }

                rs.setMenuItems(menuStub);
            }

            log.info("refs=" + rs);

            return new ReferencesAdapter(rs);
        }

        /**
         * Copies one service type and its menu items, then calls itself for every nested type.
         * Missing items or types become empty arrays rather than null.
         */
        public void loadChildTypes(ServiceType from, ServiceTypeStub to) {
            to.setId(from.getId());
            to.setImage(from.getImage());
            to.setStyle(from.getStyle());
            to.setLangs(from.getLangs());
            to.setName(from.getName());
            to.setInvitation(from.getInvitation());
            to.setSortOrder(from.getSortOrder());
            to.setHotkeyPosition(from.getHotkeyPosition());
            to.setScreenType(from.getScreenType());
            to.setDesc(from.getDesc());
            to.setBlocked(from.getBlocked());

            MenuItemStub mItems[] = new MenuItemStub[0];
            if (from.getMenuItems() != null) {
                mItems = new MenuItemStub[from.getMenuItems().length];
                for (int j = 0; j < mItems.length; j++) {
                    mItems[j] = new MenuItemStub();

                    mItems[j].setIdMenuItem(from.getMenuItems()[j].getIdMenuItem());
                    mItems[j].setCommission(from.getMenuItems()[j].getCommission());
                    mItems[j].setHotKey(from.getMenuItems()[j].isHotKey());
                    mItems[j].setVerify(from.getMenuItems()[j].isVerify());
                    mItems[j].setSpecialButton(from.getMenuItems()[j].isSpecialButton());
                    mItems[j].setSortOrder(from.getMenuItems()[j].getSortOrder());
                    mItems[j].setService(from.getMenuItems()[j].getService());
                    mItems[j].setHotkeyPosition(from.getMenuItems()[j].getHotkeyPosition());
                    mItems[j].setFlags(from.getMenuItems()[j].getFlags());
                }
            }
            to.setMenuItems(mItems);

            ServiceTypeStub st[] = new ServiceTypeStub[0];

            if ((from.getTypes() != null) && (from.getTypes().length > 0)) {
                st = new ServiceTypeStub[from.getTypes().length];

                int i = 0;
                for (ServiceType sts : from.getTypes()) {
                    st[i] = new ServiceTypeStub();
                    loadChildTypes(sts, st[i]);
                    i++;
                }
            }
            to.setTypes(st);
        }

        @Override
        public void onSmsNotificationInfo() {
            log.info("Запрос информации об смс оповещении");

            //изначально все недоступно
            boolean enabled = false;
            // Answers only in the payment state. SMS is available when the verifier accepts the
            // service, point and first payment's data, and it is selected according to the
            // service, commission and point.
            boolean selected = false;

            if (!ConnectorState.payment.equals(csController.getPrevios())) {
                notifier.onError(4, "Невозможно получить информацию из текущего состояния коннектора");
                return;
            }

            Point point = ModuleHelper.getPoint();


            if (payments != null && menuItem != null && menuItem.getService() != null) {
                List<InputElement> data = payments.getPayments().get(0).getData();

                enabled = SmsSuccessVerifier.isEnabled(menuItem.getService(), point, data);
                selected = SmsSuccessVerifier.isSelected(menuItem.getService(), menuItem.getCommission(), point);
            }

            short notificationType = SmsSuccessVerifier.getNotificationType(point);

            log.info("*  Смс оповещение доступно: " + enabled);
            log.info("*  Смс оповещение включено: " + selected);
            log.info("*  Тип смс оповещения: " + notificationType);
            // The cost is read only when SMS is available and is sent to the page even when not
            // selected. It is charged, through the outer field, only when both available and
            // selected.
            Sum smsCost = null;

            if (enabled) {
                smsCost = SmsSuccessVerifier.getSmsCost(point);
            }

            log.info("*  Стоимость смс оповещения: " + smsCost);

            if (enabled && selected) {
                HtmlConnectorApplicationContext.this.smsCost = smsCost;
            } else {
                HtmlConnectorApplicationContext.this.smsCost = null;
            }

            notifier.onSmsNotificationInfo(enabled, selected, smsCost, notificationType);
        }

        /**
         * Turns the SMS charge on or off in the payment or cbcactivate state and sends updated
         * sums. The point's cost is used as the charge when turned on.
         */
        @Override
        public void onSmsNotificationSwitch(boolean selected) {
            if (!ConnectorState.payment.equals(csController.getPrevios())
                && !ConnectorState.cbcactivate.equals(csController.getPrevios())) {
                notifier.onError(4, "Невозможно переключить смс оповещение из текущего состояния коннектора");
                return;
            }

            if (selected) {
                log.info("*  Пользователь включил смс оповещение");
                smsCost = SmsSuccessVerifier.getSmsCost(ModuleHelper.getPoint());
                log.info("*  Стоимость оповещения: " + smsCost);
            } else {
                log.info("*  Пользователь отключил смс оповещение");
                smsCost = null;
            }

            updateSums();
        }

        /**
         * Changes the purchase amount during payment. The amount is raised to the minimum,
         * sumRequired is recomputed and the page gets new sums.
         */
        @Override
        public void onSetSumPurchase(Sum sumPurchase) {
            log.info("*  Запрос изменения суммы зачисления, sumPurchase=" + sumPurchase);

            if (!ConnectorState.payment.equals(csController.getPrevios())) {
                notifier.onError(4, "Невозможно задать сумму из текущего состояния коннектора");
                return;
            }

            processSumPurchase(sumPurchase);

            processSumRequire("CASH");
            updateSums();
        }

        /**
         * Sends the page the current sums. The result comes from currentKeeper and is empty when
         * there is none. The canPay and canPayPart flags come from the keeper held in Session. A
         * missing minimum counts as 0, and a missing service commission is sent as 0.
         */
        private void updateSums() {
            SumResult sr = resultPay(currentKeeper, menuItem.getService(), menuItem.getCommission(), menuItem.getService().getMinSum(), sumPurchase, menuItem.isIgnoreMinMaxCommission());

            if (sr == null) {
                sr = new SumResult();
            }
            log.info("*  Исходящие суммы: " + sr);

            Sum minSum = menuItem.getService().getMinSum();
            if (minSum == null) {
                minSum = new Sum(0);
            }
            Sum maxSum = menuItem.getService().getMaxSum();

            Keeper k = Session.getInstance().getCurrentKeeper();

            boolean canPay = canPay(k, menuItem.getService(), menuItem.getCommission(), minSum, sumPurchase, menuItem.isIgnoreMinMaxCommission());
            boolean canPayPart = canPayPart(k, menuItem.getService(), menuItem.getCommission(), minSum, maxSum, menuItem.isIgnoreMinMaxCommission());

            int commService = sr.getCommService() == null ? 0 : sr.getCommService().getBasicSum();

            notifier.onChangeSum(canPay,
                k == null ? new Sum().toString() : k.getSum().toString(),
                sr.getOut().toString(),
                sr.getCommission().toString(),
                sr.getChange().toString(),
                k == null ? new Sum().getBasicSum() : k.getSum().getBasicSum(),
                sr.getOut().getBasicSum(),
                sr.getCommission().getBasicSum(),
                sr.getChange().getBasicSum(),
                commService,
                canPayPart
            );
        }

        /**
         * A partial payment is considered only when funds are not undrawn and the outer canPayPart
         * rule allows it.
         */
        private boolean canCalculatePayPartSumResult(Keeper keeper) {
            return !isUndrawnFunds(keeper) && HtmlConnectorApplicationContext.this.canPayPart(keeper);
        }

        /**
         * Проверяет, остаются ли внесенные средства неиспользованными
         * с учетом минимальной суммы, комиссии и лимита.
         *
         * @param keeper
         * @return boolean
         */
        private boolean isUndrawnFunds(Keeper keeper) {

            // Undrawn means the keeper is below the minimum plus its commission, or below the
            // purchase amount plus its commission while no partial payment rule rescues it. For
            // example, min 100 with commission 5 and 90 inserted gives true. With limit 500,
            // purchase 1000 plus commission 20, 600 inserted and a single payment without a divide
            // sum, it gives false. keeper must not be null.
            Sum min;
            if (menuItem.getService().getMinSum() == null) {
                min = new Sum(0);
            } else {
                min = menuItem.getService().getMinSum();
            }
            Sum max = menuItem.getService().getMaxSum();
            Sum minSumComm;
            minSumComm = CommissionCalculator.calculateCommission(keeper
                            .getSum(), keeper, menuItem.getCommission(),
                    menuItem.getService().getMinComm(), menuItem.getService()
                            .getCommission(), min, max, null, new Date(),
                    "CASH", menuItem.isIgnoreMinMaxCommission(), Session
                            .getInstance().getPack().getProviderFee(), smsCost);
            if (min.add(minSumComm).compareTo(keeper.getSum()) > 0) {
                log.info("isUndrawnFunds:(min+minSumComm > sumIn) result = true");
                return true;
            }
            if (sumPurchase != null) {
                Sum operationSumComm;
                operationSumComm = CommissionCalculator.calculateCommission(keeper
                                .getSum(), keeper, menuItem.getCommission(),
                        menuItem.getService().getMinComm(), menuItem.getService()
                                .getCommission(), sumPurchase, max, null, new Date(),
                        "CASH", menuItem.isIgnoreMinMaxCommission(), Session
                                .getInstance().getPack().getProviderFee(), smsCost);
                if (sumPurchase.add(operationSumComm).compareTo(keeper.getSum()) > 0) {
                    //если сумма которую ввел клиент не достаточно чтобы оплатить сумму из ограничения
                    if (menuItem.getService().getLimitForUndrawnFunds() <= min.getBasicSum()) {
                        log.info("isUndrawnFunds: (limit не задан && fixedSum > sumIn) result = true");
                        return true;
                    } else {
                        // With a limit above the minimum, a multi-payment pack, or a divide sum
                        // below the inserted amount, still counts as undrawn.
                        if ((Session.getInstance().getPack().getPayments() != null
                                && Session.getInstance().getPack().getPayments().size() > 1)
                                || (menuItem.getService().getDivideSum() != null && !menuItem.getService().getDivideSum().isEmpty() && menuItem.getService().getDivideSum().compareTo(keeper.getSum()) < 0)) {
                            log.info("isUndrawnFunds:(fixedSum > sumIn && isGroupPay) result = true");
                            return true;
                        } else if (keeper.getSum().getBasicSum() < menuItem.getService().getLimitForUndrawnFunds()) {
                            log.info("isUndrawnFunds: (fixedSum > sumIn && sumIn < limit) result = true");
                            return true;
                        } else {
                            log.info("isUndrawnFunds:(sumIn < fixedSum) result = false");
                            return false;
                        }
                    }
                }
            }
            log.info("isUndrawnFunds: result = false");
            return false;
        }

        /**
         * Constructing this starts a single-thread scheduler that runs every 10 seconds from the
         * start. In modules 0 and 1, it compares the cached terminal state with the live one and
         * sends onState when they differ; onState also refreshes the cache.
         */
        public class ContextTerminalStateListener {

            public ContextTerminalStateListener() {
                ScheduledExecutorService service = Executors.newSingleThreadScheduledExecutor();
                service.scheduleAtFixedRate(new Runnable() {
                    @Override
                    public void run() {
                        if (currentModule == 0 || currentModule == 1) {
                            if (currentState == null) {
                                currentState = StateFacade.getState();
                            }
                            if (!currentState.equals(StateFacade.getState())) {
                                log.info("Состояние терминала изменилось : " + currentState);
                                LocalConnector.this.onState();
                            }
                        }
                    }

                }, 0, 10, TimeUnit.SECONDS);
            }

        }

  }

        /**
         * Decides whether the inserted money may be paid as a partial amount. It needs a limit
         * above the minimum, money covering the minimum plus commission, a single payment without
         * a smaller divide sum, and a purchase amount plus commission above the keeper with the
         * keeper at or above the limit. For example, min 100, limit 500, purchase 1000 plus 20 and
         * 600 inserted give true; with 400 inserted the result is false.
         */
        private boolean canPayPart(Keeper keeper) {

            Sum min;
            if (menuItem.getService().getMinSum() == null) {
                min = new Sum(0);
            } else {
                min = menuItem.getService().getMinSum();
            }
            Sum max = menuItem.getService().getMaxSum();
            if (menuItem.getService().getLimitForUndrawnFunds() > min.getBasicSum()) {
                Sum minSumComm;
                minSumComm = CommissionCalculator.calculateCommission(keeper
                                .getSum(), keeper, menuItem.getCommission(),
                        menuItem.getService().getMinComm(), menuItem.getService()
                                .getCommission(), min, max, null, new Date(),
                        "CASH", menuItem.isIgnoreMinMaxCommission(), Session
                                .getInstance().getPack().getProviderFee(), smsCost);
                if (min.add(minSumComm).compareTo(keeper.getSum()) > 0) {
                    log.info("canPayPart:(sumIn < min) result = false");
                    return false;
                }
                else {
                    //Ограничение на дробление платежа
                    if ((Session.getInstance().getPack().getPayments() != null &&
                            Session.getInstance().getPack().getPayments().size() > 1) ||
                            (menuItem.getService().getDivideSum() != null && !menuItem.getService().getDivideSum().isEmpty() && menuItem.getService().getDivideSum().compareTo(keeper.getSum()) < 0)) {
                        log.info("canPayPart:(fixedSum > sumIn && groupPayment) result = false");
                        return false;
                    } else if (sumPurchase != null) {
                        Sum operationSumComm;
                        operationSumComm = CommissionCalculator.calculateCommission(keeper
                                        .getSum(), keeper, menuItem.getCommission(),
                                menuItem.getService().getMinComm(), menuItem.getService()
                                        .getCommission(), sumPurchase, max, null, new Date(),
                                "CASH", menuItem.isIgnoreMinMaxCommission(), Session
                                        .getInstance().getPack().getProviderFee(), smsCost);
                        if (sumPurchase.add(operationSumComm).compareTo(keeper.getSum()) > 0) {
                            if (keeper.getSum().getBasicSum() >= menuItem.getService().getLimitForUndrawnFunds()) {
                                log.info("canPayPart:(fixedSum > sumIn && timeout && sumIn >= limit) result = true");
                                return true;
                            } else {
                                log.info("canPayPart:(fixedSum > sumIn) result = false");
                                return false;
                            }
                        }
                    }
                }
            }
            log.info("canPayPart: result = false");
            return false;
        }
  
  /**
   * Sends each scanned string to the page unchanged; scanning-state changes are ignored.
   */
  private class LocalBarcodeScannerListener implements BarcodeScannerListener
  {
    public void onData( String data )
    {
      log.info( "Отправляю данные от сканера штрихкода: " + data );
      notifier.onBarcodeScanner( data );
    }

        @Override
        public void scanningProcess(boolean runProcess) {
        }    
  }

    /**
     * Runs the service-menu actions requested through onServiceMenu. Most report failures as error
     * 0x7777 or ServiceMenuError, while a few only log them.
     */
    private class ServiceMenuConnector implements AdminListener {

        /**
         * Checked by incass before a collection; it is reset to false after each collection.
         */
        private boolean busy = false;

        /**
         * One network updater is shared, so confirm can set the answer that the running update's
         * confirmation loop is waiting for.
         */
        private NetworkConnectorUpdater ncu = new NetworkConnectorUpdater();

        public ServiceMenuConnector() {
            // The log listener is created in any case and attached only when the "netview"
            // appender is a ViewAppender.
            Appender appender = Logger.getLogger("net").getAppender("netview");
            logListener = new LogListener4Connector(500, 200);
            if (appender instanceof ViewAppender) {
                ViewAppender app = (ViewAppender) appender;
                app.addListener(logListener);
            }
        }



        /**
         * The parameter named log hides the logger field, which is why the outer logger is named
         * in full below. A user with no access rights is rejected like a failed login.
         */
        public void validUser(String log, String pass) throws Exception {
            // 1. Проверяем пользователя
            menuUser = UsersUtil.authenticationByMD5(log, pass);
            if (menuUser == null || menuUser.getAccessList() == null || menuUser.getAccessList().isEmpty()) {
                throw new Exception("Authorisation Error");
            }
            // 2. Логируем вход
            HtmlConnectorApplicationContext.this.log.info("Аутентификация пройдена успешно");
            HtmlConnectorApplicationContext.this.log.info("Права пользователя: " + menuUser.getAccessList());
        }

        /**
         * Authenticates again and shows the KKM tab only when the user may see it and the printer
         * type is Kkm or KkmOnline. Errors are only logged, with no reply.
         */
        public void visibleKKMPanel(String log, String pass) {
            try {
                ServerUser user = null;
                user = UsersUtil.authenticationByMD5(log,pass);
                boolean visible = UsersUtil.canShowTab(user, "kkm") &&
                        (getPrinterQueue().getPrinterType() == PrinterType.Kkm ||
                                getPrinterQueue().getPrinterType() == PrinterType.KkmOnline);
                HtmlConnectorApplicationContext.this.log.info("Видимость вкладки KKM = " + visible);
                notifier.onServiceMenu("visiblekkm", new JSONObject().put("visible",visible));
            } catch (Exception ex) {
                HtmlConnectorApplicationContext.this.log.error(ex);
            }
        }

        /**
         * Prints a fixed test receipt of 0.01 with a 5% direct commission, built from bundle
         * texts. It works only with a KKM printer; otherwise it answers error 0x7777.
         */
        public void onTestPay() {
            try {
                if(printerQueue == null || (printerQueue.getPrinterType() != PrinterType.Kkm &&
                 printerQueue.getPrinterType() != PrinterType.KkmOnline))
                throw new Exception(B.get("listener.printer.kkm.error"));
                Operation operation = new Operation();
                operation.setFeHash(PaymentHelper.getFeHash());
                operation.setCheckNumber(9999);
                operation.setCommission(new Commission(0, "5%", CommissionType.Direct, 5.0, new Sum(0)));
                operation.setIdOperation(123456);
                //Добавляем кошелек
                Keeper keeper = new Keeper();
                keeper.addCash(new CashUnit(0, new Sum(0.01),3));
                operation.setKeeper(keeper);
                //Создаем сервис
                Service service = new Service();
                service.setId(0);
                service.setName(B.get("listener.printer.doc.service"));
                service.setPrintName(B.get("listener.printer.doc.service"));
                service.setPrintText(B.get("listener.printer.doc.text"));
                service.setProvider(new Dealer(B.get("listener.printer.doc.agent"), B.get("listener.printer.doc.agent.inn"),
                        B.get("listener.printer.doc.agent.address"), B.get("listener.printer.doc.agent.support"), B.get("listener.printer.doc.agent.support-work-time")));
                operation.setService(service);
                //Добавляем сумму результат
                operation.setSumResult(new SumResult(new Sum(0.01), new Sum(0.0), new Sum(0.01), new Sum(0.0), new Sum(0.0), new Sum(0), null, null));
                //Добавляем номер
                operation.getForm().put("id1", B.get("listener.printer.doc.number"));
                operation.getTitles().put("id1", B.get("listener.printer.doc.number.title"));
                operation.getViews().put("id1", B.get("listener.printer.doc.number.view"));
                //Добавляем дилера
                operation.setDealer(new Dealer(B.get("listener.printer.doc.agent"), B.get("listener.printer.doc.agent.inn"),
                        B.get("listener.printer.doc.agent.address"), B.get("listener.printer.doc.agent.support"), B.get("listener.printer.doc.agent.support-work-time")));
                //Добавляем точку
                operation.setPoint(new Point(1, B.get("listener.printer.doc.point"), B.get("listener.printer.doc.point.address")));
                printerQueue.print(operation);
            } catch (Exception e) {
                log.error(e.getMessage(), e);
                notifier.onError(0x7777, e.getMessage());
            }
        }

        /**
         * Sends the lines collected by the log listener as a JSON array under "logs".
         */
        public void onLogs() {
            try {
                JSONObject o = new JSONObject();
                JSONArray logs = new JSONArray(logListener.getLogs());
                o.put("logs", logs);
                notifier.onServiceMenu("logs", o);
            } catch (JSONException ex) {
                log.error("Ошибка при запросе логов", ex);
                notifier.onError(0x7777, "Error requesting logs: " + ex.getMessage());
            }
        }

        public void onModemInfo() {
            try {
                // Without a modem checker, the error text is sent instead of calling it.
                if (ussdChecker == null) throw new Exception("The modem configuration is not set");
                JSONObject o = ussdChecker.call();
                notifier.onServiceMenu("modeminfo", o);
            } catch (Exception ex) {
                log.error("Ошибка при запросе информации о модеме", ex);
                notifier.onError(0x7777, "An error occurred while requesting information about the modem: " + ex.getMessage());
            }
        }

        /**
         * Sends the contents of both boxes as rows with col1 to col4, in the column order of the
         * table headers. Either box being null ends in the error reply.
         */
        public void getCash(CashBox box, CashBox coinBox) {
            try {
                CashBoxModel cashBoxModel = new CashBoxModel(CashFactory.getDefaultInstance().getCashUnits(), box.
                        getKeeper(), new String[]{B.get("AdminPanel.cashPanel.table.nominal"),
                            B.get("AdminPanel.cashPanel.table.count"), B.get("AdminPanel.cashPanel.table.sum"),
                            B.get("AdminPanel.cashPanel.table.total")});

                CashBoxModel coinBoxModel = new CashBoxModel(CashFactory.getDefaultInstance().getCoinUnits(), coinBox.
                        getKeeper(), new String[]{B.get("AdminPanel.cashPanel.table.nominal"),
                            B.get("AdminPanel.cashPanel.table.count"), B.get("AdminPanel.cashPanel.table.sum"),
                            B.get("AdminPanel.cashPanel.table.total")});
                int i;
                JSONObject result = new JSONObject();
                JSONArray casharr = new JSONArray(), coinarr = new JSONArray();
                for (i = 0; i < cashBoxModel.getRowCount(); i++) {
                    JSONObject row = new JSONObject();
                    row.put("col1", cashBoxModel.getValueAt(i, 0));
                    row.put("col2", cashBoxModel.getValueAt(i, 1));
                    row.put("col3", cashBoxModel.getValueAt(i, 2));
                    row.put("col4", cashBoxModel.getValueAt(i, 3));
                    casharr.put(row);
                }
                for (i = 0; i < coinBoxModel.getRowCount(); i++) {
                    JSONObject row = new JSONObject();
                    row.put("col1", coinBoxModel.getValueAt(i, 0));
                    row.put("col2", coinBoxModel.getValueAt(i, 1));
                    row.put("col3", coinBoxModel.getValueAt(i, 2));
                    row.put("col4", coinBoxModel.getValueAt(i, 3));
                    coinarr.put(row);
                }
                result.put("cash", casharr);
                result.put("coin", coinarr);
                notifier.onServiceMenu("getcash", result);
            } catch (Exception ex) {
                log.error("Ошибка при получении информации о наличности", ex);
                notifier.onError(0x7777, "An error occurred while obtaining information about cash");
            }
        }

        /**
         * Builds the status object. Each device shows "-" until its first status arrives, disk
         * space is in whole megabytes, and lastconnect is in minutes since the last successful
         * connection.
         */
        public void getStatus() {
            JSONObject o = new JSONObject();
            try {
                //проверим состояние купюроприемника:
                String validatorState = null;
                if (validatorStatus == null)
                    validatorState = "-";
                else if (validatorStatus.isError())
                    validatorState = B.get("ServiceMenu.status.error");
                else
                    validatorState = B.get("ServiceMenu.status.ok");
                o.put("validatorstatus", validatorState);

                String printerState = null;
                if (printerStatus == null)
                    printerState = "-";
                else if (!printerStatus.isWork())
                    printerState = B.get("ServiceMenu.status.error");
                else
                    printerState = B.get("ServiceMenu.status.ok");
                o.put("printerstatus", printerState);

                String remoteState = null;
                if (remoteStatus == null)
                    remoteState = "-";
                else if ((remoteStatus & 1) != 0) // bit 0: terminal locked remotely
                    remoteState = B.get("ServiceMenu.status.lock");
                else
                    remoteState = B.get("ServiceMenu.status.ok");
                o.put("remotestatus", remoteState);

                // Usable bytes are divided by 1048576. For example, 5 GiB free shows as 5120.
                String diskSpace = "" + (int) (new File(PathUtils.getAppHome()).getUsableSpace() / (1024 * 1024));
                o.put("diskspace", diskSpace);

                String conn = null;
                String lastconn = null;
                if (errCount == null) {
                    conn = "-";
                    lastconn = "-";
                } else if (errCount == 0) {
                    conn = B.get("ServiceMenu.status.ok");
                    lastconn = "" + ((new Date().getTime() - lastConnect.getTime()) / (60 * 1000));
                } else {
                    conn = MessageFormat.format(B.get("ServiceMenu.status.net-error"), errCount);
                    if (lastConnect != null)
                        lastconn = "" + ((new Date().getTime() - lastConnect.getTime()) / (60 * 1000));
                    else
                        lastconn = "-";
                }
                o.put("connect", conn);
                o.put("lastconnect", lastconn);

                String queue = "";
                // The queue count is the number of pending operations plus pending group
                // operations, with a null array counted as 0.
                Operation[] ops = clientInterface.getQueue().getOperations();
                GroupOperation[] gops = clientInterface.getQueue().getGroupOperations();
                queue = "" + ((ops == null ? 0 : ops.length) + (gops == null ? 0 : gops.length));
                o.put("queue", queue);
                // Sent only if every put succeeded. A JSONException skips the status message and
                // reports error ServiceMenuError instead.
                notifier.onServiceMenu("status", o);
            } catch (JSONException ex) {
                log.error("Ошибка при запросе статуса", ex);
                notifier.onError(ConnectorErrors.ServiceMenuError, "Error requesting status: " + ex.getMessage());
            }
        }

        /**
         * Runs only when a handler is set; otherwise the request is silently ignored.
         */
        @Override
        public void onCashMoneyCollection() {
            if (cashCollectionHandler != null) {
                incass(cashCollectionHandler.getBox());
                log.info("Проведина инкасация купюроприемника");
            }
        }

        @Override
        public void onCoinMoneyCollection() {
            if (coinCollectionHandler != null) {
                incass(coinCollectionHandler.getBox());
                log.info("Проведина инкасация монетоприемника");
            }
        }

        /**
         * Synchronized, so concurrent collection requests run one after another. The collection
         * event reaches the server before the box is emptied.
         */
        private synchronized void incass(CashBox box) {
            if (!busy) {
                UserAction.getInstance().update();
                log.info("Запрос на инкассацию, инициатор: " + MoneyCollectionInitiator.CashInPerson);
                log.info("Инкассируем " + box);
                clientInterface.sendEvent(new Event(EventType.MoneyCollection, "" + MoneyCollectionInitiator.CashInPerson + "," + box.getDeviceClass()));
                Keeper keeper = box.collect();
                if (keeper != null) {
                    int id = 0;
                    try {
                        // The collection number comes from the "collection-id" sequence; a failure
                        // leaves it 0 and is logged.
                        Sequence seq = SequenceManager.getInstance().getSequence("collection-id");
                        id = seq.next();
                    } catch (Exception ex) {
                        log.error("Ошибка при получении номера инкассации: ", ex);
                    }

                    // The collection record is printed and then sent to the server, with the
                    // current service-menu user as the collector.
                    MoneyCollection mc = new MoneyCollection(
                            id,
                            keeper,
                            box.getDeviceClass(),
                            keeper.getCreated(),
                            menuUser
                    );
                    printerQueue.print(mc);
                    clientInterface.sendMoneyCollection(mc);
                }
                log.info("Проинкассировано");
                busy = false;
            } else {
                log.error("Обрабатывается предыдущая инкассация");
            }
        }

        @Override
        public void onRebootTerminal() {
            log.info("Производим перезагрузку терминала");
            SafeReboot.getInstance().reboot();
        }

        @Override
        public void onPowerOffTerminal() {
            log.info("Выключение терминала");
            SafeReboot.getInstance().poweroff();
        }

        @Override
        public void onRestartSoftware() {
            log.info("Произвожу перезапуск ПО");
            // An exit flag file is written before the process ends with code 0.
            DaemonUtil.createExitFlag("_flag_servmenu"); //считаем, что рестарт вызывается из сервис-меню
            System.exit(0);
        }

        @Override
        public void onMinimizeSoftware() {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        /**
         * Ends the process with code 15; starting the configurator ends it with code 16.
         */
        @Override
        public void onCloseSoftware() {
            log.info("Полный останов ПО");
            System.exit(15);
        }

        @Override
        public void onTestPrinter() {
            log.info("Тестирую принтер");
            // A test page is an empty banknote collection with id -1 printed through the normal
            // queue.
            MoneyCollection mc = new MoneyCollection(
                    -1,
                    new Keeper(),
                    DeviceClass.CashAcceptor,
                    null,
                    menuUser
            );
            printerQueue.print(mc);
        }

        /**
         * The result text is sent only when the ping succeeds; a failure is only logged.
         */
        @Override
        public void onTestNetwork() {
            try {
                clientInterface.ping();
                String text = B.get("ServiceMenu.network-test.result", null);
                notifier.onServiceMenu("testnetwork", new JSONObject().put("test", text));
            } catch (Exception ex) {
                log.error("Ошибка при проверке связи", ex);
            }
        }

        @Override
        public void onStartConfig() {
            log.info("Запускаю конфигуратор.");
            System.exit(16);
        }

        /**
         * The balance is requested for the user authenticated by the current request; failures are
         * only logged.
         */
        @Override
        public void onCheckDealerBalance() {
            try {
                notifier.onServiceMenu(
                        "checkdealerbalance",
                        new JSONObject().put("balance", clientInterface.getBalance(menuUser.getId()))
                );
            } catch (Exception ex) {
                log.error("Ошибка запроса баланса агента", ex);
            }
        }

        @Override
        public void onExitConfigurator() {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        /**
         * The update runs on its own single-use executor; shutdown lets the task finish and then
         * releases the thread. Errors inside run are reported by run itself.
         */
        @Override
        public void onNetworkUpdate() {
            try {
                log.info("Проверяем сетевые обновления из меню");
                ExecutorService service = Executors.newSingleThreadExecutor();
                service.execute(ncu);
                service.shutdown();
            } catch (Exception ex) {
                notifier.onError(ConnectorErrors.ServiceMenuError, ex.getMessage());
                log.error("Ошибка при выполнении сетевого обновления", ex);
            }
        }

        @Override
        public void onLocalUpdate() {
        }

        /**
         * Queues an update from a local file. A missing file is reported like any other update
         * failure.
         */
        private void localupdate(String filename) {
            try {
                log.info("Проверяем локальные обновления из меню");
                // A missing file is reported through the same error path as a failed update, with
                // code ServiceMenuError and the file name in the message.
                if (new File(filename).exists()) {
                    LocalConnectorUpdater updater = new LocalConnectorUpdater();
                    updater.checkUpdate(new File(filename));
                } else {
                    throw new Exception("File " + filename + " not found");
                }
            } catch (Exception ex) {
                notifier.onError(ConnectorErrors.ServiceMenuError, ex.getMessage());
                log.error("Ошибка при выполнении локального обновления", ex);
            }
        }

        /**
         * reportAndWait blocks until the fiscal report finishes; a failure is reported as error
         * ServiceMenuError.
         */
        @Override
        public void onReportX() {
            try {
                // reportAndWait blocks the calling thread until the fiscal report finishes. Any
                // failure goes to the menu as error ServiceMenuError.
                getPrinterQueue().reportAndWait(new ReportRequest(KkmOperation.FormReportX));
            } catch (Exception ex) {
                notifier.onError(ConnectorErrors.ServiceMenuError, ex.getMessage());
            }
        }

        @Override
        public void onReportZ() {
            try {
                getPrinterQueue().reportAndWait(new ReportRequest(KkmOperation.FormReportZ));
            } catch (Exception ex) {
                notifier.onError(ConnectorErrors.ServiceMenuError, ex.getMessage());
            }
        }

        @Override
        public void onReportZService() {
            try {
                getPrinterQueue().reportAndWait(new ReportRequest(KkmOperation.FormReportZService));
            } catch (Exception ex) {
                notifier.onError(ConnectorErrors.ServiceMenuError, ex.getMessage());
            }
        }

        @Override
        public void onReportZMem() {
            try {
                getPrinterQueue().reportAndWait(new ReportRequest(KkmOperation.FormReportZMem));
            } catch (Exception ex) {
                notifier.onError(ConnectorErrors.ServiceMenuError, ex.getMessage());
            }
        }

        @Override
        public void onReportByRange(Date start, Date end, boolean detailed) {
        }

        /**
         * Sends the server's collections as an array of id, date in dd.MM.yyyy HH:mm:ss and sum
         * under "mmc". An empty or null list gives an empty array, and failures are only logged.
         */
        @Override
        public void onRequestMoneyCollections() {

            log.info("Запрашиваю инкассации с сервера");
            try {
                MoneyCollection[] mcs = clientInterface.getCollections();
                JSONArray mas = new JSONArray();
                if (mcs != null && mcs.length != 0) {
                    for (MoneyCollection mc : mcs) {
                        JSONObject o = new JSONObject();
                        o.put("id", mc.getId());
                        o.put("date", new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(mc.getDate()));
                        o.put("sum", mc.getKeeper().getSum().getSum());
                        mas.put(o);
                    }
                }
                log.info("Отпраляю ответ");
                notifier.onServiceMenu("requestmoneycollections", new JSONObject().put("mmc", mas));

            } catch (Exception ex) {
                log.error("Ошибка запроса баланса агента", ex);
            }
        }

        /**
         * Prints the first server collection whose id matches. No match prints nothing and sends
         * no reply.
         */
        public void onPrintMoneyCollections(int n) {
            log.info("Запрошена печать инкасации id= " + n);
            try {
                MoneyCollection[] mcs = clientInterface.getCollections();
                if(mcs!= null && mcs.length!=0)
                for (MoneyCollection mc : mcs) {
                    if (mc.getId() == n) {
                        onPrintMoneyCollections(mc);
                        break;
                    }
                }
                log.info("Отпраляю ответ");
            } catch (Exception ex) {
                log.error("Ошибка печати инкасации", ex);
            }
        }

        @Override
        public void onPrintMoneyCollections(MoneyCollection mc) {
            log.info("Печатаю дубль инкассации: " + mc);
            printerQueue.print(mc);
        }

        @Override
        public void onConnect() {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        public void onRefreshNetworkInfo() {
        }

        @Override
        public void onSignalModemUpdate() {
        }

        /**
         * Runs a date-range report with a password on a KKM printer and sends the formatted
         * result. A non-KKM printer or a report failure is answered with error 0x7777.
         */
        public void onReportByRange(Date start, Date end, boolean detailed, String passwd) {
            try {
                if (getPrinterQueue().getPrinterType() != PrinterType.Kkm && getPrinterQueue().getPrinterType() != PrinterType.KkmOnline) {
                    log.error("Принтер не KKM");
                    throw new Exception("Printer is not KKM");
                }
                log.info("Отчет по периоду: с " + start + " по " + end);
                ReportResult reportResult = getPrinterQueue().reportAndWait(new ReportByDate(start, end, detailed, passwd));
                notifier.onServiceMenu("reportbyrange", new JSONObject().put("report",
                        MessageFormat.format(B.get("ServiceMenu.report.result"), reportResult.getMessage(), reportResult.getResult())));
            } catch (Exception ex) {
                log.error(ex);
                notifier.onError(0x7777, MessageFormat.format(B.get("ServiceMenu.report.failure", Locale.ENGLISH), ex));
            }
        }

        @Override
        public void onCashManagerControl(boolean enable) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        public void onCalibrate() {
            try {
                String cPath = null;
                // The calibrator is looked up in the application home first, then in the user
                // home's bin directory, then directly in the user home.
                if (new File(PathUtils.getAppHome() + "/bin/calib").exists()) {
                    cPath = PathUtils.getAppHome() + "/bin/calib";
                } else if (new File(SystemProp.getUserHome() + "/bin/calib").exists()) {
                    cPath = SystemProp.getUserHome() + "/bin/calib";
                } else if (new File(SystemProp.getUserHome() + "/xic").exists()) {
                    cPath = SystemProp.getUserHome() + "/xic";
                }
                if (cPath == null) {
                    throw new Exception(B.get("Provider.admin.nocalib", Locale.ENGLISH));
                } else {
                    Runtime.getRuntime().exec(cPath);
                }
            } catch (Exception ex) {
                log.error("Ошибка калибровки", ex);
                notifier.onError(0x7777, ex.getMessage());
            }
        }

        @Override
        public void onOpenControlPanel() {
            try {
                log.info("Открываю панель управления");
                Runtime.getRuntime().exec("control panel");
            } catch (Exception ex) {
                log.error(ex);
            }
        }

        @Override
        public void onStartGSM() {
        }

        @Override
        public void onFillCoinHopper() {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        public void onPrintCoffeeFullness() {
        }

        @Override
        public void onUpdateCoffeeFullness() {
        }

        @Override
        public void onUnloadPayments() {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        public void onMakeCoffeeDrink() {
        }

        @Override
        public void onSwitchCoffeeMode() {
        }

        @Override
        public void onFlowDownCoinMoneyCollection() {
        }

        @Override
        public void onDispenserMoneyCollection() {
        }

        @Override
        public void onCoinMoneyCollectionNominal() {
        }

        @Override
        public void onStartCMSetup() {
        }

        @Override
        public void onTestFiscalClient() {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        /**
         * Reprints the given number of recent reports; errors go to the page as 0x7777.
         */
        @Override
        public void onReportZCopy(int copyCount) {
            try {
                getPrinterQueue().reportAndWait(new LastReportsReqest(copyCount));
            } catch (Exception ex) {
                notifier.onError(0x7777, ex.getMessage());
            }
        }

        /**
         * Stores 1 for yes and 2 for no; the network updater's confirmation loop waits for either
         * value.
         */
        public void confirm(boolean flag) {
            log.info("Ответ согласия на обновление: " + flag);
            if (flag) {
                ncu.setConfirm(1);
            } else {
                ncu.setConfirm(2);
            }
        }

    }

    /**
     * Queues an update from a local file with automatic confirmation, installing into the
     * application home through its update folder.
     */
    public class LocalConnectorUpdater {

        public void checkUpdate(File file) throws Exception {
            UpdateRequest ur = new UpdateRequest(new FileUpdateStore(file),
                    new AutoUpdateControl(1), new File(PathUtils.getAppHome()),
                    new File(PathUtils.getAppHome(), "/update/"), new LocalUpdateStateListener());
            // A rejected request is turned into an exception for localupdate to report.
            if (!UpdateSystem.getUpdateHandler().addUpdateRequest(ur)) {
                throw new Exception("update request reject");
            }
        }

        /**
         * Only skip, success and the two error kinds are sent to the page; start, confirm,
         * progress and cancel are ignored.
         */
        private class LocalUpdateStateListener implements StateListener {

            public void onStart() {
            }

            public void onSkip() {
                log.debug("Пропустить обноновление");
                notifier.onUpdate("skip", null);
            }

            public void onConfirm(UpdateSize updateSize) {
            }

            public void onProgress(String fileName, int total, int progress) {
            }

            public void onSuccess(UpdateMetric updateMetric) {
                log.debug("Обновление успешно");
                notifier.onUpdate("success", null);
            }

            public void onCancel() {
            }

            public void onLocalError(Exception ex, UpdateMetric updateMetric) {
                try {
                    log.error("Локальная ошибка обновлений", ex);
                    notifier.onUpdate("localerror", new JSONObject().put("message",
                            ex.getMessage()).put("updatemetric", new JSONObject(updateMetric)));
                } catch (Exception ex1) {
                    log.error(ex1);
                }
            }

            public void onGlobalError(Exception ex) {
                try {
                    log.error("Глобальная ошибка обновлений", ex);
                    notifier.onUpdate("globalerror", new JSONObject().put("message", ex.getMessage()));
                } catch (Exception ex1) {
                    log.error(ex1);
                }
            }
        }
    }

    /**
     * Runs a network update in the background. confirm holds the customer's answer: 0 while
     * waiting, 1 to accept and 2 to refuse.
     */
    public class NetworkConnectorUpdater implements Runnable {

        private int confirm;

        public int getConfirm() {
            return confirm;
        }

        public void setConfirm(int confirm) {
            this.confirm = confirm;
        }

        /**
         * Needs the point and update options from the references and a non-empty update URL. The
         * HTTP store uses the update login and password, the point id and the configured socket
         * timeout.
         */
        @Override
        public void run() {
            try {
                Point point = ReferenceManager.getInstance().getPoint();
                UpdateOptions uo = ReferenceManager.getInstance().getUpdateOptions();
                if (point == null || uo == null) {
                    throw new Exception("point not found");
                }
                if (uo.getUpdateUrl() == null || uo.getUpdateUrl().isEmpty()) {
                    throw new Exception("update url is empty ");
                }
                UpdateRequest ur = new UpdateRequest(
                        new HttpUpdateStore(updateUrl(uo.getUpdateUrl()),
                        uo.getUpdateLogin(), uo.getUpdatePassword(), point.getId(), AppDefaults.getInstance().getIntegerValue("system.update.socket.timeout")),
                        new LocalGuiUpdateControl(), new File(PathUtils.getAppHome()),
                        new File(PathUtils.getAppHome(), "/update/"), new LocalUpdateStateListener());
                if (!UpdateSystem.getUpdateHandler().addUpdateRequest(ur)) {
                    throw new Exception("update request reject");
                }

            } catch (Exception ex) {
                notifier.onError(0x7777, ex.getMessage());
                log.error("Ошибка при выполнении сетевого обновления", ex);
            }

        }

        /**
         * Appends the update version (v5 unless a system property overrides it) and the OS folder.
         * For example, base U on Windows without an override gives U/v5/windows/.
         */
        private String updateUrl(String url) {
            String version = "v5";
            String v = SystemProp.getUpdateVersion();
            if (v != null && !v.isEmpty()) {
                version = v;
            }
            // 1 is the Linux code returned by OsDetector
            if (OsDetector.current() == OsDetector.LINUX) {
                return url + "/" + version + "/linux/";
            }
            return url + "/" + version + "/windows/";
        }

        /**
         * Forwards every update stage to the page, including start, progress with file name and
         * totals, confirmation size and cancel.
         */
        private class LocalUpdateStateListener implements StateListener {

            public void onStart() {
                log.debug("Начало обноновлений");
                notifier.onUpdate("start", null);
            }

            public void onSkip() {
                log.debug("Пропустить обноновление");
                notifier.onUpdate("skip", null);
            }

            public void onConfirm(UpdateSize updateSize) {
                try {
                    log.debug("Согласие на обновление: " + updateSize);
                    notifier.onUpdate("\u0441onfirm", new JSONObject().put("updatesize", updateSize));
                } catch (Exception ex) {
                    log.error(ex);
                }
            }

            public void onProgress(String fileName, int total, int progress) {
                try {
                    log.debug("Прогресс обновления: fileName <" + fileName + "> total <" + total
                            + "> progress <" + progress + ">");
                    notifier.onUpdate("progress", new JSONObject().put("filename", fileName).put(
                            "total", total).put("progress", progress));
                } catch (Exception ex) {
                    log.error(ex);
                }
            }

            public void onSuccess(UpdateMetric updateMetric) {
                log.debug("Обновление успешно");
                notifier.onUpdate("success", null);
            }

            public void onCancel() {
                log.debug("Обновление отменино");
                notifier.onUpdate("cancel", null);
            }

            public void onLocalError(Exception ex, UpdateMetric updateMetric) {
                try {
                    log.error("Локальная ошибка обновлений", ex);
                    notifier.onUpdate("localerror", new JSONObject().put("message",
                            ex.getMessage()).put("updatemetric", new JSONObject(updateMetric)));
                } catch (Exception ex1) {
                    log.error(ex1);
                }
            }

            public void onGlobalError(Exception ex) {
                try {
                    log.error("Глобальная ошибка обновлений", ex);
                    notifier.onUpdate("globalerror", new JSONObject().put("message", ex.getMessage()));
                } catch (Exception ex1) {
                    log.error(ex1);
                }
            }
        }

        private class LocalGuiUpdateControl implements UpdateControl {

            /**
             * Asks the page to confirm, then polls every 100 ms. Only an answer of 1 installs the
             * update; refusal, no answer in time or an exception skips it. For example, a yes
             * after 3 seconds ends the wait at about 3000 ms and returns true.
             */
            public boolean confirmUpdate(int size) {
                try {
                    log.info("Update size=" + size + ", needs to confirm");
                    // The answer is reset before asking, so an answer from an earlier update is
                    // never reused.
                    confirm = 0;
                    int time = 0;
                    notifier.onUpdate("showconfirmupdate", new JSONObject().put("size", size));
                    // wait up to 10 seconds for the user's answer
                    while (confirm == 0 && time < 10000) {
                        time += 100;
                        Thread.currentThread().sleep(100);
                    }
                    if (confirm != 1) {
                        return false;
                    } else {
                        return true;
                    }
                } catch (Exception ex) {
                    log.error(ex);
                    return false;
                }
            }

            /**
             * Retries while fewer than five errors have occurred.
             */
            public boolean confirmRetry(int errorCount, Exception ex) {
                if (errorCount < 5) {
                    return true;
                }
                return false;
            }

            /**
             * A restart after an update is always accepted.
             */
            public boolean confirmRestart() {
                return true;
            }
        }
    }

    @Override
    public void toMainMenu() {
    }

    @Override
    public ClientInterface getServerConnector() {

        return clientInterface;
    }

    @Override
    public PrinterQueue getPrinterQueue() {
        return printerQueue;
    }

    /**
     * This context has no fraud queue, shell or task executor, so these getters return null and
     * the screen methods do nothing.
     */
    @Override
    public FraudQueue getFraudQueue() {
        return null;
    }

    @Override
    public Shell getShell() {

        return null;
    }

    @Override
    public WatchDog getWatchDog() {
        return watchDog;
    }

    @Override
    public TaskExecutor getTaskExecutor() {
        return null;
    }

    @Override
    public void showScreen(ContentScreen screen) {
    }

    @Override
    public void showWait(WaitScreen waitScreen) {
    }

    @Override
    public void showDialog(DialogInterface dialogScreen) {
    }

    /**
     * Must be called before collections or the getcash button are used.
     */
    public void setCollectionHandlers(MoneyCollectionHandler cashCollectionHandler, MoneyCollectionHandler coinCollectionHandler) {
        this.cashCollectionHandler = cashCollectionHandler;
        this.coinCollectionHandler = coinCollectionHandler;
    }

    public void addModuleTyteListener(ModuleTypeListener listener) {

        moduleTypeListeners.add(listener);
    }

    /**
     * Notifies listeners in HashSet iteration order, which is not the order they were added in.
     */
    private void notifyModuleTypeListeners(int moduleType) {
        for (ModuleTypeListener mtl : moduleTypeListeners) {
            mtl.onChange(moduleType);
        }
    }

    /**
     * Intent that reports a result code for a method and returns the connector to load. A refused
     * transition is reported like the other state errors.
     */
    private class LocalExitIntent implements Intent {

        private final int errorCode;
        private final String method;
        ConnectorStateController csController;

        public LocalExitIntent(int errorCode, String method,
                ConnectorStateController csController) {
            this.errorCode = errorCode;
            this.method = method;
            this.csController = csController;
        }

        @Override
        public void process() {
            log.info("*  Возвращаю ошибку: " + errorCode);
            try {
                notifier.onlyResultCode(errorCode, method);
                csController.go2NewState(ConnectorState.load);
            } catch (ConnectorStateController.WrongMethodInvocation ex) {
                log.error("Не удалось изменить состояние коннектора."
                        + ex.getMessage());
                clientInterface.sendEvent(new Event(
                        EventType.SoftwareFault, ex.getMessage()));
                notifier.onError(0x1111, ex.getMessage());
            }
        }

        /**
         * The intent reports type 2.
         */
        @Override
        public int getType() {
            return 2;
        }
    }
}

package ru.torteza.app.html;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import org.apache.log4j.Logger;
import ru.torteza.app.context.ApplicationContext;
import ru.torteza.app.html.connector.InterfaceNotifier;
import ru.torteza.app.html.connector.KioskdListener;
import ru.torteza.app.html.connector.model.BeginResult;
import ru.torteza.app.html.connector.model.BrowserInfo;
import ru.torteza.app.html.connector.model.Connector;
import ru.torteza.app.html.connector.model.ConnectorState;
import ru.torteza.app.html.connector.model.Payments;
import ru.torteza.app.html.connector.utils.ConnectorStateController;
import ru.torteza.app.html.connector.utils.UssdChecker4Connector;
import ru.torteza.app.html.connector.websocket.WebSocketConnectListener;
import ru.torteza.app.html.connector.websocket.WebSocketServer;
import ru.torteza.app.session.Pack;
import ru.torteza.app.session.Session;
import ru.torteza.app.state.TerminalState;
import ru.torteza.application.JammInformer;
import ru.torteza.application.collection.MoneyCollectionHandler;
import ru.torteza.cash.Keeper;
import ru.torteza.cash.Sum;
import ru.torteza.cash.acceptor.cbc.HtmlCbcModule;
import ru.torteza.cash.manager.CashManager;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.gui.utils.menu.MenuByServiceIdVisitor;
import ru.torteza.gui.utils.menu.MenuUtils;
import ru.torteza.hardware.device.DeviceClass;
import ru.torteza.hardware.device.cashin.validator.status.ValidatorStatus;
import ru.torteza.hardware.device.cashin.validator.status.ValidatorStatusListener;
import ru.torteza.hardware.device.print.queue.PrinterQueue;
import ru.torteza.hardware.device.print.status.PrinterStatus;
import ru.torteza.hardware.device.print.status.PrinterStatusObserver;
import ru.torteza.hardware.device.scanner.BarcodeScanner;
import ru.torteza.hardware.device.scanner.BarcodeScannerListener;
import ru.torteza.hardware.device.watchdog.WatchDog;
import ru.torteza.intent.Intent;
import ru.torteza.module.Module;
import ru.torteza.module.ModuleStore;
import ru.torteza.module.ModuleTypeListener;
import ru.torteza.module.input.admin.LogListener4Connector;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.point.ServerUser;
import ru.torteza.service.comission.Commission;
import ru.torteza.srv.api.event.Event;
import ru.torteza.srv.api.event.EventType;
import ru.torteza.srv.connector.ClientInterface;
import ru.torteza.system.util.network.NetObserver;
import ru.torteza.system.util.network.RemoteStatusObserver;

/**
 * Application context that wires the HTML connector to the terminal: startup,
 * status updates, the barcode scanner and the connector's begin and reinit requests.
 */
public class HtmlConnectorApplicationContext implements ApplicationContext, NetObserver,
        RemoteStatusObserver, PrinterStatusObserver, ValidatorStatusListener
{
  private Logger log;
  private Logger logGui;
  private PrinterQueue printerQueue;
  private ClientInterface clientInterface;
  private WatchDog watchDog;
  private WebSocketServer wss;
  private LocalConnector connector;
  private InterfaceNotifier notifier;
  private Payments payments;
  private TerminalState currentState;
  private Commission backupcommission1;
  private Commission backupcommission2;
  private MenuItem menuItem;
  private Sum sumPurchase;
  private Sum smsCost;
  private Keeper currentKeeper;
  private Set<CashUnit> cashUnits;
  private Set<CashUnit> coinUnits;
  private CashManager cashManager;
  private HtmlCbcModule cbcModule;
  private MoneyCollectionHandler cashCollectionHandler;
  private MoneyCollectionHandler coinCollectionHandler;
  private ServerUser menuUser;
  private ServiceMenuConnector smc;
  private ValidatorStatus validatorStatus;
  private Integer remoteStatus;
  private PrinterStatus printerStatus;
  private Date lastConnect;
  private Integer errCount;
  private LogListener4Connector logListener;
  private Sum sumRequired;
  private boolean enableCashManager;
  private UssdChecker4Connector ussdChecker;
  private int currentModule;
  private ServerUser collectorUser;
  private boolean setPersonalComm;
  private Set<ModuleTypeListener> moduleTypeListeners;

  /**
   * watchDog and ussdChecker are not checked and may be null. The other four dependencies are
   * required and rejected with IllegalArgumentException.
   */
  HtmlConnectorApplicationContext( CashManager cashManager, PrinterQueue printerQueue,
          ClientInterface clientInterface, JammInformer jammInformer,
          WatchDog watchDog, UssdChecker4Connector ussdChecker )
  {
    if( cashManager == null )
      throw new IllegalArgumentException( "Нуждаюсь в CashManager" );
    if( printerQueue == null )
      throw new IllegalArgumentException( "Нуждаюсь в PrinterQueue" );
    if( clientInterface == null )
      throw new IllegalArgumentException( "Нуждаюсь в ServerConnector" );
    if( jammInformer == null )
      throw new IllegalArgumentException( "Нуждаюсь в JammInformer" );

    logGui = Logger.getLogger( "gui" );
    // With additivity off, "gui" messages go only to that logger's own appenders and not to the
    // root logger's.
    logGui.setAdditivity( false );

    log = Logger.getLogger( "pay" );
    // The same applies to the "pay" logger.
    log.setAdditivity( false );

    logGui.info( "Инициализация оборудования" );
    this.watchDog = watchDog;
    this.cashManager = cashManager;
    this.printerQueue = printerQueue;
    this.clientInterface = clientInterface;

    this.cbcModule = new HtmlCbcModule( clientInterface );
    // The HTML cash acceptor module is registered with the cash manager as a cash device.
    cashManager.addCashDevice( cbcModule );


    logGui.info( "Инициализация WebSoketServer" );

    this.wss = WebSocketServer.getInstance();

    this.notifier = new InterfaceNotifier( this.wss );

    // The connector must exist before KioskdListener is built, because the listener is given this
    // reference.
    this.connector = new LocalConnector();
    KioskdListener listener = new KioskdListener( this.connector );
    this.wss.addMessageListener( listener );


    this.smc = new ServiceMenuConnector();

    this.ussdChecker = ussdChecker;
    if( ussdChecker != null )
    {
      this.ussdChecker.setLog( log );
    }
    moduleTypeListeners = new HashSet<ModuleTypeListener>();

    // The scanner listener is registered at construction, so barcode data is forwarded to the
    // interface even before start is called.
    BarcodeScanner.getScanner().addListener( new LocalBarcodeScannerListener() );
  }

  public void start()
  {
    if( wss != null )
    {
      logGui.info( "Стартуем коннектор" );
      // The WebSocket server is started on fixed port 8000. Module 1 is then announced to the
      // module type listeners.
      wss.start( 8000 );
      log.info( "Устанавливаем модуль: 1" );
      currentModule = 1;
      notifyModuleTypeListeners( 1 );
    }
  }

  public void stop()
  {
    if( wss != null )
    {
      logGui.info( "Останавливаем коннектор" );
      wss.stop();
    }
  }


  /**
   * On success the error counter is reset and the connection time recorded. On failure the counter
   * is incremented, starting at 1 when it was never set.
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

  public void update( int remoteStatus )
  {
    // The null check must come first, because comparing the Integer field with an int unboxes it.
    // With no status stored yet, that would throw a NullPointerException.
    if( this.remoteStatus == null || this.remoteStatus != remoteStatus )
    {
      this.remoteStatus = remoteStatus;
    }
  }

  /**
   * The status argument must not be null. The first non-null status is always stored, since equals
   * with a null field is false.
   */
  public void update( DeviceClass deviceClass, PrinterStatus status )
  {
    if( !status.equals( printerStatus ) )
    {
      printerStatus = status;
    }
  }

  @Override
  public void update( ValidatorStatus status )
  {
    // The same rule as for the printer status applies: status must be non-null.
    if( !status.equals( this.validatorStatus ) )
    {
      validatorStatus = status;      
    }
  }

  public void errorEvent( String comment )
  {
  }

  public Connector getConnector()
  {
    return connector;
  }

  @Override
  public void setModule( Module module )
  {
    // Setting a module is not supported by this context and always throws.
    throw new UnsupportedOperationException( "Not supported yet." );
  }

  @Override
  public ModuleStore getModuleStore()
  {
    return null;
  }

  /**
   * The target id is ignored; every toMainMenu overload leads to the same call.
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
    // Redirection is never allowed by this context.
    return false;
  }


  private class LocalConnector implements Connector, WebSocketConnectListener
  {
    ConnectorStateController csController;

    public LocalConnector()
    {
      csController = new ConnectorStateController( notifier, connector, clientInterface, log );
    }

    @Override
    public void onLoad( BrowserInfo browserInfo )
    {
      // The previous state is read before the transition attempt. If the transition is refused,
      // the catch uses it to tell a repeated load call apart from a load that arrives while a
      // payment session is still open.
      ConnectorState constate = csController.getPrevios();
      try
      {
        csController.go2NewState( ConnectorState.load );
      }
      catch( ConnectorStateController.WrongMethodInvocation ex )
      {
        // A second load in a row is reported to the server and the interface as a fault.
        // Processing then continues to the connection log and onState, as on a normal load.
        if( constate == ConnectorState.load )
        {
          clientInterface.sendEvent( new Event( EventType.SoftwareFault, ex.getMessage() ) );
          notifier.onError( 0x1111, ex.getMessage() );
          log.debug( "Дублированный вызов метода <load>" );
        }
        else
        {
          log.error( "Не удалось изменить состояние коннектора." + ex.getMessage() );
          clientInterface.sendEvent( new Event( EventType.SoftwareFault, ex.getMessage() ) );
          notifier.onError( 0x1111, ex.getMessage() );
          log.debug( "Платежная сессия начата ранее. Производим отмену платежной сессии" );
          // If the first cancel attempt returns a nonzero result, a second attempt is made with
          // argument 1.
          int result = onCancel( 0 );
          if( result!=0 )
            onCancel( 1 );
          // Returning here skips the connection log and onState, so the interface gets no state
          // push after a forced cancel.
          return;
        }
      }
      log.info( "Новое соединение с web-интерфейсом: " + browserInfo );

      onState();

    }


    @Override
    public void onBegin( String language, int idService )
    {
      try
      {
        csController.getPrevios();
        csController.go2NewState( ConnectorState.begin );

        log.info( ">======================================================" );
        log.info( "*  " + "Выбрана оплата, id-service=" + idService );


        // The session is cleared before the service lookup, so stale payment data is gone even
        // when the service id turns out to be unknown.
        clearSession();

        MenuByServiceIdVisitor mv = new MenuByServiceIdVisitor( idService );

        MenuUtils.processMenu( mv );
        menuItem = mv.getMenuItem();
        log.info( "*  " + "Пункт меню: " + menuItem );

        if( menuItem == null )
        {
          // An unknown service id is reported as a software fault that carries the requested id.
          clientInterface.sendEvent( new Event( EventType.SoftwareFault, "html,begin,id-servide=" + idService + " - not found" ) );
          log.info( "*  " + "Возвращаем ошибку: 1" );

          // A BeginResult of 1 with service 0 signals failure; success sends 0 with the resolved
          // service id.
          notifier.onBegin( new BeginResult( 1, 0 ) );

          // The controller is moved through cancel back to load, so the next begin from the
          // interface is accepted as a valid transition.
          csController.go2NewState( ConnectorState.cancel );
          csController.go2NewState( ConnectorState.load );

          return;
        }

        notifier.onBegin( new BeginResult( 0, menuItem.getService().getId() ) );

        Pack p = new Pack();
        p.setService( menuItem.getService() );
        p.setCommission( menuItem.getCommission() );

        // The pack holds the service and commission from the matched menu item and becomes the
        // session's correct pack. It is set only after the interface has been told the begin
        // succeeded.
        Session.getInstance().setCorrectPack( p );

      }
      catch( ConnectorStateController.WrongMethodInvocation ex )
      {
        log.error( "Не удалось изменить состояние коннектора." + ex.getMessage() );
        clientInterface.sendEvent( new Event( EventType.SoftwareFault, ex.getMessage() ) );
        notifier.onError( 0x1111, ex.getMessage() );
      }

    }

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
        payments = null;
        sumPurchase = null;
        cashUnits = null;
        coinUnits = null;
        smsCost = null;
        Keeper temp_keeper = null;
        // The cash manager is disabled only if this context had enabled it. Otherwise temp_keeper
        // stays null and the stored keeper is kept.
        if( enableCashManager )
        {
          temp_keeper = cashManager.disable();
        }
        // The current keeper is replaced only by a keeper with a non-empty sum. An empty one would
        // otherwise wipe out money already held.
        if( temp_keeper != null && temp_keeper.getSum() != null && !temp_keeper.getSum().isEmpty() )
        {
          currentKeeper = temp_keeper;
        }
        // The session always receives the keeper, even when it was not replaced, so both refer to
        // the same object after reinit.
        Session.getInstance().setCurrentKeeper( currentKeeper );

        // The flag is cleared unconditionally, so a later reinit does not call disable again until
        // the cash manager is re-enabled.
        enableCashManager = false;

        log.info( "Текущее состояние кошелька:" + currentKeeper );

        MenuByServiceIdVisitor mv = new MenuByServiceIdVisitor( idService );

        MenuUtils.processMenu( mv );
        menuItem = mv.getMenuItem();
        log.info( "*  " + "Пункт меню: " + menuItem );

        if( menuItem == null )
        {
          clientInterface.sendEvent( new Event( EventType.SoftwareFault, "html,reinit,id-servide=" + idService + " - not found" ) );
          log.info( "*  " + "Возвращаем ошибку: 1" );

          notifier.onReinit( new BeginResult( 1, 0 ) );

          // As in onBegin, failure returns the controller to load through cancel.
          csController.go2NewState( ConnectorState.cancel );
          csController.go2NewState( ConnectorState.load );

          return;
        }

        notifier.onReinit( new BeginResult( 0, menuItem.getService().getId() ) );
      }
      catch( ConnectorStateController.WrongMethodInvocation ex )
      {
        log.error( "Не удалось изменить состояние коннектора." + ex.getMessage() );
        // Every refused state change is reported the same way, as a server fault event plus
        // interface error code 0x1111.
        clientInterface.sendEvent( new Event( EventType.SoftwareFault, ex.getMessage() ) );
        notifier.onError( 0x1111, ex.getMessage() );
      }
    }

  }
  
  private class LocalBarcodeScannerListener implements BarcodeScannerListener
  {
    public void onData( String data )
    {
      log.info( "Отправляю данные от сканера штрихкода: " + data );
      // Scanner data is passed to the interface unchanged.
      notifier.onBarcodeScanner( data );
    }
    
    public void scanningProcess( boolean running )
    {
    }    
  }
}

/*
 * Process-wide holder of the card module manager and the single current card session. openSession
 * routes the manager's user-interface events through eventsProxy, whose listener can be swapped
 * without reopening, and closeSession ends the session and clears it. The store also passes
 * terminal point data and the BIN-based PAN filter to the manager and runs reversal of the last
 * operation. It keeps the cash-require and out-cancel listeners, which are cancelled or fired once
 * and then dropped.
 */
package ru.torteza.module.card;

import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.cards.v2.connector.model.TerminalAddressInfo;
import ru.torteza.cards.v2.module.CardModule;
import ru.torteza.cards.v2.module.CardModuleManager;
import ru.torteza.cards.v2.module.CashRequireListener;
import ru.torteza.cards.v2.module.UserInterfaceEventListener;
import ru.torteza.cards.v2.module.conf.AdditionParams;
import ru.torteza.cards.v2.module.conf.Configureable;
import ru.torteza.cards.v2.processor.PanFilterSimple;
import ru.torteza.intent.Intent;
import ru.torteza.module.card.proxy.BankDepositListenerProxy;
import ru.torteza.module.card.proxy.CardModuleEventsProxy;
import ru.torteza.module.card.proxy.DepositListenerProxy;
import ru.torteza.reference.point.BINList;
import ru.torteza.reference.point.Point;
import ru.torteza.system.util.Translit;

public class CardModuleStore
{
    private static final CardModuleStore instance = new CardModuleStore();

    private CardModuleManager manager;

    /**
     * The current session; null before the first open and after a closeSession that returns
     * normally.
     */
    private CardModule cm;

    private boolean cardReaderOnly;
    
    /**
     * Proxy handed to the manager on every open; setUserEventInterfaceListener retargets it.
     */
    private final CardModuleEventsProxy eventsProxy = new CardModuleEventsProxy();
    protected DepositListenerProxy depositProxy = new DepositListenerProxy ();
    protected BankDepositListenerProxy bankDepositProxy = new BankDepositListenerProxy();
    
    private CashRequireListener cashRequireListener;
    private CashRequireListener bankCashRequireListener;
    
    private OutCancelListener outCancelListener;
    
    private String lastTerminalId;
    
    /**
     * True only when the current session came from openSessionFromInputModule; each plain
     * openSession resets it.
     */
    private boolean openFromInputModule;
    
    private static final Logger log = Logger.getLogger("pay");

    public static CardModuleStore getInstance()
    {
        return instance;
    }

    public boolean isCardReaderOnly()
    {
        return cardReaderOnly;
    }

    public void setCardReaderOnly( boolean cardReaderOnly )
    {
        this.cardReaderOnly = cardReaderOnly;
    }

    public CardModuleEventsProxy getEventsProxy()
    {
        return eventsProxy;
    }

    public DepositListenerProxy getDepositProxy()
    {
        return depositProxy;
    }

    public BankDepositListenerProxy getBankDepositProxy()
    {
        return bankDepositProxy;
    }

    public void setManager(CardModuleManager manager)
    {
        this.manager = manager;
    }
    
    public boolean isInit()
    {
        return manager != null;
    }

    /**
     * Returns null without a manager. Opening again replaces cm without closing an earlier
     * session.
     */
    public CardModule openSession(UserInterfaceEventListener usel)
    {
        if(manager == null) return null;
        eventsProxy.setListener(usel);
        cm = manager.openSession( eventsProxy ); 
        openFromInputModule = false;
        return cm;
    }
    
    public CardModule openSessionFromInputModule(UserInterfaceEventListener usel)
    {
    	CardModule session = openSession(usel);
    	if(session != null)
    		openFromInputModule = true;
    	return session;
    }
    
    public boolean isOpenFromInputModule()
    {
    	return openFromInputModule;
    }
    
    /**
     * Ready and NeedReverse are read from the manager state; both are false when there is no
     * manager.
     */
    public boolean isReady()
    {
        return manager != null &&
                manager.getCardModuleManagerState() 
                        == CardModuleManager.CardModuleManagerState.Ready;
    }
    
    public boolean isNeedReverse()
    {
        return manager != null &&
                manager.getCardModuleManagerState() 
                        == CardModuleManager.CardModuleManagerState.NeedReverse;
    }
    
    /**
     * Needs a non-null binList and a set manager; the filter is rebuilt from the list's valid,
     * invalid, capture and IIN sets.
     */
    public void updatePanFilter( BINList binList )
    {
        log.info( "Update PAN-filter: " + binList );

        PanFilterSimple pfs = new PanFilterSimple(
                binList.getValid(),
                binList.getInvalid(),
                binList.getCapture(),
                binList.getIin());
        manager.setPanFilter(pfs);
    }
    
    /**
     * True when the manager reports the reversal done, and also when there is no manager, so retry
     * loops such as ReverseTask stop.
     */
    public boolean reverse()
    {
        if(manager != null)
        {
            log.debug("Run revert last");
            return manager.reverseLast();
        } else {
            log.debug("Need revert last, but manager is null");
            return true;
        }
    }
    
    public CardModule getCurrentSession()
    {
        return cm;
    }
    
    /**
     * Needs an open session; cm is cleared only when closeSession on it returns normally.
     */
    public void closeSession(boolean cl) {
        cm.closeSession( cl );
        cm = null;
    }
    
   /**
    * Any exception from closing, including the one raised when no session is open, is logged at
    * debug level and swallowed; cm keeps its value if the module's close threw.
    */
   public void closeSessionSafe(boolean cl)
    {
        try
        {
            closeSession(cl);
        }
        catch(Exception e)
        {
           log.debug(e, e);
        }
    }

   
   /**
    * Does nothing unless both the point and the manager exist. Name, area and city are
    * transliterated and upper-cased, the address only transliterated, and null parts are sent as
    * empty strings; the point's card-module-point attribute becomes the terminal id.
    */
   public void setReference(Point p)
   {
       if(p != null && manager != null) 
       {
    	   
    	   String pointName = (p.getName() == null? "" : Translit.translit(p.getName()).toUpperCase());
    	   String region = p.getArea() == null? "" : Translit.translit(p.getArea()).toUpperCase();
    	   String city = p.getCity() == null? "" : Translit.translit(p.getCity()).toUpperCase();
    	   String address = p.getAddress() == null? "" : Translit.translit(p.getAddress());
           manager.setTerminalAddressInfo(new TerminalAddressInfo(p.getIndex(), region, city, address, pointName));
           
           String cmPoint = p.getAttributes().get("card-module-point");
           
           // terminal id is pushed to the manager only when it changes
           if(cmPoint != null && !cmPoint.equals(lastTerminalId))
           {
               lastTerminalId = cmPoint;
               manager.setTerminalId(lastTerminalId);
           }
       }
   }
   
   /**
    * Null unless the manager implements Configureable and its addition-params map holds type.
    */
   public AdditionParams getParams(String type)
   {
       Map<String,AdditionParams> params;
       if(
               manager != null && 
               manager instanceof Configureable &&
               (params = ((Configureable)manager).getAdditionParams()) != null &&
               params.containsKey(type))
       {
           return params.get(type);
       }
       return null;
   }

   public CashRequireListener getCashRequireListener()
    {
        return cashRequireListener;
    }

    public void setCashRequireListener( CashRequireListener cashRequireListener )
    {
        this.cashRequireListener = cashRequireListener;
    }

    public CashRequireListener getBankCashRequireListener()
    {
        return bankCashRequireListener;
    }

    public void setBankCashRequireListener( CashRequireListener bankCashRequireListener )
    {
        this.bankCashRequireListener = bankCashRequireListener;
    }

    public void setUserEventInterfaceListener( UserInterfaceEventListener usel )
    {
        eventsProxy.setListener( usel );
    }

    public void setOutCancelListener( OutCancelListener outCancelListener )
    {
        this.outCancelListener = outCancelListener;
    }

    /**
     * The listener is told onCancel before it is dropped, so it is notified at most once.
     */
    public void clearCashRequireListener()
    {
        if( cashRequireListener != null ) cashRequireListener.onCancel();
        cashRequireListener = null;
    }

    public void clearBankCashRequireListener()
    {
        if( bankCashRequireListener != null ) bankCashRequireListener.onCancel();
        bankCashRequireListener = null;
    }

    /**
     * One-shot: the listener is cleared after firing and must be set again for the next cancel.
     */
    public void invokeOutCancelListener( Intent intent )
    {
        if( outCancelListener != null ) outCancelListener.cancel(intent);
        outCancelListener = null;
    }
    
}

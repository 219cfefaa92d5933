/*
 * Wraps a remote cash-back-card service as a cash acceptor. While it is enabled and has a cash
 * storage, activate asks the server to redeem a card by PIN against the storage's allowed sum. A
 * successful result's rest is stored as a CashBackCard. Every result goes to the registered
 * listeners in two passes, one before storing and one after.
 */
package ru.torteza.cash.acceptor.cbc;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

import ru.torteza.cash.CashFactory;
import ru.torteza.cash.Sum;
import ru.torteza.cash.acceptor.ManagedCashAcceptor;
import ru.torteza.cash.manager.observer.UpdateFirmwareListener;
import ru.torteza.cash.unit.CashBackCard;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.sequence.Sequence;
import ru.torteza.sequence.SequenceManager;
import ru.torteza.srv.api.cbc.ActivationResult;
import ru.torteza.srv.api.cbc.ActivationResultType;
import ru.torteza.srv.api.cbc.CashBackCardInterface;

/**
 * Cashbackcard modul wrapper
 */
public class CbcModule extends ManagedCashAcceptor {
    private CashBackCardInterface server;
    /**
     * Set only by enable and disable; while false, each activate answers ErrPermit without calling
     * the server.
     */
    private boolean enable;
    /**
     * A HashSet, so a listener added twice is notified once, and the notification order is not
     * fixed.
     */
    private Set<CbcModuleListener> listeners;
    private Logger log;
    
    public CbcModule(CashBackCardInterface server){
        if (server == null) throw new IllegalArgumentException("Интерфейс сервера не должен быть пустым");
        this.server = server;
        listeners = new HashSet<CbcModuleListener>();
        log = Logger.getLogger("pay");
    }
    
    public void addListener(CbcModuleListener listener){
        // Null listeners are silently ignored.
        if (listener != null) listeners.add(listener);
    }
    
    
    /**
     * Both unit sets are ignored; enabling only flips the flag that activate checks.
     */
    public final synchronized void enable(Set<CashUnit> cashUnits, Set<CashUnit> coinUnits) {
        enable = true;
    }

    public final synchronized void disable() {
        enable = false;
    }
    
    /**
     * Synchronized with enable and disable, so the flag cannot change mid-activation and
     * concurrent activations run one at a time.
     */
    public final synchronized void activate(String pin, Sum sum){
        ActivationResult result = null;
        if (enable && cashStorage != null){
            
            // Any exception here, including from the sequence or allowed-sum lookup, becomes an
            // ErrNetwork result with zero rest.
            try{
                Sequence seq = SequenceManager.getInstance().getSequence("cbcard");
                Sum allowed = cashStorage.getAllowedSum();
                log.info("Запрошено гашение карты сдачи, допустимая сумма: " + allowed);
                result = server.acivateCashBackCard(pin, sum, allowed, seq.next());
            }catch(Exception ex){
                log.info("Ошибка при гашении карты сдачи", ex);
                result = new ActivationResult(ActivationResultType.ErrNetwork, 0, null);
            }
        } else {
            // Reached when the module is disabled or has no cash storage attached.
            result = new ActivationResult(ActivationResultType.ErrPermit, 0, null);
        }
        
        Logger.getLogger("pay").info("Результат гашения: " + result);
        
        // The first pass fires before the card is stored, so listeners see the result but not yet
        // the updated storage.
        for(CbcModuleListener l : listeners){
            l.onActivationResult(result);
        }
        
        // Only an Ok result creates a card; its nominal is the returned rest and its reference is
        // the operation id.
        if (result != null && result.getError() == ActivationResultType.Ok && cashStorage != null){
            CashBackCard cbc = CashFactory.getDefaultInstance().getCashBackCard();
             
            cbc.setNominal(result.getRest());
            cbc.setRef(result.getIdOperation());
            cashStorage.addCbc(cbc);
        }

        // The second pass runs after storing, for every result, errors included.
        for(CbcModuleListener l : listeners){
            l.onActivationProcess(result);
        }
    } 
    

    @Override
    public String toString() {
        return "cashbackcard module";
    }

    /**
     * The allowed sum is read from the cash storage on each activation instead.
     */
    public void setMaxSum(Sum sum) {
        //do nothing
    }

    public void updateFirmware(File updateFolder, String model, UpdateFirmwareListener listener) {
        //do nothing
    }
}

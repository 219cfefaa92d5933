/*
 * Performs the same cash-back-card redemption as CbcModule, but returns the outcome to the caller
 * instead of broadcasting it to listeners. While enabled and given a cash storage, activate asks
 * the server to redeem the PIN against the storage's allowed sum. On Ok, it adds a CashBackCard
 * for the rest. Otherwise it returns ErrPermit or ErrNetwork.
 */
package ru.torteza.cash.acceptor.cbc;

import java.io.File;
import java.util.Set;

import org.apache.log4j.Logger;

import ru.torteza.cash.CashFactory;
import ru.torteza.cash.Sum;
import ru.torteza.cash.acceptor.ManagedCashAcceptor;
import ru.torteza.cash.manager.observer.UpdateFirmwareListener;
import ru.torteza.cash.unit.CashBackCard;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.sequence.SequenceManager;
import ru.torteza.srv.api.cbc.ActivationResult;
import ru.torteza.srv.api.cbc.ActivationResultType;
import ru.torteza.srv.api.cbc.CashBackCardInterface;
import ru.torteza.srv.connector.ConnectorException;

public class HtmlCbcModule extends ManagedCashAcceptor {
    private CashBackCardInterface server;
    private boolean enable;
    
    public HtmlCbcModule(CashBackCardInterface server){
        if (server == null) throw new IllegalArgumentException("Интерфейс сервера не должен быть пустым");
        this.server = server;
    }
    
    
    /**
     * The unit sets are ignored; only the flag read by activate changes.
     */
    public final synchronized void enable(Set<CashUnit> cashUnits, Set<CashUnit> coinUnits) {
        enable = true;
    }

    public final synchronized void disable() {
        enable = false;
    }
    
    /**
     * Synchronized with enable and disable, so activations run one at a time and the flag stays
     * fixed for the whole call.
     */
    public final synchronized ActivationResult activate(String pin, Sum sum){
        ActivationResult result = null;
        if (enable && cashStorage != null){
            try{
                Sum allowed = cashStorage.getAllowedSum();
                Logger.getLogger("pay").info("Запрошено гашение карты сдачи, допустимая сумма: " + allowed);
                // Only ConnectorException maps to ErrNetwork; any other exception from the
                // storage, sequence or server leaves this method and stores no card.
                result = server.acivateCashBackCard(pin, sum, allowed, SequenceManager.getValueQuietly("cbcard"));
            } catch (ConnectorException ex){
                result = new ActivationResult(ActivationResultType.ErrNetwork, 0, null);
            }
        } else {
            // When disabled or without a cash storage, the request is refused with zero rest and
            // no server call.
            result = new ActivationResult(ActivationResultType.ErrPermit, 0, null);
        }
        
        Logger.getLogger("pay").info("Результат гашения: " + result);
        
        // For example, an Ok result with rest R and operation id X yields a card of nominal R
        // referenced by X, and the same result is then returned.
        if (result != null && result.getError() == ActivationResultType.Ok && cashStorage != null){
            CashBackCard cbc = CashFactory.getDefaultInstance().getCashBackCard();
            cbc.setNominal(result.getRest());
            cbc.setRef(result.getIdOperation());
            cashStorage.addCbc(cbc);
        }
      
        return result;
    }

    @Override
    public String toString() {
        return "cashbackcard module";
    }

    public void setMaxSum(Sum sum) {
        //do nothing
    }

    public void updateFirmware(File updateFolder, String model, UpdateFirmwareListener listener) {
        //do nothing
    }
    
 
}

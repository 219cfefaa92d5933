package ru.torteza.application;

import org.apache.log4j.Logger;

import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.module.ModuleTypeListener;
import ru.torteza.srv.api.event.Event;
import ru.torteza.srv.api.event.EventType;
import ru.torteza.srv.connector.ClientInterface;

/**
 * Обработчик отсутствия действий пользователя. Если в течении n событий оплаты не было, то посылаемс событие на сервер. 
 * 
 */
public class EmptyUserActionsListener implements ModuleTypeListener{
    
    /**
     * Limits come from settings; zero or less disables the corresponding warning.
     */
    private int maxSOC;//макс число открытых экранов меню
    private int maxPMOC;//макс число в стеке модулей платежа
           
    private int screenOpenedCount;//сколько экранов открыто с последнего платежа
    private int paymentModuleOpenedCount;//счетчик открытий стека модулей платежа
    
    private int lastModule;
    
    
    private ClientInterface sc;
    private Logger log;
    
    public EmptyUserActionsListener(ClientInterface sc) {
        this.sc = sc;
        maxSOC = AppDefaults.getInstance().getIntegerValue("menu.screen.open.empty.max", 0);
        maxPMOC = AppDefaults.getInstance().getIntegerValue("module.payment.open.empty.max", 0);
        log = Logger.getLogger("pay");
    }
    
    
    @Override
    public void onChange(int moduleType) {
     
        // Only a change of module counts, so repeated notifications for the same module type do
        // not increment the counters.
        if (lastModule != moduleType) {
            //обработаем смену модуля - нужно сбросить все поля счетчики
            if (moduleType == 5) {
                reset();
            } else if (moduleType == 3) {
                //обработаем стек модулей платежа
                screenOpenedCount = 0;
                // Entering module type 3 restarts the menu screen count and counts one payment
                // module opening.
                paymentModuleOpenedCount++;
                
                if (maxPMOC > 0 && paymentModuleOpenedCount > maxPMOC) {
                    log.info("Превышен лимит пустого открытия модуля оплаты. Отправляю событие");
                    sc.sendEvent(new Event(EventType.Warning, "No payment " + paymentModuleOpenedCount + " discovery payment module"));
                    // The counter restarts after each warning, so with a limit of 3 a warning
                    // follows every fourth opening.
                    paymentModuleOpenedCount = 0;
                }
            }
            lastModule = moduleType;
        }
    }
    
    
    public void reset() {
        screenOpenedCount = 0;
        paymentModuleOpenedCount = 0;
    }
    
    
    public void incScreenOpen() {
        screenOpenedCount++;
        
        if (maxSOC > 0 && screenOpenedCount > maxSOC) {
            log.info("Превышен лимит пустого открытия экранов меню. Отправляю событие");
            sc.sendEvent(new Event(EventType.Warning, "No payment " + screenOpenedCount + " discovery menu screens"));
            // Same rule as for payment modules: a limit of 5 warns on the sixth screen and then
            // starts over.
            screenOpenedCount = 0;
        }
        
    }
    
    
}

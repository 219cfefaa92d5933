/*
 * Forwards a named smart-card function and its string parameters to the SmartCardProcessor held by
 * CardProcessorStore, running it against this handler's card reader. The result is wrapped in a
 * Response, and bridge-level hardware errors are rethrown as the input-model HardwareException.
 */
package ru.torteza.module.input.advanced.hdw;

import java.util.Map;

import ru.torteza.hdw.dev.crd.CardReader;
import ru.torteza.hdwbridge.sc.SmartCardProcessor;
import ru.torteza.input.model.Data;
import ru.torteza.input.model.advanced.actions.hdw.HardwareException;
import ru.torteza.input.model.advanced.actions.hdw.SmartCardHandler;
import ru.torteza.input.model.advanced.actions.request.Response;
import ru.torteza.module.input.advanced.CardProcessorStore;

public class SmartCardHandlerImpl implements SmartCardHandler {

    private CardReader cardReader;

    public SmartCardHandlerImpl(CardReader cardReader) {
        if (cardReader == null) {
            throw new NullPointerException("CardReader is null");
        }
        this.cardReader = cardReader;
    }

    @Override
    public Response<Data> execute(String func, Map<String, String> data) throws HardwareException {
        // The processor is fetched from the store on every call, so it can be set after the
        // handler is built; if none is set, the call fails with HardwareException.
        SmartCardProcessor scp = CardProcessorStore.getInstance().getProcessor();
        if (scp != null) {
            try {
                // Both numeric Response fields are fixed at 0 and the processor's result becomes
                // the payload.
                return new Response(0, 0, scp.execute(cardReader, func, data));
            } catch (ru.torteza.hdwbridge.HardwareException ex) {
                throw new HardwareException(ex);
            }
        } else {
            throw new HardwareException("SmartCardProcessor is not set");
        }

    }
    
}

/*
 * Adapts a CardReader to the CardReaderHandler interface. The constructor requires a non-null
 * reader and a non-null state listener, and enable hands that same listener to the device each
 * time. eject and readTrack turn the reader's own exceptions into HardwareException. readTrack
 * goes through the reader's magnetic API and accepts only track numbers 1, 2 and 3.
 */
package ru.torteza.module.input.advanced.hdw;

import ru.torteza.hdw.dev.crd.CardReader;
import ru.torteza.hdw.dev.crd.CardReaderException;
import ru.torteza.hdw.dev.crd.CardStateListener;
import ru.torteza.hdw.dev.crd.MagneticApi;
import ru.torteza.hdw.dev.crd.TrackErrorException;
import ru.torteza.input.model.advanced.actions.hdw.CardReaderHandler;
import ru.torteza.input.model.advanced.actions.hdw.HardwareException;

public class CardReaderHandlerImpl implements CardReaderHandler {

    private CardReader cardReader;
    private CardStateListener listener;

    /**
     * Both arguments are required; a null reader raises NullPointerException with the message
     * "CardReaderHandlerImpl", and a null listener raises it with "CardStateListener".
     */
    public CardReaderHandlerImpl(CardReader cardReader, CardStateListener listener) {
        if (cardReader == null) {
            throw new NullPointerException("CardReaderHandlerImpl");
        }
        if (listener == null) {
            throw new NullPointerException("CardStateListener");
        }
        this.cardReader = cardReader;
        this.listener = listener;
    }

    @Override
    public void enable() throws HardwareException {
        cardReader.enableDevice(listener);
    }

    @Override
    public void disable() throws HardwareException {
        cardReader.disableDevice();
    }

    @Override
    public void eject() throws HardwareException {
        // CardReaderException is wrapped so callers deal only with HardwareException.
        try {
            cardReader.ejectCard();
        } catch (CardReaderException ex) {
            throw new HardwareException(ex);
        }
    }

    @Override
    public void release() throws HardwareException {
        cardReader.release();
    }

    /**
     * Fails before any read when the reader has no magnetic API. For track 2 the call is
     * magneticApi.readTrack(2); a number such as 0 or 4 falls through to the HardwareException
     * naming it.
     */
    @Override
    public String readTrack(int trackId) throws HardwareException {
        MagneticApi magneticApi = cardReader.getMagneticApi();
        if (magneticApi==null){
            throw new HardwareException("Magnetic card is not support");
        }
        try {
            if (trackId==1){
                return magneticApi.readTrack(1);
            }
            else if (trackId == 2) {
                return magneticApi.readTrack(2);
            }
            else if (trackId == 3) {
                return magneticApi.readTrack(3);
            }
            // This HardwareException is not caught by the catch clauses below, because they handle
            // only the reader's exception types, so it reaches the caller unchanged.
            throw new HardwareException("Track number is wrong: " + trackId);
        } catch (CardReaderException ex) {
            throw new HardwareException(ex);
        } catch (TrackErrorException ex) {
            throw new HardwareException(ex);
        }
    }
    
}

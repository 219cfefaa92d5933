/*
 * Reads one track from a card through a card-module session and hands the track string, or null,
 * back to a CardRequestListener. run opens a session with a LocalGuiListener and asks the module
 * for card data. LocalCardDataListener gets the data or an error, may show an error dialog, then
 * stores a Runnable on the GUI listener and closes the session. When the session closes, _onClosed
 * runs that Runnable, so the result is delivered only after closing; with nothing stored it
 * cancels the whole input module.
 */
package ru.torteza.module.input.advanced;

import i18n.B;

import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.app.context.ApplicationContext;
import ru.torteza.cards.v2.connector.model.CardData;
import ru.torteza.cards.v2.model.CardModuleError;
import ru.torteza.cards.v2.module.CardModule;
import ru.torteza.cards.v2.module.CardModuleCardDataListener;
import ru.torteza.cards.v2.module.UserInterfaceEvent;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.input.model.advanced.actions.request.CardRequestListener;
import ru.torteza.module.card.CardModuleStore;
import ru.torteza.module.card.DataProvider;
import ru.torteza.module.card.DataProviderAdapter;
import ru.torteza.module.card.UniversalGuiListener;
import ru.torteza.module.input.Environment;

public class CardReaderService {
    
    private static final Logger log = Logger.getLogger("pay");
    
    private final ApplicationContext context;
    private final AdvancedInputModule module;
    /**
     * Gives the GUI listener the module's data context; getData reads it again on each call
     * instead of keeping a snapshot.
     */
    private final DataProvider dataProvider;
    
    //вход
    private int track;
    private Environment environment;
    private CardRequestListener listener;
    
    private LocalGuiListener guiListener;
    /**
     * True from a started read until onCardData or onError clears it; volatile so a value written
     * on one thread is seen by cancel on another.
     */
    private volatile boolean invokeOperation;
    
    public CardReaderService(ApplicationContext context, AdvancedInputModule module) {
        this.context = context;
        this.module = module;
        this.dataProvider = new DataProviderAdapter() {
            @Override
            public Map<String, Object> getData() {
                return CardReaderService.this.module.getDataContext();
            }
        };
    }
    
    /**
     * The inputs are stored before the session opens because both inner listeners read track,
     * environment and listener later. Any Throwable while opening is logged and treated as no
     * session, and the listener then gets null at once.
     */
    public void run(Environment environment, int track, CardRequestListener listener) {
        CardModule cm;
        try {
            this.track = track;
            this.listener = listener;
            this.environment = environment;
            this.guiListener = new LocalGuiListener(context, environment, dataProvider);
            cm = CardModuleStore.getInstance().openSession(guiListener);
        } catch(Throwable e) {
            log.error(e, e);
            cm = null;
        }
        if(cm == null && listener != null) {
            listener.onResult(null);
        } else {
            // Set before getCardData, so a cancel during the read cancels the operation instead of
            // only closing the session.
            invokeOperation = true;
            if(cm != null) {
                cm.getCardData(new LocalCardDataListener());
            }
        }
    }
    
    /**
     * With a read pending, asks the module to cancel it; otherwise, or when cancelOperation throws
     * IllegalStateException, closes the session directly. With no current session it does nothing.
     */
    public void cancel() {
        log.info("Cancel CardReaderService");
        final CardModule tcm = CardModuleStore.getInstance().getCurrentSession();
        if(tcm != null) {
            try {
                if(invokeOperation) {
                    tcm.cancelOperation();
                } else {
                    CardModuleStore.getInstance().closeSessionSafe(true);
                }
            } catch (IllegalStateException e) {
                CardModuleStore.getInstance().closeSessionSafe(true);
            }
        }
    }
    
    
    /**
     * Session GUI listener that adds one stored Runnable to UniversalGuiListener, run when the
     * session UI closes.
     */
    private class LocalGuiListener extends UniversalGuiListener {
        
        private Runnable closedListener;
        
        public LocalGuiListener(ApplicationContext context, Environment environment, DataProvider dataProvider) {
            super(context, environment, log, dataProvider);
        }
        
        public void setClosedListener(Runnable closedListener) {
            this.closedListener = closedListener;
        }
        
        @Override
        public void onEvent(UserInterfaceEvent uie, Runnable r) {
            // For the three capture events, the close is set to report null to the caller instead
            // of cancelling the module; the event still goes to the superclass.
            if(uie == UserInterfaceEvent.CARD_CAPTURED_BY_HOST ||
                    uie == UserInterfaceEvent.CARD_CAPTURED_BY_TIMEOUT ||
                    uie == UserInterfaceEvent.CARD_CAPTURE_FAIL) {
                CardReaderService.this.guiListener.setClosedListener(new Runnable() {
                    @Override
                    public void run() {
                        if(listener != null) {
                            listener.onResult(null);
                        }
                    }
                });
            }
            super.onEvent(uie, r);
        }
        
        @Override
        public synchronized void _onClosed() {
            final Runnable r = closedListener;
            if(r != null) {
                r.run();
                closedListener = null;
            } else {
                CardReaderService.this.module.cancel(null);
            }
        }
        
    }//LocalGuiListener
    
    private class LocalCardDataListener implements CardModuleCardDataListener {
        
        @Override
        public void onError(CardModuleError cme, String mess) {
            invokeOperation = false;
            log.info("CardModuleError: "+cme+" "+mess);
            final String code;
            // Each known error maps to a message key; any other value leaves code null, so no
            // dialog is shown and nothing is stored for the close.
            switch (cme) {
                case ERROR_NO_CARD_TIMEOUT:
                    code = "Provider.advanced.crs.error.card-timeout";
                    break;
                case ERROR_USER_CANCEL:
                    code = "Provider.advanced.crs.error.cancel-by-user";
                    break;
                case ERROR_CARD_READER:
                    code = "Provider.advanced.crs.error.cardreader";
                    break;
                case ERROR_CARD_WRONG:
                    code = "Provider.advanced.crs.error.card-wrong";
                    break;
                case ERROR_MODULE:
                    code = "Provider.advanced.crs.error.unknown";
                    break;
                default:
                    code = null;
                    break;
            }
            if(code != null) {
                final String message = B.get(code, environment.getLocale());
                // A user cancel leads to cancelling the module once the dialog closes; every other
                // mapped error leads to a null result.
                if(cme == CardModuleError.ERROR_USER_CANCEL) {
                    onExitError(message);
                } else {
                    onError(message);
                }
            }
        }
        
        @Override
        public void onCardData(CardData cd) {
            invokeOperation = false;
            log.info("CardData: "+cd);

            String resultData = null;
            // Only the requested track is taken; a track outside 1..3 or a missing track leaves
            // resultData null. For example, track 2 with getTrack2() null shows the
            // "Provider.advanced.crs.error.track2" text, and track 5 shows the "wrong-track" text.
            if(track == 1 && cd.getTrack1() != null) {
                resultData = cd.getTrack1();
            } else if(track == 2 && cd.getTrack2() != null) {
                resultData = cd.getTrack2();
            } else if(track == 3 && cd.getTrack3() != null) {
                resultData = cd.getTrack3();
            }
            
            if(resultData == null) {
                if(track > 0 && track <= 3) {
                    onError(B.get("Provider.advanced.crs.error.track"+track, environment.getLocale()));
                } else {
                    onError(B.get("Provider.advanced.crs.error.wrong-track", environment.getLocale()));
                }
            }
            
            // Stored before closing so _onClosed delivers resultData instead of cancelling the
            // module.
            guiListener.setClosedListener(new ClosedListener(resultData));
            CardModuleStore.getInstance().closeSessionSafe(true);
        }

        /**
         * Shows an error dialog; closing it stores a null result for _onClosed and closes the
         * session.
         */
        void onError(String mess) {
            final DialogScreen dialog = ComponentFactory.getInstance().createDialog(
                    DialogType.Error, mess, 10,
                    DC.cases(1, environment.getLocale()),
                    UserCase.Ok);
            dialog.addListener(new DialogListener() {
                @Override
                public void dialogClosed(UserCase userCase) {
                    guiListener.setClosedListener(new ClosedListener(null));
                    CardModuleStore.getInstance().closeSessionSafe(true);
                }
            });
            context.showDialog(dialog);
        }
        
        /**
         * Same dialog as onError, but closing it makes _onClosed cancel the input module instead
         * of reporting a result.
         */
        void onExitError(String mess) {
            final DialogScreen dialog = ComponentFactory.getInstance().createDialog(
                    DialogType.Error, mess, 10,
                    DC.cases(1, environment.getLocale()),
                    UserCase.Ok);
            dialog.addListener(new DialogListener() {
                @Override
                public void dialogClosed(UserCase userCase) {
                    guiListener.setClosedListener(new Runnable() {
                        @Override
                        public void run() {
                            module.cancel(null);
                        }
                    });
                    CardModuleStore.getInstance().closeSessionSafe(true);
                }
            });
            context.showDialog(dialog);
        }
        
        
        /**
         * Sends a fixed result, which may be null, to the caller's listener when the session
         * closes; nothing is sent if no listener was given.
         */
        private final class ClosedListener implements Runnable {
            
            private final String resultData;
            
            public ClosedListener(String resultData) {
                this.resultData = resultData;
            }
            
            @Override
            public void run() {
                if(listener != null) {
                    listener.onResult(resultData);
                }
            }
            
        }
        
    }//LocalCardDataListener
    
}

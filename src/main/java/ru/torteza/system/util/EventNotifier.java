/*
 * Routes error, warning and restart notifications from static calls to one installed handler. It
 * can also send a message only once, or at most once per time window. init installs the handler
 * and the clock; until then every notify call is dropped. The once variants share one set of
 * message hashes. The windowed variants share a map from hash to the mark of the last send, read
 * from the TimeMarker.
 */
package ru.torteza.system.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import ru.torteza.srv.api.event.EventType;

public abstract class EventNotifier {
    /**
     * Handler set by init; while null, the notify methods do nothing.
     */
    private static EventNotifier instance;
    /**
     * Clock for the windowed methods; defaults to whole seconds and can be replaced through init.
     */
    private static TimeMarker timeMarker = new SystemTimeMarker();    
    /**
     * Hashes of texts already passed to the once methods, shared by all three, so a text sent as
     * an error is later suppressed as a problem too. Texts with equal hashCode count as the same
     * text.
     */
    private static final Set<Integer> messages = new HashSet<Integer>();
    /**
     * Mark of the last accepted send per message hash, shared by both windowed methods.
     */
    private static final Map<Integer, Long> timeouts = new HashMap<Integer, Long>();
        
    public static void init(EventNotifier instance, TimeMarker timeMarker) {
        if (instance==null)
            throw new NullPointerException("Instance is null");
        if (timeMarker==null)
            throw new NullPointerException("TimeMarker is null");        
        EventNotifier.instance = instance;
        EventNotifier.timeMarker = timeMarker;
    }
       
    protected abstract void onError(Throwable ex);
    protected abstract void onError(String message);
    protected abstract void onErrorType(EventType eventType, String message);
    protected abstract void onProblem(String message);
    protected abstract void onRequestRestart(String cause);
   
    public static void notifyError(Throwable ex) {
        if (instance!=null) instance.onError(ex);       
    }
    
    public static void notifyError(String message) {
        if (instance!=null) instance.onError(message);  
    }    
 
    public static void notifyErrorType(EventType eventType, String message) {
        if (instance!=null) instance.onErrorType(eventType, message);  
    }    
 
    
    public static void notifyProblem(String message) {
        if (instance!=null) instance.onProblem(message);        
    }

    public static void requestRestart(String cause) {
        if (instance!=null) instance.onRequestRestart(cause);
    }                

    // Одноразовая нотификация
    public static void notifyErrorOnce(String message) {
        if (message==null) return;
        int mHash = message.hashCode();
        if (messages.contains(mHash)) return;
        // The hash is recorded before delegating, so a text passed before init is still marked and
        // is not sent after init either.
        messages.add(mHash);
        notifyError(message);
    }

    public static void notifyErrorTypeOnce(EventType eventType, String message) {
        if (message==null) return;
        int mHash = message.hashCode();
        if (messages.contains(mHash)) return;
        messages.add(mHash);
        notifyErrorType(eventType, message);
    }
    
    public static void notifyProblemOnce(String message) {
        if (message==null) return;
        int mHash = message.hashCode();
        if (messages.contains(mHash)) return;
        messages.add(mHash);
        notifyProblem(message);
    }

    // Периодическая нотификация (одна в диапазоне timeout)
    public static void notifyError(String message, int timeout) {
        if (canNotify(message,timeout)) 
            notifyError(message);
    }

    public static void notifyProblemOnce(String message, int timeout) {
        if (canNotify(message,timeout)) 
            notifyProblem(message);
    }
    
    /**
     * Accepts when the text was never sent or at least timeout marks have passed, and stores the
     * current mark. With timeout 60: a send at 1000 stores 1000, a call at 1059 is refused (59 <
     * 60), and one at 1060 is sent and stores 1060. Refused calls leave the mark unchanged.
     */
    private static boolean canNotify(String message, int timeout) {
        if (message==null) return false;
        if (timeout<=0)
            throw new IllegalArgumentException("Timeout must be positive");
        long current = timeMarker.getMark();
        int mHash = message.hashCode();
        Long mark = timeouts.get(mHash);
        if (mark!=null && (current-mark)<timeout)
            return false;
        timeouts.put(mHash, current);
        return true;
    }
}

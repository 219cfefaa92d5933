/*
 * Holds the current module; setting one tells each registered type listener the module type and
 * each timeout listener its inactivity timeout.
 */
package ru.torteza.module;

import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

import ru.torteza.gui.timeout.InactivityTimeoutListener;

public class ModuleStore {
    
    private Module module;
    
    /**
     * Sets, so registering the same listener twice still notifies it once; there is no removal.
     */
    private final Set<ModuleTypeListener> listeners = new HashSet<ModuleTypeListener> ();
    private final Set<InactivityTimeoutListener> timeoutListeners = new HashSet<InactivityTimeoutListener> ();
    private final Logger log = Logger.getLogger("gui");

    public Module getModule() {
        return module;
    }

    /**
     * A null module throws in the log line before the field changes. Notification runs
     * synchronously on the caller's thread in set iteration order.
     */
    public void setModule(Module module) {
        log.info("Open module: "+ ModuleMessage.getModuleType(module.getType()));
        this.module = module;
        for (ModuleTypeListener listener : listeners) {
            log.info("Notify: "+listener.getClass().getSimpleName());
            listener.onChange(module.getType());
        }
        for (InactivityTimeoutListener listener : timeoutListeners) {
            listener.onChange(module.getInactivityTimeout());
        }
    }
    
    public void addListener(ModuleTypeListener listener) {
        if (listener != null) {
            log.info("ModuleStor@addListener: "+listener.getClass().getSimpleName());
            listeners.add(listener);
        }
    }
    
     public void addListener(InactivityTimeoutListener listener) {
        if (listener != null) {
            timeoutListeners.add(listener);
        }
    }
    
}

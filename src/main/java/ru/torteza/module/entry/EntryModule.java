/*
 * Contract for an entry module: a restorable module started with a service type, menu item and
 * intent.
 */
package ru.torteza.module.entry;

import ru.torteza.intent.Intent;
import ru.torteza.module.Module;
import ru.torteza.module.Restorable;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.service.ServiceType;

public interface EntryModule extends Restorable, Module {
    
    void start(ServiceType st, MenuItem mi, Intent i);

}

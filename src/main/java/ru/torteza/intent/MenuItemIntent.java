/*
 * Intent of type OPEN_HANDLER that, when processed, asks the AppEnvironment singleton to open the
 * menu item supplied at construction.
 */
package ru.torteza.intent;

import ru.torteza.app.AppEnvironment;
import ru.torteza.reference.menu.MenuItem;

public class MenuItemIntent implements Intent {
    private MenuItem menuItem;

    public MenuItemIntent(MenuItem menuItem) {
        this.menuItem = menuItem;
    }

    public void process() {
        AppEnvironment.getInstance().open(menuItem);
    }

    public int getType() {
        return OPEN_HANDLER;
    }
}

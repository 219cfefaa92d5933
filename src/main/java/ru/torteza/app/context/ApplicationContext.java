/*
 * Adds to the input module context the ways back to the main menu and access to the module store.
 */
package ru.torteza.app.context;

import ru.torteza.intent.Intent;
import ru.torteza.module.ModuleStore;

public interface ApplicationContext extends InputModuleContext {

    void toMainMenu();

    void toMainMenu(int targetId);

    void toMainMenu(Intent intent);
    
    void toMainMenuGroup(int label);

    ModuleStore getModuleStore();
}

/*
 * Contract for the administrator screen content: callers set it up with a locale, register
 * AdminListener callbacks and push in money collection records.
 */
package ru.torteza.module.input.admin;

import java.util.Locale;

import ru.torteza.gui.screen.content.ContentScreen;
import ru.torteza.hardware.device.cashin.MoneyCollection;

/**
 * Диалог экрана администратора.
 * (может запускаться из любого экрана)
 * 
 */
public interface AdminScreen extends ContentScreen {

    void init(Locale loc);

    void addListener(AdminListener listener);
    
    void setMoneyCollections(MoneyCollection[] moneyCollections);
}

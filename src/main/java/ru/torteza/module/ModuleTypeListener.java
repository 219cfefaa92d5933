/*
 * Callback receiving the new module type each time ModuleStore sets a module.
 */
package ru.torteza.module;

import java.io.Serializable;

public interface ModuleTypeListener extends Serializable {

    public void onChange(int type);
}

/*
 * Keeps the latest module type reported through onChange in a static volatile field that anyone
 * can read through getCurrentModuleType. Because the field is static, each instance updates the
 * same shared value.
 */
package ru.torteza.application;

import ru.torteza.module.ModuleTypeListener;

public class CurrentModuleTypeStore implements ModuleTypeListener {
  private volatile static int currentModuleType;
  private static CurrentModuleTypeStore instance = new CurrentModuleTypeStore();

  @Override
  public void onChange(int moduleType) {
    currentModuleType = moduleType;
  }

  /**
   * 0 если не определен
   * @return код типа модуля
   */
  public static int getCurrentModuleType() {
      return currentModuleType;
  }

  public static CurrentModuleTypeStore getInstance() {
    return instance;
  }
}

/*
 * Callbacks a template module fires for navigation actions and for its final collected data.
 */
package ru.torteza.module.input.template;

import java.util.Map;

public interface TemplateModuleListener {

    void onMainMenu();

    void onRestore();

    void onCancel();

    void onCalculate();

    void onOffer();

    void onResult(Map<String, Object> data);
}

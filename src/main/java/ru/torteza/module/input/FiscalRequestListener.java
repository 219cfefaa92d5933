/*
 * Callback for FiscalRequestTask: onResult gets the response elements keyed by element key, and
 * onRestore gets a message key on any failure.
 */
package ru.torteza.module.input;

import java.util.Map;

public interface FiscalRequestListener {
    void onResult(Map<String, Object> dataMap);

    void onRestore(String mess);
}

/*
 * Receives each activation result twice: first before a successful card is stored, then after.
 */
package ru.torteza.cash.acceptor.cbc;

import ru.torteza.srv.api.cbc.ActivationResult;

public interface CbcModuleListener {
    void onActivationResult(ActivationResult result);
    void onActivationProcess(ActivationResult result);
}

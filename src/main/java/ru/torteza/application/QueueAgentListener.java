/*
 * Callback through which a queue agent hands over its operations, grouped operations and money
 * collections together in one call.
 */
package ru.torteza.application;

import ru.torteza.hardware.device.cashin.MoneyCollection;
import ru.torteza.operation.GroupOperation;
import ru.torteza.operation.Operation;

/**
 * Слушатель событий от QueueAgent
 */
public interface QueueAgentListener {

    void onPaymentsInfo(
            Operation[] operations,
            GroupOperation[] groupOperations,
            MoneyCollection[] moneyCollections
    );

}

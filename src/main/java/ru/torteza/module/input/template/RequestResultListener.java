/*
 * Receives an online request's outcome: a caught exception, or error codes with data.
 */
package ru.torteza.module.input.template;

import ru.torteza.input.model.Data;

public interface RequestResultListener {
    void onException(Exception ex);

    void onResult(int serverError, int serviceError, Data data);
}

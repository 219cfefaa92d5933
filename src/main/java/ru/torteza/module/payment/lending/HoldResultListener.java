/*
 * Callbacks through which HoldTask reports a hold response or a failed status.
 */
package ru.torteza.module.payment.lending;

import ru.torteza.app.hold.HoldResult;
import ru.torteza.srv.connector.ws.stub.HoldResponse;

public interface HoldResultListener {
    void onResult(HoldResponse response);
    void onError(HoldResult result);
}

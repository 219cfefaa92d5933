/*
 * Callbacks through which verify reports a skipped check, its outcome, or a data-lack restore
 * request.
 */
package ru.torteza.provider;

import ru.torteza.srv.api.verify.VerifyResult;

public interface ProviderHelperListener {
	public void onVerifyComplete(VerifyResult verifyResult);
	public void onVerifyError();
	public void toPayment();
	public void onVerifyErrorRestore();
}

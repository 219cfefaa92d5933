/*
 * Receives the raw outcome of a forced check: the server's verify result or the exception.
 */
package ru.torteza.provider;

import ru.torteza.srv.api.verify.VerifyResult;

public interface ForceVerifyListener {
	public void onResult(VerifyResult verifyResult);
	public void onException(Exception exception);
}

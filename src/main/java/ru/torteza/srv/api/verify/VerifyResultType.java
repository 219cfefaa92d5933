package ru.torteza.srv.api.verify;

/**
 * Итог онлайн-проверки номера.
 */
public enum VerifyResultType {
	/**
	 * Constant names go into VerifyResult.toString and into the Java-serialized form of results.
	 */
	Ok, NotFound, NotVerifiedCanPay, ProviderPermit, ProviderPersonalDataLack
}

/*
 * Shared data keys and the Integer status codes that ProcessTask.execute returns and onResult
 * dispatches on.
 */
package ru.torteza.module.processing;

public interface CardProcessingConsts {
	
	public static final String ATTR_RECEIPT = "receipt";
	public static final String ATTR_DATA_TO_CARD = "data-to-card";
	public static final String ATTR_CARD_UPDATED = "card-updated";

	// Коды состояний.
	public static final int STATUS_OK = 0;
	public static final int ERROR_PAY_REQUEST = 1;
	public static final int ERROR_PAY_DATA = 2;
	public static final int ERROR_WRITE_TO_CARD = 3;
}

package ru.torteza.srv.api.operation;

import java.io.Serializable;

/**
 * Результат проведения операции: тип, текст ошибки и дополнительные данные от сервера.
 */
public class ProcessingResult implements Serializable {

	private static final long serialVersionUID = 1L;

	private ProcessingResultType type;
	private String errorText;
	/**
	 * The array is stored and returned as given, not copied, so later changes by the caller show
	 * through.
	 */
	private ru.torteza.srv.DataItem[] dataItems;

	public ProcessingResult() {
	}

	/**
	 * errorText and dataItems stay null with the shorter constructors.
	 */
	public ProcessingResult(ProcessingResultType type) {
		this.type = type;
	}

	public ProcessingResult(ProcessingResultType type, String errorText) {
		this.type = type;
		this.errorText = errorText;
	}

	public ProcessingResult(ProcessingResultType type, String errorText, ru.torteza.srv.DataItem[] dataItems) {
		this.type = type;
		this.errorText = errorText;
		this.dataItems = dataItems;
	}

	public ProcessingResultType getType() {
		return type;
	}

	public String getErrorText() {
		return errorText;
	}

	public ru.torteza.srv.DataItem[] getDataItems() {
		return dataItems;
	}

	@Override
	public String toString() {
		return "ProcessingResult[type=" + type + ", errorText=" + errorText + ", dataItems=" + dataItems + "]";
	}
}

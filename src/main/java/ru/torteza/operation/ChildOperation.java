package ru.torteza.operation;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import ru.torteza.cash.Sum;
import ru.torteza.input.model.InputElement;
import ru.torteza.reference.service.Service;

/**
 * Платёж в составе групповой операции: услуга, сумма к зачислению, комиссия, свои номер операции и
 * чека (пустые, если группа печатается одним чеком) и данные формы.
 */
public class ChildOperation implements Serializable {

	private static final long serialVersionUID = 1L;

	private Service service;
	private Sum sumOutcome;
	private Sum commission;
	/**
	 * Boxed so that a child of a single-check group can carry no operation or check number of its
	 * own. Read these values as possibly null.
	 */
	private Integer idOperation;
	private Integer checkNumber;
	/**
	 * Insertion-ordered maps keep form fields in the order they were added. There are no setters,
	 * so callers fill the maps returned by the getters.
	 */
	private Map<String, String> form = new LinkedHashMap<String, String>();
	private Map<String, String> views = new LinkedHashMap<String, String>();
	private Map<String, String> titles = new LinkedHashMap<String, String>();
	private Map<String, InputElement> inputElements = new LinkedHashMap<String, InputElement>();

	public ChildOperation() {
	}

	public ChildOperation(Service service, Sum sumOutcome, Sum commission, Integer idOperation, Integer checkNumber) {
		this.service = service;
		this.sumOutcome = sumOutcome;
		this.commission = commission;
		this.idOperation = idOperation;
		this.checkNumber = checkNumber;
	}

	public Service getService() {
		return service;
	}

	public Sum getSumOutcome() {
		return sumOutcome;
	}

	public Sum getCommission() {
		return commission;
	}

	public Integer getIdOperation() {
		return idOperation;
	}

	public Integer getCheckNumber() {
		return checkNumber;
	}

	public Map<String, String> getForm() {
		return form;
	}

	public Map<String, String> getViews() {
		return views;
	}

	public Map<String, String> getTitles() {
		return titles;
	}

	public Map<String, InputElement> getInputElements() {
		return inputElements;
	}

	@Override
	public String toString() {
		// Only the service id is printed, and a missing service prints as null instead of
		// throwing.
		return "ChildOperation[id=" + idOperation + ", check=" + checkNumber + ", service="
				+ (service != null ? service.getId() : null) + ", sum=" + sumOutcome + ", commission=" + commission + "]";
	}
}

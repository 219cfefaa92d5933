package ru.torteza.input.model.advanced.actions.request;

import java.util.LinkedHashMap;
import java.util.Map;

import ru.torteza.input.model.InputElement;

/**
 * An online request of a form or scenario to the processing server: the service and provider it
 * is for, the function the provider runs and its parameters.
 */
public class RequestData {

	/**
	 * Boxed, so null means not set.
	 */
	private Short idService;
	private Short idProvider;
	private String function;
	private Map<String, InputElement> paramsIe = new LinkedHashMap<String, InputElement>();

	public Short getIdService() {
		return idService;
	}

	public void setIdService(Short idService) {
		this.idService = idService;
	}

	/** The id narrowed to short as the protocol carries it. */
	public void setIdService(Integer idService) {
		// Only the low 16 bits are kept, so 70000 becomes 4464 and 40000 becomes -25536.
		this.idService = idService == null ? null : Short.valueOf(idService.shortValue());
	}

	public Short getIdProvider() {
		return idProvider;
	}

	public void setIdProvider(Short idProvider) {
		this.idProvider = idProvider;
	}

	public String getFunction() {
		return function;
	}

	public void setFunction(String function) {
		this.function = function;
	}

	public Map<String, InputElement> getParamsIe() {
		return paramsIe;
	}

	/**
	 * If this is set to null, getParams returns an empty map.
	 */
	public void setParamsIe(Map<String, InputElement> paramsIe) {
		this.paramsIe = paramsIe;
	}

	/** The values of the parameters by key. */
	public Map<String, String> getParams() {
		Map<String, String> res = new LinkedHashMap<String, String>();
		if (paramsIe != null) {
			for (Map.Entry<String, InputElement> e : paramsIe.entrySet()) {
				// A null element gives a null value under its key instead of dropping the key.
				res.put(e.getKey(), e.getValue() == null ? null : e.getValue().getValue());
			}
		}
		return res;
	}

	@Override
	public String toString() {
		return "RequestData{idService=" + idService + ", idProvider=" + idProvider + ", function=" + function
				+ ", params=" + (paramsIe == null ? null : paramsIe.values()) + "}";
	}
}

package ru.torteza.input.model.field.barcode;

import java.util.List;

import ru.torteza.input.model.InputElement;

/**
 * The elements read from one scanned code.
 */
public class BarcodeData {

	private final String code;
	private final List<InputElement> elements;

	public BarcodeData(String code, List<InputElement> elements) {
		this.code = code;
		// The list is kept as given; BarcodeParser always passes a new list.
		this.elements = elements;
	}

	/** The scanned text. */
	public String getCode() {
		return code;
	}

	public List<InputElement> getElements() {
		return elements;
	}

	@Override
	public String toString() {
		return "BarcodeData{elements=" + elements + "}";
	}
}

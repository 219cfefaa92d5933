package ru.torteza.dynamic.input.model.field.impl;

import java.util.ArrayList;
import java.util.List;

import ru.torteza.dynamic.input.model.exception.WrongArgumentException;
import ru.torteza.dynamic.input.model.field.CommonField;
import ru.torteza.dynamic.input.model.field.FieldType;

/**
 * A choice of one of the elements.
 */
public class SelectorField extends CommonField {

	private final List<SelectorElement> elements = new ArrayList<SelectorElement>();

	public SelectorField(String code, String title) throws WrongArgumentException {
		super(code, title);
	}

	@Override
	public FieldType getType() {
		return FieldType.SELECTOR;
	}

	/**
	 * The live list: elements are added through it directly, as the serializer does when reading.
	 * Their order is kept.
	 */
	public List<SelectorElement> getElements() {
		return elements;
	}
}

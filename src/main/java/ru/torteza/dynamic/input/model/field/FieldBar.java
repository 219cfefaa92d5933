package ru.torteza.dynamic.input.model.field;

import java.util.ArrayList;
import java.util.List;

/**
 * The fields of a dynamic screen (or the values sent back), in their order.
 */
public class FieldBar {

	private final List<Field> fields = new ArrayList<Field>();

	/**
	 * The live list, not a copy; its order is the order on the screen and in JSON.
	 */
	public List<Field> getFields() {
		return fields;
	}

	public void addField(Field field) {
		fields.add(field);
	}

	@Override
	public String toString() {
		return "FieldBar" + fields;
	}
}

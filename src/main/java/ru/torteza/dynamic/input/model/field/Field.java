package ru.torteza.dynamic.input.model.field;

/**
 * A field of a dynamic form: its kind, its code, its title and its value.
 */
public interface Field {

	/**
	 * Decides which JSON attributes the serializer writes and which class it builds when reading.
	 */
	FieldType getType();

	String getCode();

	String getTitle();

	Object getValue();
}

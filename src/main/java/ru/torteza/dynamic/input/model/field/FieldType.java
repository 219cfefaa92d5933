package ru.torteza.dynamic.input.model.field;

/**
 * The kinds of fields of a dynamic form.
 */
public enum FieldType {
	/** Free text checked by a regular expression. */
	TEXT,
	/** A number within limits. */
	NUMERIC,
	/** A choice from a list. */
	SELECTOR,
	/** A plain value sent back to the server. */
	SIMPLE
}

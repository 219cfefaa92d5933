package ru.torteza.input.model.field;

import java.util.ArrayList;
import java.util.List;

/**
 * The fields of one screen, in their order.
 */
public class FieldSequence {

	private List<IdentityField> fields;

	public FieldSequence() {
		this(new ArrayList<IdentityField>());
	}

	public FieldSequence(List<IdentityField> fields) {
		this.fields = fields;
	}

	public List<IdentityField> getFields() {
		return fields;
	}

	public void setFields(List<IdentityField> fields) {
		this.fields = fields;
	}

	/** The field with the id, or null. */
	public IdentityField getField(String id) {
		// A null list counts as empty: no field is found and the sequence is valid.
		if (fields != null) {
			for (IdentityField f : fields) {
				// A field without an id never matches, even when the id asked for is null; the
				// first match in order wins.
				if (f.getId() != null && f.getId().equals(id)) {
					return f;
				}
			}
		}
		return null;
	}

	/** True when every field holds a valid value. */
	public boolean isValid() {
		if (fields != null) {
			for (IdentityField f : fields) {
				if (!f.isValid()) {
					return false;
				}
			}
		}
		return true;
	}

	@Override
	public String toString() {
		return "FieldSequence" + fields;
	}
}

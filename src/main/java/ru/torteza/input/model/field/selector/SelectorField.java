package ru.torteza.input.model.field.selector;

import java.util.Collections;
import java.util.List;

import ru.torteza.input.model.field.IdentityField;

/**
 * A choice of one item from a list; the value is the value of the chosen item.
 */
public class SelectorField extends IdentityField {

	private StaticStore store;

	public StaticStore getStore() {
		return store;
	}

	public void setStore(StaticStore store) {
		this.store = store;
	}

	public List<SelectorItem> getItems() {
		// No store or no items gives an empty list, never null.
		return store == null || store.getItems() == null ? Collections.<SelectorItem>emptyList() : store.getItems();
	}

	/** The item with the current value, or null. */
	public SelectorItem getSelected() {
		for (SelectorItem si : getItems()) {
			// An item with a null value matches a field with no value; the first match in list
			// order wins.
			if (si.getValue() == null ? getValue() == null : si.getValue().equals(getValue())) {
				return si;
			}
		}
		return null;
	}

	public void select(SelectorItem item) {
		setValue(item == null ? null : item.getValue());
	}

	@Override
	public String getValueTitle() {
		SelectorItem si = getSelected();
		// A value with no matching item is shown as it is.
		return si == null ? getValue() : si.getTitle();
	}

	/** A chosen item that is enabled (a disabled item is shown but can't be chosen). */
	@Override
	public boolean isValid() {
		SelectorItem si = getSelected();
		return si != null && si.isEnabled();
	}
}

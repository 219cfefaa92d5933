package ru.torteza.input.model.field.selector;

import java.util.List;

/**
 * The fixed list of choices of a selector.
 */
public class StaticStore {

	private final List<SelectorItem> items;

	public StaticStore(List<SelectorItem> items) {
		// The list is kept as given and may be null; SelectorField treats null as empty.
		this.items = items;
	}

	public List<SelectorItem> getItems() {
		return items;
	}
}

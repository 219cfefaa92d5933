package ru.torteza.cards.v2.module;

/**
 * Answer to {@link UserInterfaceEventListener#onSelectItem}.
 */
public interface SelectItemListener {
	/**
	 * One of the values of the items map passed to onSelectItem.
	 */
	void onSelect(Object value);

	void onCancel();
}

package ru.torteza.cards.v2.model;

/**
 * Options the card application starts with; the PAN filter may be null (every card is accepted).
 */
public class CardModuleOptions {
	/**
	 * May be null. CardApplication then builds no filter, and the manager falls back to an empty
	 * PanFilterSimple.
	 */
	private final PanFilterOptions panFilterOptions;

	public CardModuleOptions(PanFilterOptions panFilterOptions) {
		this.panFilterOptions = panFilterOptions;
	}

	public PanFilterOptions getPanFilterOptions() {
		return panFilterOptions;
	}
}

package ru.torteza.gui.utils.menu;

import java.util.LinkedHashSet;
import java.util.Set;

import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.service.ServiceType;

/**
 * Пункты меню услуг, которые предлагаются вместе с оплаченной (по набору id), по одному на
 * услугу.
 */
public class PopularServiceVisitor extends MenuVisitor {

	private final Set<Integer> ids;
	private final Set<Integer> found = new LinkedHashSet<Integer>();
	private final Set<MenuItem> candidates = new LinkedHashSet<MenuItem>();

	public PopularServiceVisitor(Set<Integer> ids) {
		// A null set yields no candidates.
		this.ids = ids;
	}

	@Override
	public void visitItem(MenuItem item, ServiceType group) {
		// found.add is false for a repeated id, so only the first item per service is kept, in
		// menu order.
		if (ids != null && item.getService() != null && ids.contains(item.getService().getId())
				&& found.add(item.getService().getId())) {
			candidates.add(item);
		}
	}

	public Set<MenuItem> getCandidates() {
		return candidates;
	}
}

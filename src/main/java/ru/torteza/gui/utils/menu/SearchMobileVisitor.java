package ru.torteza.gui.utils.menu;

import java.util.LinkedHashSet;
import java.util.Set;

import ru.torteza.provider.ProviderType;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.service.ServiceType;

/**
 * Id услуг меню с заданным типом провайдера.
 */
public class SearchMobileVisitor extends MenuVisitor {

	private final ProviderType providerType;
	/**
	 * LinkedHashSet keeps ids in menu visit order and keeps a service reached through several menu
	 * items only once.
	 */
	private final Set<Integer> candidates = new LinkedHashSet<Integer>();

	public SearchMobileVisitor(ProviderType providerType) {
		this.providerType = providerType;
	}

	@Override
	public void visitItem(MenuItem item, ServiceType group) {
		// Items without a service are skipped.
		if (item.getService() != null && item.getService().getProviderType() == providerType) {
			candidates.add(item.getService().getId());
		}
	}

	/**
	 * Returns the live set, not a copy, so further visits keep adding to what the caller holds.
	 */
	public Set<Integer> getCandidates() {
		return candidates;
	}
}

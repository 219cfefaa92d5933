package ru.torteza.gui.utils.menu;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.service.ServiceType;

/**
 * Поиск услуг меню по части названия. Для пустого ввода - услуги из списка автопоиска (id через
 * запятую). Заблокированные услуги пропускаются; скрытые (заблокированные) группы меню
 * просматриваются, только если это разрешено.
 */
public class MenuSearchProviderVisitor extends MenuVisitor {

	private final String input;
	private final Set<Integer> autoSearch = new HashSet<Integer>();
	private final Set<Integer> blocked;
	private final boolean allowHiddenGroups;
	private final Map<String, MenuItem> items = new LinkedHashMap<String, MenuItem>();

	public MenuSearchProviderVisitor(String input, String autoSearch, Set<Integer> blocked, boolean allowHiddenGroups) {
		this.input = input == null ? "" : input.trim().toLowerCase();
		if (autoSearch != null) {
			for (String s : autoSearch.split(",")) {
				// Only entries of 1-9 digits are kept, so parsing cannot overflow; "12, x, 34"
				// gives {12, 34}.
				if (s.trim().matches("\\d{1,9}")) {
					this.autoSearch.add(Integer.valueOf(s.trim()));
				}
			}
		}
		this.blocked = blocked;
		this.allowHiddenGroups = allowHiddenGroups;
	}

	@Override
	public boolean visitGroup(ServiceType group, ServiceType parent) {
		// A null blocked flag counts as not blocked.
		return allowHiddenGroups || !Boolean.TRUE.equals(group.getBlocked());
	}

	@Override
	public void visitItem(MenuItem item, ServiceType group) {
		if (item.getService() == null || item.getService().getName() == null) {
			return;
		}
		int id = item.getService().getId();
		if (blocked != null && blocked.contains(id)) {
			return;
		}
		String name = item.getService().getName();
		// Case-insensitive substring match; empty input lists only the auto-search services.
		boolean match = input.isEmpty() ? autoSearch.contains(id) : name.toLowerCase().contains(input);
		// Keyed by service name, so a later item with the same name is dropped.
		if (match && !items.containsKey(name)) {
			items.put(name, item);
		}
	}

	/**
	 * Найденные услуги (название - пункт меню), не больше max (меньше 0 - все).
	 */
	public Map<String, MenuItem> getItemsFull(int max) {
		// Always returns a copy; max 0 gives an empty map.
		if (max < 0 || items.size() <= max) {
			return new LinkedHashMap<String, MenuItem>(items);
		}
		Map<String, MenuItem> res = new LinkedHashMap<String, MenuItem>();
		for (Map.Entry<String, MenuItem> e : items.entrySet()) {
			if (res.size() >= max) {
				break;
			}
			res.put(e.getKey(), e.getValue());
		}
		return res;
	}
}

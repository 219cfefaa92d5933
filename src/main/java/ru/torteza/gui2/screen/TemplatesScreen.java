package ru.torteza.gui2.screen;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

import ru.torteza.gui.factory.ButtonFactory;
import ru.torteza.gui.utils.Scaler;
import ru.torteza.input.model.Data;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.StoreHelper;
import ru.torteza.input.model.field.InitException;
import ru.torteza.input.model.screen.description.ScreenDescription;

/**
 * Список шаблонов личного кабинета: шаблоны - блоки данных из ответа сервера, которые модуль
 * кладет в данные экрана. Кнопка шаблона (название "keeper.template.name" или значения шаблона)
 * передает слушателю действие Next со значениями шаблона; номер услуги шаблона ("#service-id")
 * передается числом.
 */
public class TemplatesScreen extends CommonScreen {

	private static final String NAME = "keeper.template.name";
	private static final String SERVICE_ID = "#service-id";

	private volatile Data chosen;

	public TemplatesScreen(String type, String decor) {
		super(type, decor);
	}

	@Override
	public void init(ScreenDescription sd, ScreenInit si) throws InitException {
		// Clears the previous choice so collectData on a reused screen adds no stale template
		// values.
		chosen = null;
		super.init(sd, si);
	}

	@Override
	protected void updateContent() {
		JPanel extra = getExtraPanel();
		extra.removeAll();
		// One column with any number of rows, holding one button per template.
		JPanel list = new JPanel(new GridLayout(0, 1, 0, Scaler.y(6)));
		list.setOpaque(false);
		for (final Data template : templates()) {
			list.add(ButtonFactory.createButton(title(template), e -> {
				// The choice is stored before Next is fired so that collectData can merge its
				// values.
				chosen = template;
				fireAction(ActionType.NEXT);
			}));
		}
		JPanel top = new JPanel(new BorderLayout());
		top.setOpaque(false);
		top.add(list, BorderLayout.NORTH);
		extra.add(new JScrollPane(top));
		extra.revalidate();
		extra.repaint();
	}

	/** Шаблоны из данных экрана: элементы списков блоков данных. */
	private List<Data> templates() {
		List<Data> res = new ArrayList<Data>();
		Map<String, Object> data = getInitData();
		if (data != null) {
			for (Object v : data.values()) {
				// Every list value in the init data is scanned. Only Data items that have elements
				// count; anything else is skipped.
				if (v instanceof List) {
					for (Object o : (List<?>) v) {
						if (o instanceof Data && ((Data) o).getElements() != null) {
							res.add((Data) o);
						}
					}
				}
			}
		}
		return res;
	}

	private static String title(Data template) {
		List<String> values = new ArrayList<String>();
		for (InputElement ie : template.getElements()) {
			// An explicit name wins at once. Otherwise the title joins values whose keys do not
			// start with "#", e.g. "A" and "B" give "A, B".
			if (NAME.equals(ie.getKey())) {
				return ie.getValue();
			}
			if (!ie.getKey().startsWith("#") && ie.getValue() != null) {
				values.add(ie.getValue());
			}
		}
		return String.join(", ", values);
	}

	@Override
	protected Map<String, Object> collectData() {
		Map<String, Object> data = super.collectData();
		Data template = chosen;
		if (template != null) {
			StoreHelper.mergeData(data, template.getElements());
			InputElement sid = StoreHelper.getElement(SERVICE_ID, data);
			// Only an all-digit id is turned into an Integer, replacing the element under the same
			// key. "17" becomes 17, while "17a" stays as it is. A value beyond the int range makes
			// Integer.valueOf throw.
			if (sid != null && sid.getValue() != null && sid.getValue().matches("\\d+")) {
				data.put(SERVICE_ID, Integer.valueOf(sid.getValue()));
			}
		}
		return data;
	}
}

package ru.torteza.gui2.screen;

import i18n.B;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.apache.log4j.Logger;

import ru.torteza.gui.factory.ButtonFactory;
import ru.torteza.gui.useraction.UserAction;
import ru.torteza.gui.utils.Scaler;
import ru.torteza.gui.utils.ScreenUtil;
import ru.torteza.gui2.keyboard.KeyboardListener;
import ru.torteza.gui2.keyboard.ScreenKeyboard;
import ru.torteza.gui2.screen.listener.ng.NumericActionNotifier;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.field.FieldSequence;
import ru.torteza.input.model.field.IdentityField;
import ru.torteza.input.model.field.InitException;
import ru.torteza.input.model.field.selector.SelectorField;
import ru.torteza.input.model.field.selector.SelectorItem;
import ru.torteza.input.model.field.text.TextField;
import ru.torteza.input.model.screen.ButtonInit;
import ru.torteza.input.model.screen.Event;
import ru.torteza.input.model.screen.description.InfoScreenDescription;
import ru.torteza.input.model.screen.description.ScreenDescription;
import ru.torteza.module.input.ComplexScreenListener;

/**
 * Экран ввода, построенный по описанию: заголовок, текст (для информационных экранов), поля
 * последовательности и кнопки описания. Кнопка передает слушателю действие с ее именем и
 * введенными значениями (InputElement по идентификатору поля); пока слушатель обрабатывает
 * действие (до его возврата или до вызова cancelListener), кнопки экрана недоступны. Поля формы
 * не меняются: каждый показ экрана начинается с их начальных значений (и флажок оформления
 * "checkBox" - неотмеченным).
 */
public class CommonScreen {

	private static final Logger log = Logger.getLogger("gui");

	/** порядок кнопок внизу экрана; остальные - между ними */
	private static final String[] LEFT = {"Prev", "Exit"};

	private final String type;
	private final String decor;
	private final JPanel panel;
	private final JLabel title;
	private final JLabel info;
	private final JPanel fieldsPanel;
	private final JPanel buttonsPanel;
	private final JPanel extraPanel;
	private final JPanel keyboardPanel;
	private final JLabel error;
	private final Map<String, JTextField> fields = new LinkedHashMap<String, JTextField>();
	private final Map<String, IdentityField> fieldModels = new LinkedHashMap<String, IdentityField>();
	private final Map<String, JButton> buttons = new LinkedHashMap<String, JButton>();
	/** доступность кнопок, заданная описанием и модулем */
	private final Map<String, Boolean> enabled = new HashMap<String, Boolean>();
	/** выбранные значения полей выбора */
	private final Map<String, String> chosen = new HashMap<String, String>();
	/**
	 * Volatile because setListener may come from another thread. Each use copies it into a local
	 * first.
	 */
	private volatile ScreenListener listener;
	private ScreenDescription description;
	private ScreenInit screenInit;
	private JTextField focused;
	/**
	 * True from the moment an action is handed to the listener until the listener returns, calls
	 * its callback, or an event arrives.
	 */
	private boolean locked;
	private final KeyboardListener keyboardListener = new LocalKeyboardListener();

	public CommonScreen(String type, String decor) {
		this.type = type;
		this.decor = decor;
		panel = new JPanel(new BorderLayout(0, Scaler.y(10)));
		panel.setBackground(Color.WHITE);
		panel.setBorder(BorderFactory.createEmptyBorder(Scaler.y(20), Scaler.x(30), Scaler.y(20), Scaler.x(30)));
		JPanel north = new JPanel();
		north.setOpaque(false);
		north.setLayout(new BoxLayout(north, BoxLayout.Y_AXIS));
		title = new JLabel();
		title.setFont(Scaler.font(Font.BOLD, 34));
		title.setAlignmentX(0.5f);
		info = new JLabel();
		info.setFont(Scaler.font(Font.PLAIN, 26));
		info.setAlignmentX(0.5f);
		north.add(title);
		north.add(info);
		panel.add(north, BorderLayout.NORTH);
		fieldsPanel = new JPanel(new GridBagLayout());
		fieldsPanel.setOpaque(false);
		extraPanel = new JPanel(new BorderLayout());
		extraPanel.setOpaque(false);
		JPanel center = new JPanel(new BorderLayout(0, Scaler.y(10)));
		center.setOpaque(false);
		center.add(fieldsPanel, BorderLayout.NORTH);
		center.add(extraPanel, BorderLayout.CENTER);
		keyboardPanel = new JPanel(new BorderLayout());
		keyboardPanel.setOpaque(false);
		center.add(keyboardPanel, BorderLayout.SOUTH);
		error = new JLabel("", JLabel.CENTER);
		error.setFont(Scaler.font(Font.BOLD, 24));
		error.setForeground(Color.RED);
		panel.add(center, BorderLayout.CENTER);
		buttonsPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, Scaler.x(20), 0));
		buttonsPanel.setOpaque(false);
		panel.add(buttonsPanel, BorderLayout.SOUTH);
	}

	/**
	 * Тип экрана (вид экрана в описании).
	 */
	public String getType() {
		return type;
	}

	/**
	 * Оформление экрана (может быть null).
	 */
	public String getDecor() {
		return decor;
	}

	public JPanel getPanel() {
		return panel;
	}

	public void setListener(ScreenListener listener) {
		this.listener = listener;
	}

	public ScreenListener getListener() {
		return listener;
	}

	public KeyboardListener getKeyboardListener() {
		return keyboardListener;
	}

	/**
	 * Область под полями для содержимого наследников.
	 */
	protected JPanel getExtraPanel() {
		return extraPanel;
	}

	protected ScreenDescription getDescription() {
		return description;
	}

	protected Locale getLocale() {
		return screenInit == null ? null : screenInit.getLocale();
	}

	/**
	 * Данные показа экрана (может быть null).
	 */
	protected Map<String, Object> getInitData() {
		return screenInit == null ? null : screenInit.getData();
	}

	/**
	 * Заполнение экрана по описанию.
	 *
	 * @throws InitException нет описания
	 */
	public void init(final ScreenDescription sd, final ScreenInit si) throws InitException {
		// Checked before scheduling, so the caller gets the exception. The build itself runs later
		// through ScreenUtil.invoke.
		if (sd == null) {
			throw new InitException("Нет описания экрана " + type);
		}
		// Stored before the build runs, so getLocale and getInitData already answer during the
		// build.
		this.description = sd;
		this.screenInit = si;
		ScreenUtil.invoke(new Runnable() {
			@Override
			public void run() {
				build(sd, si);
			}
		});
	}

	private void build(ScreenDescription sd, ScreenInit si) {
		// A new show starts unlocked even if the previous show was left locked.
		locked = false;
		// экран без заголовка в описании (ПИН карты) - заголовок типа экрана из сообщений
		title.setText(ButtonFactory.toHtml(sd.getTitle() != null ? sd.getTitle() : B.get("Screen.title." + type, getLocale(), null)));
		String text = null;
		if (sd instanceof InfoScreenDescription) {
			text = ((InfoScreenDescription) sd).getInfo();
		}
		// Always set, so text from a previous info screen does not remain.
		info.setText(text == null ? "" : ButtonFactory.toHtml(text));
		buildFields(sd, si);
		buildButtons(sd);
		updateContent();
		panel.revalidate();
		panel.repaint();
	}

	private void buildFields(ScreenDescription sd, ScreenInit si) {
		fieldsPanel.removeAll();
		fields.clear();
		fieldModels.clear();
		chosen.clear();
		keyboardPanel.removeAll();
		// A single space rather than an empty string keeps the error row's height, so the form
		// does not shift when a message appears.
		error.setText(" ");
		focused = null;
		FieldSequence fs = sd.getSequence();
		Collection<?> list = fs == null ? null : fs.getFields();
		// Without a sequence the form has no rows at all, not even the error row, and no keyboard.
		if (list == null) {
			return;
		}
		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(Scaler.y(6), Scaler.x(6), Scaler.y(6), Scaler.x(6));
		c.fill = GridBagConstraints.HORIZONTAL;
		int row = 0;
		for (Object o : list) {
			// Entries that are not IdentityField, or are hidden, get no model entry, so
			// collectData never sends them.
			if (!(o instanceof IdentityField) || !isShown((IdentityField) o)) {
				continue;
			}
			IdentityField f = (IdentityField) o;
			String id = f.getId();
			// поле без заголовка - без подписи
			JLabel l = new JLabel(ButtonFactory.toHtml(f.getTitle()));
			l.setFont(Scaler.font(Font.PLAIN, 26));
			if (f instanceof SelectorField) {
				// выбор из списка: кнопка на каждый пункт, нажатая кнопка - выбранный пункт
				addRow(c, row++, l, selectorPanel((SelectorField) f, si == null ? null : si.getData().get(id)));
				row = addHelp(c, row, f);
				fieldModels.put(id, f);
				continue;
			}
			final JTextField tf = f instanceof TextField && ((TextField) f).isSecure() ? new JPasswordField(20) : new JTextField(20);
			tf.setFont(Scaler.font(Font.BOLD, 30));
			// A value already in the show data is displayed instead of the description's initial
			// value.
			Object prev = si == null ? null : si.getData().get(id);
			if (prev instanceof InputElement && ((InputElement) prev).getValue() != null) {
				tf.setText(((InputElement) prev).getValue());
			} else if (f.getValue() != null) {
				tf.setText(f.getValue());
			}
			// A read-only field is still shown and still sent, but never gets a screen keyboard.
			tf.setEditable(!f.isReadOnly());
			tf.addFocusListener(new FocusAdapter() {
				@Override
				public void focusGained(FocusEvent e) {
					focused = tf;
					showKeyboard();
				}
			});
			// setText that replaces text fires a remove and then an insert, so onEdit can run
			// twice for one change, the first time with empty text.
			tf.getDocument().addDocumentListener(new DocumentListener() {
				@Override
				public void insertUpdate(DocumentEvent e) {
					onEdit(id, tf);
				}

				@Override
				public void removeUpdate(DocumentEvent e) {
					onEdit(id, tf);
				}

				@Override
				public void changedUpdate(DocumentEvent e) {
				}
			});
			addRow(c, row++, l, tf);
			row = addHelp(c, row, f);
			fields.put(id, tf);
			fieldModels.put(id, f);
			// The first text field gets the keyboard when the form is built. Selector fields never
			// take focus.
			if (focused == null) {
				focused = tf;
			}
		}
		// флажок оформления "checkBox" (чек по SMS или на e-mail): значение 1/0 для модуля;
		// каждый показ начинается с неотмеченного флажка, а не со значения прошлого покупателя
		if ("checkBox".equals(sd.getDecor())) {
			// The shared value is reset before the box appears, so it matches the unchecked box.
			NumericActionNotifier.setValueCheckBox(0);
			final JCheckBox box = new JCheckBox(B.get("Screen.decor.checkBox", getLocale(), "Чек по SMS или на e-mail"), false);
			box.setFont(Scaler.font(Font.PLAIN, 26));
			box.setOpaque(false);
			box.setFocusable(false);
			box.addActionListener(e -> NumericActionNotifier.setValueCheckBox(box.isSelected() ? 1 : 0));
			// The box sits in the field column of its own row, under the last field or hint.
			c.gridy = row++;
			c.gridx = 1;
			fieldsPanel.add(box, c);
		}
		c.gridy = row;
		c.gridx = 0;
		// The error row spans both columns below everything else.
		c.gridwidth = 2;
		fieldsPanel.add(error, c);
		showKeyboard();
	}

	/** Строка формы: подпись поля и само поле */
	private void addRow(GridBagConstraints c, int row, JLabel label, Component field) {
		c.gridy = row;
		c.gridx = 0;
		c.weightx = 0;
		fieldsPanel.add(label, c);
		c.gridx = 1;
		c.weightx = 1;
		fieldsPanel.add(field, c);
	}

	/** Строка подсказки поля (если она есть) под полем; возвращает следующую строку формы */
	private int addHelp(GridBagConstraints c, int row, IdentityField f) {
		if (f.getHelp() == null) {
			return row;
		}
		JLabel help = new JLabel(html(f.getHelp()));
		help.setFont(Scaler.font(Font.PLAIN, 20));
		addRow(c, row, new JLabel(), help);
		return row + 1;
	}

	/** Текст в HTML для подписи; перевод строки "&lt;br&gt;" в тексте модуля сохраняется */
	private static String html(String text) {
		return ButtonFactory.toHtml(text.replace("<br>", "\n"));
	}

	/**
	 * Показывать ли поле описания на экране; поле не на экране не передается слушателю.
	 */
	protected boolean isShown(IdentityField f) {
		return true;
	}

	/**
	 * Экранная клавиатура поля в фокусе (у поля с клавиатурой).
	 */
	private void showKeyboard() {
		keyboardPanel.removeAll();
		IdentityField f = null;
		for (Map.Entry<String, JTextField> e : fields.entrySet()) {
			// Finds the model of the focused text field. With no focus, f stays null and no
			// keyboard is shown.
			if (e.getValue() == focused) {
				f = fieldModels.get(e.getKey());
			}
		}
		if (f instanceof TextField && ((TextField) f).getKeyboard() != null && !f.isReadOnly()) {
			// The clear action empties whichever field is focused at the moment of the press.
			keyboardPanel.add(new ScreenKeyboard(((TextField) f).getKeyboard(), keyboardListener, () -> {
				if (focused != null) {
					focused.setText("");
				}
			}), BorderLayout.CENTER);
		}
		keyboardPanel.revalidate();
		keyboardPanel.repaint();
	}

	private JPanel selectorPanel(final SelectorField sf, Object prev) {
		// Starts from the field's initial value. A non-null value from the show data then
		// overrides it.
		chosen.put(sf.getId(), sf.getValue());
		if (prev instanceof InputElement && ((InputElement) prev).getValue() != null) {
			chosen.put(sf.getId(), ((InputElement) prev).getValue());
		}
		JPanel p = new JPanel(new GridLayout(0, 2, Scaler.x(10), Scaler.y(10)));
		p.setOpaque(false);
		ButtonGroup group = new ButtonGroup();
		for (final SelectorItem item : sf.getItems()) {
			JToggleButton b = new JToggleButton(ButtonFactory.toHtml(item.getTitle()));
			b.setFont(Scaler.font(Font.BOLD, 26));
			b.setFocusable(false);
			b.setEnabled(item.isEnabled());
			// An item with a null value is never shown as selected.
			b.setSelected(item.getValue() != null && item.getValue().equals(chosen.get(sf.getId())));
			b.addActionListener(e -> {
				UserAction.getInstance().update();
				chosen.put(sf.getId(), item.getValue());
			});
			group.add(b);
			p.add(b);
		}
		return p;
	}

	private void buildButtons(ScreenDescription sd) {
		buttonsPanel.removeAll();
		buttons.clear();
		enabled.clear();
		// без кнопок в описании - кнопки экрана по умолчанию (Prev, Exit, Next)
		Map<String, ButtonInit> bs = sd.getButtons() != null ? sd.getButtons() : new ScreenDescription(type).getButtons();
		// Buttons matching LEFT come first, then the rest in description order, then Next. For
		// example, {Next, Edit, Exit, Prev} gives Prev, Exit, Edit, Next.
		List<String> order = new ArrayList<String>();
		for (String k : LEFT) {
			for (String key : bs.keySet()) {
				if (key.equalsIgnoreCase(k)) {
					order.add(key);
				}
			}
		}
		for (String key : bs.keySet()) {
			if (!order.contains(key) && !ActionType.isNext(key)) {
				order.add(key);
			}
		}
		for (String key : bs.keySet()) {
			if (ActionType.isNext(key)) {
				order.add(key);
			}
		}
		for (final String key : order) {
			ButtonInit bi = bs.get(key);
			// Prev is left out when ScreenHelper does not allow going back for this description.
			if (bi == null || (ActionType.isPrev(key) && !ScreenHelper.isBackAllowed(sd))) {
				continue;
			}
			String caption = bi.getTitle();
			if (caption == null) {
				// Without a title, the caption is the message for the canonical action name, and
				// failing that the name itself.
				caption = B.get("Screen.button." + actionName(key), getLocale(), actionName(key));
			}
			JButton b = ButtonFactory.createButton(caption, e -> fireAction(key));
			b.setEnabled(bi.isEnable());
			// The description's flag is kept so that unlocking restores it instead of enabling
			// every button.
			enabled.put(key, bi.isEnable());
			b.setName(key);
			buttons.put(key, b);
			buttonsPanel.add(b);
		}
	}

	/**
	 * Изменение текста поля; экран поиска передает введенный текст действием "Edit", экран
	 * внесения денег - значения полей действием "Edit", если новое значение поля верно.
	 */
	private void onEdit(String id, JTextField tf) {
		UserAction.getInstance().update();
		error.setText(" ");
		ScreenListener l = listener;
		if (l == null) {
			return;
		}
		// The search screen sends the current text as "input" on every edit, without validation.
		if ("search-provider".equals(type)) {
			Map<String, Object> data = collectData();
			data.put("input", tf.getText());
			l.onAction(ActionType.EDIT, data, null);
		} else if (this instanceof CommonSumScreen && isValid(id, fieldModels.get(id))) {
			try {
				Map<String, Object> data = collectData();
				if (screenInit != null) {
					// данные экрана внесения денег - данные платежа: измененное поле попадает в платеж
					screenInit.getData().putAll(data);
				}
				l.onAction(ActionType.EDIT, data, null);
			} catch (RuntimeException ex) {
				log.error("Edit failed on screen " + type, ex);
			}
		}
	}

	/**
	 * Значения полей: идентификатор поля - InputElement. Поле описания получает значение экрана
	 * только на время чтения, его начальное значение остается. Если значение какого-либо поля
	 * неверно, а слушатель - ComplexScreenListener, в данных есть отметка "#invalid".
	 */
	protected Map<String, Object> collectData() {
		Map<String, Object> data = new HashMap<String, Object>();
		for (Map.Entry<String, IdentityField> e : fieldModels.entrySet()) {
			IdentityField f = e.getValue();
			String initial = f.getValue();
			// The model temporarily holds the screen value so that toInputElement and isValid see
			// it. The initial value is put back at the end of each iteration.
			f.setValue(value(e.getKey(), initial));
			data.put(e.getKey(), f.toInputElement());
			if (f instanceof SelectorField && ((SelectorField) f).getSelected() != null) {
				// данные выбранного пункта (#redirect, #sequence, ...) передаются вместе с полем
				SelectorItem item = ((SelectorField) f).getSelected();
				if (item.getData() != null) {
					for (InputElement ie : item.getData().getElements()) {
						// Later puts overwrite earlier ones with the same key, including values of
						// other fields.
						data.put(ie.getKey(), ie);
					}
				}
				if (item.getCustomData() != null) {
					data.putAll(item.getCustomData());
				}
			}
			// отметку неверного значения получает только проверка ComplexScreenListener: она
			// спрашивает покупателя и снимает отметку до передачи данных модулю
			if (!f.isValid() && listener instanceof ComplexScreenListener) {
				data.put("#invalid", Boolean.TRUE);
			}
			f.setValue(initial);
		}
		return data;
	}

	/**
	 * Значение поля на экране (текст или выбранный пункт), без поля на экране - начальное.
	 */
	private String value(String id, String initial) {
		JTextField tf = fields.get(id);
		// Priority is a text field's text, then the chosen selector value (even if null), then the
		// initial value.
		return tf != null ? tf.getText() : chosen.containsKey(id) ? chosen.get(id) : initial;
	}

	/**
	 * Верно ли значение поля на экране.
	 */
	private boolean isValid(String id, IdentityField f) {
		String initial = f.getValue();
		// Same swap and restore as in collectData, so checking leaves the model's initial value
		// unchanged.
		f.setValue(value(id, initial));
		boolean valid = f.isValid();
		f.setValue(initial);
		return valid;
	}

	/**
	 * Текст для первого поля с неверным значением: текст ошибки поля, без него - подсказка поля
	 * (без нее - общий текст); null, если неверных полей нет. Поле только для чтения покупатель не
	 * исправит - оно не проверяется; поле без текста ошибки слушателя ComplexScreenListener тоже:
	 * его проверяет слушатель по отметке "#invalid".
	 */
	private String errorText() {
		for (Map.Entry<String, IdentityField> e : fieldModels.entrySet()) {
			IdentityField f = e.getValue();
			String message = f instanceof TextField ? ((TextField) f).getErrorMessage() : null;
			// Read-only fields are always skipped. Under a ComplexScreenListener, fields without
			// an error message are skipped too.
			boolean checked = !f.isReadOnly() && (message != null || !(listener instanceof ComplexScreenListener));
			if (checked && !isValid(e.getKey(), f)) {
				return message != null ? message : f.getHelp() != null ? f.getHelp()
						: B.get("Screen.field.invalid", getLocale(), "Проверьте введенное значение");
			}
		}
		return null;
	}

	/**
	 * Имя действия для слушателя: известное действие ({@link ru.torteza.input.model.screen.ActionType})
	 * передается под именем константы, как его сравнивают модули ("prev" в описании - "Prev"),
	 * остальные - как записаны в описании.
	 */
	static String actionName(String key) {
		// The first known action whose is() accepts the key gives the canonical name.
		for (ru.torteza.input.model.screen.ActionType at : ru.torteza.input.model.screen.ActionType.values()) {
			if (at.is(key)) {
				return at.name();
			}
		}
		return key;
	}

	/**
	 * Передача действия слушателю; кнопки недоступны, пока слушатель его обрабатывает. Далее
	 * с неверным значением поля не передается: показывается текст ошибки или подсказка поля.
	 */
	protected void fireAction(String key) {
		// Presses while the listener is busy are ignored.
		if (locked) {
			return;
		}
		String action = actionName(key);
		UserAction.getInstance().update();
		ScreenListener l = listener;
		if (l == null) {
			log.warn("No listener for action " + action + " on screen " + type);
			return;
		}
		// Only Next is validated. Prev, Exit and other actions pass through even with invalid
		// values.
		String text = ActionType.isNext(action) ? errorText() : null;
		if (text != null) {
			error.setText(html(text));
			return;
		}
		log.info("Screen " + type + " action: " + action);
		// Locked before the call, so a second press during a synchronous listener is ignored.
		setLocked(true);
		try {
			l.onAction(action, collectData(), new Runnable() {
				@Override
				public void run() {
					// The callback may arrive after finally has already unlocked. Unlocking twice
					// does no harm.
					ScreenUtil.invoke(() -> setLocked(false));
				}
			});
		} catch (RuntimeException ex) {
			log.error("Action " + action + " failed on screen " + type, ex);
		} finally {
			// слушатель вернулся: экран снова принимает действия (если слушатель ничего не сделал
			// или упал); ожидание и диалоги модуля закрывают экран сами
			setLocked(false);
		}
	}

	private void setLocked(boolean locked) {
		this.locked = locked;
		for (JButton b : buttons.values()) {
			// After unlocking, a button disabled by the description or the module stays disabled.
			// A key with no recorded state counts as enabled.
			b.setEnabled(!locked && isButtonEnabled(b.getName()));
		}
	}

	private boolean isButtonEnabled(String key) {
		return !Boolean.FALSE.equals(enabled.get(key));
	}

	/**
	 * Доступность кнопки экрана по имени действия.
	 */
	protected void setButtonEnabled(final String key, final boolean enabled) {
		ScreenUtil.invoke(new Runnable() {
			@Override
			public void run() {
				for (Map.Entry<String, JButton> e : buttons.entrySet()) {
					// Matches ignoring case, but records the state under the button's own key so
					// that setLocked finds it.
					if (e.getKey().equalsIgnoreCase(key)) {
						CommonScreen.this.enabled.put(e.getKey(), enabled);
						// While locked the button stays disabled and takes the new state on
						// unlock.
						e.getValue().setEnabled(enabled && !locked);
					}
				}
			}
		});
	}

	/**
	 * Событие модели ввода для экрана: если описание назначает событию действие, оно выполняется
	 * как нажатие кнопки; иначе экран снова принимает действия.
	 */
	public void onEvent(final Event event) {
		log.debug("Screen " + type + " event: " + event);
		ScreenUtil.invoke(() -> {
			// Any event unlocks the screen, even one with no action assigned, so the action below
			// is not blocked.
			setLocked(false);
			ScreenDescription sd = description;
			String action = sd == null || event == null ? null : sd.getEventAction(event);
			if (action != null) {
				fireAction(action);
			}
		});
	}

	/**
	 * Обновление дополнительного содержимого экрана (в потоке событий).
	 */
	protected void updateContent() {
	}

	private class LocalKeyboardListener implements KeyboardListener {

		@Override
		public void onKeyPress(final char key) {
			ScreenUtil.invoke(() -> {
				if (focused != null) {
					// Appends at the end of the text, not at the caret.
					focused.setText(focused.getText() + key);
				}
			});
		}

		@Override
		public void onEnter() {
			ScreenUtil.invoke(() -> {
				for (String key : buttons.keySet()) {
					// Enter fires only an enabled Next button. With Next missing or disabled, it
					// does nothing.
					if (ActionType.isNext(key) && buttons.get(key).isEnabled()) {
						fireAction(key);
						return;
					}
				}
			});
		}

		@Override
		public void onCancel() {
			ScreenUtil.invoke(() -> {
				for (String key : buttons.keySet()) {
					// Cancel fires only an enabled Exit button, which is also disabled while
					// locked.
					if (ActionType.isExit(key) && buttons.get(key).isEnabled()) {
						fireAction(key);
						return;
					}
				}
			});
		}

		@Override
		public void onClearLast() {
			ScreenUtil.invoke(() -> {
				// Does nothing on an empty field.
				if (focused != null && !focused.getText().isEmpty()) {
					String t = focused.getText();
					focused.setText(t.substring(0, t.length() - 1));
				}
			});
		}
	}
}

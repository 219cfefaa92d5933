package ru.torteza.input.model.screen.description;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.torteza.input.model.field.FieldSequence;
import ru.torteza.input.model.field.barcode.BarcodeScanner;
import ru.torteza.input.model.screen.ButtonInit;
import ru.torteza.input.model.screen.Event;
import ru.torteza.input.model.screen.EventRule;
import ru.torteza.input.model.screen.ExtraButton;

/**
 * What a screen shows: its type (which screen of the GUI shows it) and decor, titles, icon, sound,
 * its fields, its buttons, the targets of the buttons (navigations: button action to the id of the
 * next screen), an extra button, the barcode settings and the rules for outside events.
 */
public class ScreenDescription {

	/**
	 * The id that navigations of other screens point at.
	 */
	private String id;
	private String type;
	private String decor;
	private String title;
	private String titleId;
	private String titleAttr;
	private String subtitle;
	private String icon;
	private String styleClass;
	private String sound;
	/**
	 * Prev, Exit and Next by default, each enabled and with the screen's own title. Map.of is
	 * immutable, so its entries are copied into a HashMap that can be changed; each screen gets
	 * its own map.
	 */
	private Map<String, ButtonInit> buttons = new HashMap<String, ButtonInit>(Map.of("Prev", new ButtonInit(null), "Exit", new ButtonInit(null), "Next", new ButtonInit(null)));
	/**
	 * Starts empty, so no action leads to another screen until navigations are set.
	 */
	private Map<String, String> navigations = new HashMap<String, String>();
	private FieldSequence sequence = new FieldSequence();
	private BarcodeScanner barcodeScanner;
	private ExtraButton extraButton;
	/**
	 * Null unless set; then no event has an action.
	 */
	private List<EventRule> eventRules;

	public ScreenDescription() {
	}

	public ScreenDescription(String type) {
		this.type = type;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getDecor() {
		return decor;
	}

	public void setDecor(String decor) {
		this.decor = decor;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/** The id of the title in the messages. */
	public String getTitleId() {
		return titleId;
	}

	public void setTitleId(String titleId) {
		this.titleId = titleId;
	}

	/** The key of the data context whose value becomes the title. */
	public String getTitleAttr() {
		return titleAttr;
	}

	public void setTitleAttr(String titleAttr) {
		this.titleAttr = titleAttr;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getStyleClass() {
		return styleClass;
	}

	public void setStyleClass(String styleClass) {
		this.styleClass = styleClass;
	}

	public String getSound() {
		return sound;
	}

	public void setSound(String sound) {
		this.sound = sound;
	}

	/** The buttons by action name ("Next", "Prev", "Exit", ...; Prev, Exit and Next unless set); absent buttons are not shown. */
	public Map<String, ButtonInit> getButtons() {
		return buttons;
	}

	public void setButtons(Map<String, ButtonInit> buttons) {
		// With a null map getButton returns null for every action.
		this.buttons = buttons;
	}

	/** The button of the action, looked up as given and then in lower case. */
	public ButtonInit getButton(String action) {
		if (buttons == null || action == null) {
			return null;
		}
		ButtonInit bi = buttons.get(action);
		// The second lookup is in lower case, so "Next" finds a key "next", but no lookup finds a
		// key "NEXT".
		return bi != null ? bi : buttons.get(action.toLowerCase());
	}

	public Map<String, String> getNavigations() {
		return navigations;
	}

	public void setNavigations(Map<String, String> navigations) {
		this.navigations = navigations;
	}

	/** The id of the screen the action leads to, or null. */
	public String getTarget(String action) {
		// An exact, case-sensitive lookup, unlike getButton.
		return navigations == null ? null : navigations.get(action);
	}

	public FieldSequence getSequence() {
		return sequence;
	}

	public void setSequence(FieldSequence sequence) {
		this.sequence = sequence;
	}

	public BarcodeScanner getBarcodeScanner() {
		return barcodeScanner;
	}

	public void setBarcodeScanner(BarcodeScanner barcodeScanner) {
		this.barcodeScanner = barcodeScanner;
	}

	public ExtraButton getExtraButton() {
		return extraButton;
	}

	public void setExtraButton(ExtraButton extraButton) {
		this.extraButton = extraButton;
	}

	public List<EventRule> getEventRules() {
		return eventRules;
	}

	public void setEventRules(List<EventRule> eventRules) {
		this.eventRules = eventRules;
	}

	/** The action of the first rule for the event, or null. */
	public String getEventAction(Event event) {
		if (eventRules != null) {
			// Rules are tried in list order; the first rule with the event's code wins and later
			// ones for the same code are never used.
			for (EventRule r : eventRules) {
				if (r.matches(event)) {
					return r.getAction();
				}
			}
		}
		// Also null for a null event or when there are no rules.
		return null;
	}

	@Override
	public String toString() {
		// The simple class name tells which kind of screen it is.
		return getClass().getSimpleName() + "{id=" + id + ", type=" + type + ", title=" + title + ", fields=" + sequence + "}";
	}
}

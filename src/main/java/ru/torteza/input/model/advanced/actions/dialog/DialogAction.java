package ru.torteza.input.model.advanced.actions.dialog;

import java.util.List;

import ru.torteza.input.model.advanced.actions.ActionContext;
import ru.torteza.input.model.advanced.actions.Step;

/**
 * A step that shows a dialog with a title, a message and buttons, and waits: the button the
 * customer presses (or the one given for the timeout) runs its own steps over the same data.
 */
public class DialogAction implements Step {

	private final String title;
	private final String message;
	private final int timeout;
	private final List<DialogButton> buttons;
	/**
	 * Volatile, so that onButton, if called on another thread, sees the context set by execute.
	 */
	private volatile ActionContext context;

	public DialogAction(String title, String message, int timeout, List<DialogButton> buttons) {
		this.title = title;
		this.message = message;
		this.timeout = timeout;
		this.buttons = buttons;
	}

	public String getTitle() {
		return title;
	}

	public String getMessage() {
		return message;
	}

	/** Seconds the dialog stays; the last button counts as pressed then. */
	public int getTimeout() {
		return timeout;
	}

	public List<DialogButton> getButtons() {
		return buttons;
	}

	@Override
	public boolean execute(ActionContext ctx) {
		context = ctx;
		ctx.getEnvironment().showDialog(this);
		return false;
	}

	/** Runs the steps of the button with the index (the last one for a timeout: index -1). */
	public void onButton(int index) {
		ActionContext ctx = context;
		// A press does nothing before execute has run, or when there are no buttons.
		if (ctx == null || buttons == null || buttons.isEmpty()) {
			return;
		}
		// Any index out of range, not only -1, picks the last button. For example, index 5 with
		// three buttons runs the third.
		DialogButton b = buttons.get(index < 0 || index >= buttons.size() ? buttons.size() - 1 : index);
		// The button's steps run in a new context that shares the data map, cancel listener and
		// service id. The original action is not resumed.
		new ActionContext(ctx.getEnvironment(), ctx.getCancelListener(), b.getSteps(), ctx.getData(), ctx.getServiceId())
				.execute();
	}

	@Override
	public String toString() {
		return "DialogAction{title=" + title + ", message=" + message + ", buttons=" + buttons + "}";
	}
}

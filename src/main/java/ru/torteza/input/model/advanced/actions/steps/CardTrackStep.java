package ru.torteza.input.model.advanced.actions.steps;

import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.advanced.actions.ActionContext;
import ru.torteza.input.model.advanced.actions.Step;
import ru.torteza.input.model.advanced.actions.request.CardRequestListener;

/**
 * Waits for the customer's magnetic card and puts the track into the data under the key (flagged
 * as secret); without a track the action ends with the screen's cancel listener.
 */
public class CardTrackStep implements Step {

	private final int track;
	private final String key;

	public CardTrackStep(int track, String key) {
		this.track = track;
		this.key = key;
	}

	@Override
	public boolean execute(final ActionContext ctx) {
		ctx.getEnvironment().getCardTrack(track, new CardRequestListener() {

			@Override
			public void onResult(String value) {
				if (value == null) {
					// With no track, the screen's cancel listener runs and the action stays
					// stopped without an error.
					ctx.cancel();
				} else {
					// The element is flagged masked and not printed. It is a new element under the
					// key and replaces any earlier value there.
					ctx.getData().put(key, new InputElement(key, key, value, InputElement.FLAG_MASKED | InputElement.FLAG_NOT_PRINTED));
					ctx.resume();
				}
			}
		});
		// The step always waits, and the listener decides whether to go on.
		return false;
	}

	@Override
	public String toString() {
		return "card track " + track + " -> " + key;
	}
}

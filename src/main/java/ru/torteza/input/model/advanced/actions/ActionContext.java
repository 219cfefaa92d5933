package ru.torteza.input.model.advanced.actions;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.input.model.advanced.Environment;

/**
 * Runs the steps of one action over the data context of the scenario. The steps run one after
 * another until one waits or the last one is done; a failing step ends the action with the error
 * shown by the environment, after the cancel listener of the screen is run.
 */
public class ActionContext {

	private static final Logger log = Logger.getLogger(ActionContext.class);

	private final Environment environment;
	private final Runnable cancelListener;
	private final List<Step> steps;
	private final Map<String, Object> data;
	private final short serviceId;
	/**
	 * The index of the next step to run. It is kept between resume calls so that a waiting step
	 * can continue later.
	 */
	private int position;

	public ActionContext(Environment environment, Runnable cancelListener, List<Step> steps, Map<String, Object> data,
			short serviceId) {
		this.environment = environment;
		this.cancelListener = cancelListener;
		// A null step list runs as no steps rather than failing.
		this.steps = steps == null ? Collections.<Step>emptyList() : steps;
		this.data = data;
		this.serviceId = serviceId;
	}

	public Environment getEnvironment() {
		return environment;
	}

	public Map<String, Object> getData() {
		return data;
	}

	public short getServiceId() {
		return serviceId;
	}

	public Runnable getCancelListener() {
		return cancelListener;
	}

	/** Runs the screen's cancel listener (lets the screen take input again). */
	public void cancel() {
		if (cancelListener != null) {
			cancelListener.run();
		}
	}

	/** Runs the steps from the first one. */
	public void execute() {
		position = 0;
		resume();
	}

	/** Goes on with the step after the one that waited. */
	public void resume() {
		while (position < steps.size()) {
			// The index moves past the step before the step runs, so a resume called from inside
			// that step continues with the next one.
			Step step = steps.get(position++);
			log.debug("Step: " + step);
			try {
				if (!step.execute(this)) {
					return;
				}
			} catch (Exception ex) {
				fail(ex);
				return;
			}
		}
	}

	/** Ends the action with the error. */
	public void fail(Exception ex) {
		log.error("Step failed", ex);
		// Moving the index to the end stops any later resume from running more steps.
		position = steps.size();
		// The cancel listener runs before the error is shown.
		cancel();
		environment.showError(ex);
	}
}

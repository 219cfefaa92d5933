package ru.torteza.input.model.advanced.actions.steps;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.input.model.Data;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.advanced.AsyncTask;
import ru.torteza.input.model.advanced.actions.ActionContext;
import ru.torteza.input.model.advanced.actions.Step;
import ru.torteza.input.model.advanced.actions.request.ConnectorException;
import ru.torteza.input.model.advanced.actions.request.RequestData;
import ru.torteza.input.model.advanced.actions.request.Response;

/**
 * Sends the function with the elements of the data (internal '#' keys left out) to the server in
 * the background. On success the elements of the answer, its nested data (under its id) and its
 * sum ("#sum") go into the data and the action goes on; on an error the action goes on to the
 * error screen when one is given (with "#error.code"), else it fails.
 */
public class RequestStep implements Step {

	private static final Logger log = Logger.getLogger(RequestStep.class);

	private final String function;
	private final String errorScreen;

	public RequestStep(String function, String errorScreen) {
		this.function = function;
		this.errorScreen = errorScreen;
	}

	@Override
	public boolean execute(final ActionContext ctx) {
		final RequestData rd = new RequestData();
		rd.setIdService(ctx.getServiceId());
		rd.setFunction(function);
		Map<String, InputElement> params = new LinkedHashMap<String, InputElement>();
		for (Map.Entry<String, Object> e : ctx.getData().entrySet()) {
			// Only InputElement values are sent. Keys starting with '#', such as #error.code and
			// #sum, stay local.
			if (e.getValue() instanceof InputElement && !e.getKey().startsWith("#")) {
				params.put(e.getKey(), (InputElement) e.getValue());
			}
		}
		rd.setParamsIe(params);
		ctx.getEnvironment().execute(new AsyncTask() {

			@Override
			public Object execute() {
				try {
					return ctx.getEnvironment().getConnector().request(rd);
				} catch (ConnectorException ex) {
					// The exception is returned rather than thrown, so onResult can choose between
					// the error screen and failing the action.
					return ex;
				}
			}

			@Override
			@SuppressWarnings("unchecked")
			public void onResult(Object result) {
				log.info("Request " + function + ": " + result);
				// A Response with any nonzero error code counts as a failure, just like an
				// exception.
				if (result instanceof Response && ((Response<Data>) result).isSuccess()) {
					merge(ctx.getData(), ((Response<Data>) result).getData());
					ctx.resume();
				} else if (errorScreen != null) {
					// This is the service error code of a failed answer, or -1 when the request
					// threw. For example, a ConnectorException gives #error.code "-1".
					int code = result instanceof Response ? ((Response<?>) result).getServiceError() : -1;
					ctx.getData().put("#error.code", new InputElement("#error.code", String.valueOf(code)));
					// The action moves to the error screen instead of resuming, so the steps after
					// this one are not run here.
					ctx.getEnvironment().showScreen(errorScreen, ctx.getData());
				} else if (result instanceof Exception) {
					ctx.fail((Exception) result);
				} else {
					ctx.fail(new ConnectorException("Request " + function + " failed: " + result));
				}
			}

			@Override
			public String toString() {
				return "request " + function;
			}
		});
		return false;
	}

	/**
	 * Answer elements overwrite context entries with the same key, and the nested data goes in
	 * under its id.
	 */
	static void merge(Map<String, Object> data, Data d) {
		if (d == null) {
			return;
		}
		if (d.getElements() != null) {
			for (InputElement ie : d.getElements()) {
				data.put(ie.getKey(), ie);
			}
		}
		if (d.getNestedData() != null) {
			data.put(d.getNestedData().getId(), d.getNestedData().getData());
		}
		// #sum is written only when the answer has a sum; otherwise an earlier #sum stays.
		if (d.getSum() != null) {
			data.put("#sum", d.getSum());
		}
	}

	@Override
	public String toString() {
		return "request " + function;
	}
}

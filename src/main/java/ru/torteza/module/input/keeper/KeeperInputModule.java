package ru.torteza.module.input.keeper;

import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.app.context.ApplicationContext;
import ru.torteza.hardware.device.scanner.BarcodeScannerListener;
import ru.torteza.input.model.screen.description.SumScreenDescription;
import ru.torteza.intent.Intent;
import ru.torteza.module.Restorable;
import ru.torteza.module.input.DescriptionException;
import ru.torteza.module.input.Environment;
import ru.torteza.module.input.InputModule;
import ru.torteza.module.input.ModuleInitException;
import ru.torteza.module.input.template.TemplateModule;
import ru.torteza.module.input.template.TemplateModuleListener;

/**
 * Personal account (keeper) input module: the customer logs into the keeper and picks one of the
 * saved payment templates, whose service is then opened with the template data.
 * Loaded by InputModuleFactory by name for the Keeper provider type. Leaving without a template
 * returns to the module that started it.
 */
public class KeeperInputModule implements InputModule {

	private static final Logger log = Logger.getLogger("pay");

	private final ApplicationContext context;
	private TemplateModule templateModule;
	private Restorable parent;

	public KeeperInputModule(ApplicationContext context) {
		this.context = context;
	}

	@Override
	public void start(Environment environment, Restorable parent) throws DescriptionException, ModuleInitException {
		// Without an environment the module can neither register itself nor build the template
		// module.
		if (environment == null) {
			throw new ModuleInitException("Enviroment is not set");
		}
		log.info("Start keeper input module");
		// Kept to return to when the customer leaves without a template.
		this.parent = parent;
		environment.setInputModule(this);
		context.setModule(this);
		// A new template module on each start, so nothing carries over from a previous run.
		templateModule = new TemplateModule();
		templateModule.init(context, environment);
		templateModule.start(new LocalTemplateListener());
	}

	private void back() {
		// Without a parent the customer goes to the main menu.
		if (parent != null) {
			parent.restore();
		} else {
			context.toMainMenu();
		}
	}

	@Override
	public void restore() {
		context.setModule(this);
		// Returning to this module resumes the template module; if start never got that far, the
		// module leaves as on cancel.
		if (templateModule != null) {
			templateModule.restore();
		} else {
			back();
		}
	}

	@Override
	public int getType() {
		return INPUT;
	}

	@Override
	public int getInactivityTimeout() {
		return 120;
	}

	@Override
	public void cancel(Intent intent) {
		// A given intent decides where cancel goes; otherwise the main menu.
		if (intent != null) {
			intent.process();
		} else {
			context.toMainMenu();
		}
	}

	@Override
	public BarcodeScannerListener getBarcodeScannerListener() {
		return null;
	}

	/** The keeper takes no money, so there is no sum screen. */
	@Override
	public SumScreenDescription createSSD(Environment env) {
		return null;
	}

	private class LocalTemplateListener implements TemplateModuleListener {

		@Override
		public void onMainMenu() {
			context.toMainMenu();
		}

		@Override
		public void onRestore() {
			back();
		}

		@Override
		public void onCancel() {
			back();
		}

		/**
		 * Calculation and offers do not apply to the keeper; both events are ignored.
		 */
		@Override
		public void onCalculate() {
		}

		@Override
		public void onOffer() {
		}

		/**
		 * A chosen template carries its service id ("#service-id"): that service is opened with
		 * the template data. Without it (no template chosen) the module returns.
		 */
		@Override
		public void onResult(Map<String, Object> data) {
			Object serviceId = data == null ? null : data.get("#service-id");
			// Only an Integer redirects: an id of another type, such as the String "12", also
			// returns.
			if (serviceId instanceof Integer) {
				templateModule.redirect((Integer) serviceId, data);
			} else {
				back();
			}
		}
	}
}

/*
 * Input module whose start ends the whole process with exit status 25 instead of showing any
 * screen.
 */
package ru.torteza.module.input.exit;

import ru.torteza.app.context.ApplicationContext;
import ru.torteza.input.model.screen.description.SumScreenDescription;
import ru.torteza.module.Restorable;
import ru.torteza.module.input.BaseInputModule;
import ru.torteza.module.input.DescriptionException;
import ru.torteza.module.input.Environment;
import ru.torteza.module.input.ModuleInitException;

public class ExitInputModule extends BaseInputModule {

    public ExitInputModule(ApplicationContext context) {
        super(context);
    }

    @Override
    protected void _start(Environment environment, Restorable currentModule) throws DescriptionException, ModuleInitException {
        // The JVM stops here, so the environment and current module are never used, and no code
        // after start runs.
        System.exit(25);
    }

    @Override
    protected void _restore() {
    }

    @Override
    protected SumScreenDescription _createSSD(Environment environment) {
        // No sum screen description exists for this module, so any request for one fails at once.
        throw new UnsupportedOperationException("Not supported yet.");
    }

}

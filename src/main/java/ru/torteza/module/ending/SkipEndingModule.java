/*
 * Ends a payment without any closing screen: _end logs the skip and passes the environment
 * straight to its reinit module.
 */
package ru.torteza.module.ending;

import org.apache.log4j.Logger;

import ru.torteza.app.context.ApplicationContext;
import ru.torteza.module.input.Environment;

public class SkipEndingModule extends BaseEndingModule {

    private Logger log = Logger.getLogger("pay");

    public SkipEndingModule(ApplicationContext context) {
        super(context);
    }

    @Override
    public void _end(final Environment environment) {
        log.info("Skip ending module");
        environment.getReinitModule().process(environment);
    }
}

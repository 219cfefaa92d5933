/*
 * Base for search service modules. start is final and registers the module with the application
 * context before handing over to the subclass's _start, so that registration precedes every
 * subclass start. cancel simply processes the given intent.
 */
package ru.torteza.module.search;

import ru.torteza.app.context.ApplicationContext;
import ru.torteza.intent.Intent;
import ru.torteza.module.input.Environment;

public abstract class BaseSearchServiceModule implements SearchServiceModule {

    private ApplicationContext context;

    public BaseSearchServiceModule(ApplicationContext context) {
        this.context = context;
    }

    @Override
    public final void start(Environment environment) {
        context.setModule(this);
        _start(environment);
    }

    protected abstract void _start(Environment environment);

    @Override
    public void cancel(Intent intent) {
        intent.process();
    }

    @Override
    public int getInactivityTimeout() {
        return 90;
    }

    @Override
    public int getType() {
        return 8;
    }

}

/*
 * Hides the application window. _start asks the frame maximizer to minimize and iconify the frame
 * and shows no screen of its own. The maximizer has to be supplied through setFrameMaximizer
 * before the module starts, because _start uses it without a null check.
 */
package ru.torteza.module.input.runner;

import ru.torteza.app.context.ApplicationContext;
import ru.torteza.application.FrameMaximizer;
import ru.torteza.input.model.screen.description.SumScreenDescription;
import ru.torteza.module.Restorable;
import ru.torteza.module.input.BaseInputModule;
import ru.torteza.module.input.DescriptionException;
import ru.torteza.module.input.Environment;
import ru.torteza.module.input.ModuleInitException;

/**
 * Модуль, сворачивающий окно приложения
 */
public class RunnerModule extends BaseInputModule {

    /**
     * Injected after construction via setFrameMaximizer; null until then.
     */
    private FrameMaximizer frameMaximizer;

    /**
     * Конструктор
     *
     * @param context - контекст приложения
     */
    public RunnerModule(ApplicationContext context) {
        super(context);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void _start(Environment environment, Restorable parent) throws DescriptionException, ModuleInitException {
        frameMaximizer.setMinimized(true);
        frameMaximizer.setIconified(true);
    }

    /**
     * Устанавливает максимайзер окна
     *
     * @param frameMaximizer - максимайзер
     */
    public void setFrameMaximizer(FrameMaximizer frameMaximizer) {
        this.frameMaximizer = frameMaximizer;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void _restore() {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected SumScreenDescription _createSSD(Environment environment) {
        // This module has no sum screen.
        throw new UnsupportedOperationException("Not supported yet.");
    }
}

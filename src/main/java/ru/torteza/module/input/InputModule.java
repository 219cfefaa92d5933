/*
 * Contract for modules InputModuleFactory returns per provider type: Restorable Modules started
 * with an environment and parent, also giving a barcode listener and sum screen description.
 */
package ru.torteza.module.input;

import ru.torteza.hardware.device.scanner.BarcodeScannerListener;
import ru.torteza.input.model.screen.description.SumScreenDescription;
import ru.torteza.module.Module;
import ru.torteza.module.Restorable;

public interface InputModule extends Restorable, Module {
    void start(Environment environment, Restorable parent) throws DescriptionException, ModuleInitException;

    BarcodeScannerListener getBarcodeScannerListener();

    SumScreenDescription createSSD(Environment env);
}

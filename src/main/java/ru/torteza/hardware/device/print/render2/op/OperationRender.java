package ru.torteza.hardware.device.print.render2.op;

import ru.torteza.hardware.device.print.render2.RenderData;
import ru.torteza.operation.Operation;

/**
 * Рендер чека операции.
 */
public interface OperationRender {

	/**
	 * @return страницы документа (обычно одна), null или пустой массив - печатать нечего
	 */
	String[] process(Operation operation, RenderData data);
}

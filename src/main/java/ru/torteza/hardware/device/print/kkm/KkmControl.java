package ru.torteza.hardware.device.print.kkm;

/**
 * Политика снятия Z-отчета фискальным регистратором, задается приложением.
 */
public interface KkmControl {

	/** снимать Z-отчет с печатью, если буфер отчетов не поддерживается устройством */
	boolean isPrintZreportWhileBufferIsNotSupported();

	/** снимать Z-отчет с печатью, если буфер отчетов устройства заполнен */
	boolean isPrintZreportWhileBufferIsFull();
}

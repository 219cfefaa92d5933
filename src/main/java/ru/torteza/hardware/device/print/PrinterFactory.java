package ru.torteza.hardware.device.print;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.print.ipp.IppPrinter;
import ru.torteza.hardware.device.print.ipp.IppPrinterOptions;
import ru.torteza.hardware.device.print.kkm.BaseKkm;
import ru.torteza.hardware.device.print.kkm.KkmControl;
import ru.torteza.hardware.device.print.kkm.KkmOptions;
import ru.torteza.hardware.device.print.kkm.KkmPrinterAdapter;
import ru.torteza.hardware.device.print.kkm.SerialKkm;
import ru.torteza.hardware.device.print.kkm.leokas.LeoKkm;
import ru.torteza.hardware.device.print.posprinter.PosPrinter;
import ru.torteza.hardware.device.print.posprinter.PosPrinterOptions;
import ru.torteza.io.Port;

/**
 * Создание принтеров по настройкам print-system.
 */
public class PrinterFactory {

	private static final Logger log = Logger.getLogger("print");

	/** начало имени драйвера фискального регистратора "Леокас" */
	private static final String LEOKAS_PREFIX = "leo";

	private PrinterFactory() {
	}

	/** Принтер, когда система печати не настроена */
	public static Printer createStub() {
		log.info("Система печати не настроена, создаю пустой принтер");
		return new VoidPrinter();
	}

	/**
	 * Pos-принтер типа type на порту port.
	 *
	 * @return принтер или null, если создать нельзя
	 */
	public static Printer createPosPrinterInstance(DeviceType type, Port port, PosPrinterOptions options) {
		// A missing type or port is logged and yields null rather than an exception, so callers
		// must check for null.
		if (type == null || port == null) {
			log.error("Не задан тип или порт pos-принтера");
			return null;
		}
		log.info("Создаю pos-принтер " + type + " на " + port.getName());
		// Null options are replaced with defaults.
		return new PosPrinter(type, port, options == null ? new PosPrinterOptions() : options);
	}

	/**
	 * Фискальный регистратор типа type на порту port.
	 *
	 * @param printerMode true - регистратор используется как простой принтер
	 * @return ККМ, принтер на базе ККМ (printerMode) или null
	 */
	public static Printer createFiscalPrinterInstance(DeviceType type, Port port, boolean printerMode,
			KkmOptions options, KkmControl control) {
		if (type == null || port == null) {
			log.error("Не задан тип или порт фискального регистратора");
			return null;
		}
		log.info("Создаю фискальный регистратор " + type + " на " + port.getName() + ", режим принтера: " + printerMode);
		BaseKkm kkm;
		// The driver is picked by the type's lowercased text. Any type starting with "leo" gets
		// LeoKkm; every other type gets SerialKkm.
		if (type.toString().toLowerCase().startsWith(LEOKAS_PREFIX)) {
			kkm = new LeoKkm(type, port, options, control, printerMode);
		} else {
			kkm = new SerialKkm(type, port, options, control, printerMode);
		}
		// In printer mode, callers get an adapter that exposes only Printer, so fiscal calls are
		// out of reach. The KKM itself still learns the mode through its constructor.
		return printerMode ? new KkmPrinterAdapter(kkm) : kkm;
	}

	/**
	 * Принтер операционной системы.
	 *
	 * @param name имя принтера в системе, пусто - принтер по умолчанию
	 * @param useDefault использовать принтер по умолчанию, если принтера name нет
	 * @param render способ вывода документа (printer.ipp.render), null - текст
	 */
	public static Printer createIppPrinter(String name, boolean useDefault, IppPrinterOptions options, String render) {
		log.info("Создаю принтер ОС: " + (name == null || name.isEmpty() ? "по умолчанию" : name) + ", render=" + render);
		// Null options become defaults. The name and render are passed on unchanged.
		return new IppPrinter(name, useDefault, options == null ? new IppPrinterOptions() : options, render);
	}
}

package ru.torteza.hardware.scanner;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.DeviceType;
import ru.torteza.io.BasePort;
import ru.torteza.io.PortScanner;
import ru.torteza.io.serial.DataBits;
import ru.torteza.io.serial.Parity;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.serial.StopBits;

/**
 * Поиск устройств на последовательных портах: каждый порт опрашивается на каждой из скоростей,
 * пока не ответит устройство.
 */
public class Scanner {

	private static final Logger log = Logger.getLogger(Scanner.class);

	/** параметры, которые перебираются по умолчанию */
	private static final List<SerialParams> DEFAULT_PARAMS = Arrays.asList(
			new SerialParams(9600, DataBits.Eight, StopBits.One, Parity.None),
			new SerialParams(19200, DataBits.Eight, StopBits.One, Parity.None),
			new SerialParams(38400, DataBits.Eight, StopBits.One, Parity.None),
			new SerialParams(115200, DataBits.Eight, StopBits.One, Parity.None));

	private final DTFImpl finder;

	public Scanner(DTFImpl finder) {
		if (finder == null) {
			throw new NullPointerException("DTF");
		}
		this.finder = finder;
	}

	/**
	 * @param ports     порты (null - все порты машины)
	 * @param params    перебираемые параметры (null - 9600, 19200, 38400, 115200 8N1)
	 * @param blacklist порты, которые не трогать (может быть null)
	 * @return найденные устройства: порт с параметрами, на которых ответило устройство, и его тип
	 */
	public Map<BasePort, DeviceType> scanSerialPorts(List<String> ports, List<SerialParams> params, List<String> blacklist) {
		// Insertion order keeps ports in the order they were scanned, and ports with no device are
		// absent.
		Map<BasePort, DeviceType> result = new LinkedHashMap<BasePort, DeviceType>();
		List<String> names = ports == null ? PortScanner.getSerialPorts() : ports;
		// params replaces the default list rather than extending it.
		List<SerialParams> variants = params == null ? DEFAULT_PARAMS : params;
		for (String name : names) {
			// The blacklist matches by exact port name.
			if (blacklist != null && blacklist.contains(name)) {
				log.info("Порт " + name + " в чёрном списке, пропускаю");
				continue;
			}
			// Parameters are tried in list order and the first answer wins. A port with no device
			// costs one identify per variant, so 3 silent ports and 4 speeds make 12 requests.
			for (SerialParams p : variants) {
				SerialPort port = new SerialPort(name, p);
				log.info("Опрашиваю " + name + " (" + p + ")");
				DeviceType type = finder.find(port);
				if (type != null) {
					log.info("На порту " + name + " найдено устройство " + type);
					// The key carries the parameters that answered.
					result.put(port, type);
					break;
				}
			}
		}
		return result;
	}
}

package ru.torteza.hardware.device.hopper;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.DeviceInfoListener;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.cashin.CashBox;
import ru.torteza.io.serial.SerialPort;

/**
 * Создаёт драйвер хоппера по типу из configuration.xml.
 */
public final class HopperFactory {

	private static final Logger log = Logger.getLogger(HopperFactory.class);

	private HopperFactory() {
	}

	/**
	 * @param coinBox     кассета монет (монеты хоппера)
	 * @param flowDownBox нижняя кассета для сброса (null - сброса нет)
	 * @return драйвер или null, если тип не поддерживается
	 */
	public static BaseHopper createInstance(DeviceType type, SerialPort port, CashBox coinBox, CashBox flowDownBox,
			PayoutManager payoutManager, DeviceInfoListener infoListener, HopperStateListener stateListener) {
		// Only HopperStub is built. Any other type, null included, is logged and gives null.
		if (type == DeviceType.HopperStub) {
			// coinBox holds the hopper's coin counts; with a null flowDownBox, flowDownCoins
			// throws.
			return new HopperStub(port, coinBox, flowDownBox, payoutManager, infoListener, stateListener);
		}
		log.error("Неизвестный тип хоппера: " + type);
		return null;
	}
}

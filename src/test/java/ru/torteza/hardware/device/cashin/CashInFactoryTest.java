package ru.torteza.hardware.device.cashin;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import ru.torteza.TestHome;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.cashin.validator.CashlessValidator;
import ru.torteza.hardware.device.cashin.validator.CoinAcceptorStub;
import ru.torteza.hardware.device.cashin.validator.ValidatorStub;
import ru.torteza.io.serial.SerialPort;

public class CashInFactoryTest {

	/** The driver follows the configured device type; a type of another device class gets none */
	@Test
	public void choosesDriverByDeviceType() {
		TestHome.get();
		assertTrue(CashInFactory.createInstance(DeviceType.ValidatorStub, new SerialPort("/dev/ttyS0")) instanceof ValidatorStub);
		assertTrue(CashInFactory.createInstance(DeviceType.CoinAcceptorStub, new SerialPort("/dev/ttyS1")) instanceof CoinAcceptorStub);
		// The cashless validator takes no serial port, so null is passed.
		assertTrue(CashInFactory.createInstance(DeviceType.ValidatorCashless, null) instanceof CashlessValidator);
		// The hopper type belongs to another device class and gets no driver; a null type gives
		// null as well and does not throw.
		assertNull(CashInFactory.createInstance(DeviceType.HopperStub, new SerialPort("/dev/ttyS2")));
		assertNull(CashInFactory.createInstance(null, null));
	}
}

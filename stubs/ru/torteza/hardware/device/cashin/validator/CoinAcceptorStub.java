package ru.torteza.hardware.device.cashin.validator;

import ru.torteza.cash.CashFactory;
import ru.torteza.cash.Sum;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.io.serial.SerialPort;

/**
 * Stand-in for the coin acceptor driver (type CoinAcceptorStub), device name {@code coin} in the
 * control file: {@code coin in 5} drops a coin of nominal 5; {@code coin fake}, {@code coin jam},
 * {@code coin box out}, {@code coin box in}, {@code coin ok}, {@code coin offline} as for the
 * validator stand-in.
 */
public class CoinAcceptorStub extends ValidatorStub {

	public CoinAcceptorStub(SerialPort port) {
		super(DeviceType.CoinAcceptorStub, port, "coin");
	}

	@Override
	protected CashUnit unitByNominal(Sum nominal) {
		CashFactory f = CashFactory.getDefaultInstance();
		return f == null ? null : f.getCoinUnitByNominal(nominal);
	}

	@Override
	protected CashUnit unitById(int id) {
		CashFactory f = CashFactory.getDefaultInstance();
		return f == null ? null : f.getCoinUnitById(id);
	}

	@Override
	protected String insertCommand() {
		return "in";
	}

	@Override
	public String toString() {
		return "CoinAcceptorStub";
	}
}

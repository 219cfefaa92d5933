/*
 * Callable that reads the modem's vendor, model, firmware and signal level and returns them as
 * JSON. call holds the connection manager's monitor for all attempts, drops every PPP connection,
 * opens and initialises the modem on the serial port, checks network registration and then reads
 * the signal. It makes up to five attempts with a random pause of under half a second after each
 * failure. An unregistered modem ends the attempts at once. setLog must be called before call,
 * because log is used without a null check.
 */
package ru.torteza.app.html.connector.utils;

import java.util.Random;
import java.util.concurrent.Callable;

import org.apache.log4j.Logger;
import org.json.JSONObject;

import ru.torteza.hardware.device.modem.Registration;
import ru.torteza.hardware.device.modem.batch.ModemIniter;
import ru.torteza.hardware.device.modem.drivers.GenericModemApi;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.ppp.ConnectionManager;
import ru.torteza.ppp.ManagerFactory;
import ru.torteza.ppp.OperationResult;

public class UssdChecker4Connector implements Callable<JSONObject> {

	private SerialPort port;

	private Logger log;

	private ConnectionManager manager;

	/**
	 * A null port is rejected at once; the manager is fetched once here and reused by every call.
	 */
	public UssdChecker4Connector(SerialPort port) {
		if (port == null) {
			throw new IllegalArgumentException("Нуждаюсь в SerialPort");
		}
		this.port = port;
		manager = ManagerFactory.getInstance().getManager();
	}

	public void setLog(Logger log) {
		this.log = log;
	}

	@Override
	public JSONObject call() throws Exception {
		GenericModemApi modemApi = null;
		Exception last = null;
		// Holding the manager's monitor makes concurrent checks that share this manager run one at
		// a time.
		synchronized (manager) {
			attempts: for (int i = 0; i < 5; i++) {
				log.info("Проверяю уровень сигнала модема, попытка № " + i);
				try {
					log.info("Пытаюсь остановить ppp соединения");
					OperationResult result = manager.disconnectAll();
					log.info("Результат остановки: " + result);
					modemApi = new GenericModemApi(port);
					modemApi.open();
					new ModemIniter(modemApi).process();
					log.info("Get modem info");
					String vendor = modemApi.getVendor();
					log.info("Vendor=" + vendor);
					String model = modemApi.getModel();
					log.info("Model=" + model);
					String firmare = modemApi.getFirmware();
					log.info("Firmvare=" + firmare);
					modemApi.setRegistrationMode(2);
					Registration reg = modemApi.getRegistration();
					log.info("Registration info: " + reg);
					// Only registration states 1 and 5 count as registered; any other state stops
					// all attempts and becomes the thrown exception.
					if (reg.getState() == 1 || reg.getState() == 5) {
						log.info("Модем зарегистрирован в сети");
					} else {
						log.error("Модем не зарегистрирован в сети");
						last = new Exception("The modem is not registered in the network");
						break attempts;
					}
					int signalLevel = modemApi.getSignalLevel();
					log.info("Получен уровень сигнала: " + signalLevel);
					JSONObject resp = new JSONObject();
					// The reported level is 100 minus the modem's value; for example, a reading of
					// 30 gives 70.
					resp.put("level", 100 - signalLevel);
					resp.put("vendor", vendor);
					resp.put("model", model);
					// Consumers must read this key spelled exactly as "firmare".
					resp.put("firmare", firmare);
					return resp;
				} catch (Exception ex) {
					last = ex;
					log.info("Ошибка при взаимодействии с модемом", ex);
				} finally {
					if (modemApi != null) {
						modemApi.close();
					}
				}
				try {
					// The pause happens only after a failed attempt. On interruption the flag is
					// restored and the loop goes on.
					Thread.sleep(new Random().nextInt(500));
				} catch (InterruptedException ex) {
					Thread.currentThread().interrupt();
				}
			}

			// Throws the last failure: the registration exception after a break, otherwise the
			// error from the fifth attempt.
			throw last;
		}
	}

}

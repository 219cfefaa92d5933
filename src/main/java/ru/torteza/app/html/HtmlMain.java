/*
 * Starts the program after setting DNS cache rules, security providers, message resources and
 * runtime configuration, then picks a mode from the first argument. "shutdown" sends a stop
 * command through Commander and exits. "scan" builds a Commander without an application, probes
 * serial ports and logs each port found with its device type. Any other argument only logs usage
 * text. With no arguments it creates the HTML terminal application and hands it to a Commander,
 * then opens the native interface and its event pump, and finally starts the application. Any
 * throwable that escapes these steps is logged and main returns.
 */
package ru.torteza.app.html;

import chrriis.dj.nativeswing.swtimpl.NativeInterface;

import i18n.B;

import java.io.File;
import java.security.Security;
import java.util.Date;
import java.util.Map;

import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

import ru.torteza.app.Commander;
import ru.torteza.app.configuration.SystemProp;
import ru.torteza.application.UncaughtExceptionListener;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.scanner.DTFImpl;
import ru.torteza.hardware.scanner.Scanner;
import ru.torteza.input.model.advanced.configuration.RuntimeConfiguration;
import ru.torteza.input.model.advanced.configuration.SoftwareType;
import ru.torteza.io.BasePort;
import ru.torteza.io.PortType;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.system.util.PathUtils;
import ru.torteza.system.util.ResourceUtil;

public class HtmlMain {
	private static final Logger LOG = Logger.getLogger("start");

	public static void main(String[] args) {
		try {
			// Successful DNS lookups are cached for 86400 seconds, one day, and failed lookups are
			// not cached at all.
			Security.setProperty("networkaddress.cache.ttl", "86400");
			Security.setProperty("networkaddress.cache.negative.ttl", "0");

			Security.addProvider(new com.sun.net.ssl.internal.ssl.Provider());

			// A failure to register the Bouncy Castle provider is logged and startup goes on
			// without it.
			try {
				Security.addProvider(new org.bouncycastle.jce.provider.BouncyCastleProvider());
			} catch (Exception ex) {
				LOG.error(ex, ex);
			}

			// Done before the mode branches, so every mode, including shutdown and scan, sees the
			// same resource directory and runtime configuration.
			B.message = new File(PathUtils.getAppHome() + "/resources/i18n/");
			RuntimeConfiguration.getInstance().setSoftwareType(SoftwareType.Terminal);
			RuntimeConfiguration.getInstance().setHomePath(PathUtils.getAppHome());

			if (args.length > 0) {
				if (args[0].equals("shutdown")) {
					try {
						Commander.shutdown();
						LOG.info("Команда останова успешно послана");
					} catch (Exception ex) {
						LOG.error("Ошибка при посылке команды останова: " + ex.getMessage());
					}
					return;
				} else if (args[0].equals("scan")) {
					// The default uncaught-exception handler is installed only in scan mode in
					// this method.
					Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionListener());

					// If building the Commander throws, the error is logged and main returns
					// without scanning.
					try {
						new Commander(null);
					} catch (Exception ex) {
						LOG.error("Ошибка при запуске приложения, возможно запущена вторая копия ПО");
						LOG.debug(ex, ex);
						return;
					}

					try {
						Scanner sc = new Scanner(DTFImpl.getInstance());
						LOG.info("---------------------------------------------------------");
						LOG.info(new Date() + " Начинаю сканирование устройств");
						// The returned map pairs each port where a device was found with that
						// device's type, and an empty map leads to the "no devices" line.
						Map<BasePort, DeviceType> devices = sc.scanSerialPorts(null, null, ResourceUtil.getPortsBlacklist(null));
						LOG.info(new Date() + " Завершил сканирование");
						LOG.info("---------------------------------------------------------");

						if (devices.size() > 0) {
							for (BasePort conn : devices.keySet()) {
								DeviceType dt = devices.get(conn);
								LOG.info("Порт: " + conn.getName() + ", тип: " + conn.getType());
								LOG.info("    Класс устройства: " + dt.getDeviceClass());
								LOG.info("    Тип устройства  : " + dt);

								// Only serial ports are cast to SerialPort for their parameters,
								// so other port types skip that line.
								if (conn.getType() == PortType.SerialPort)
									LOG.info("    Параметры порта : " + ((SerialPort) conn).getParams());
								LOG.info("");
							}
						} else {
							LOG.info("Устройств не обнаружено");
						}

						LOG.info("---------------------------------------------------------");
					} catch (Exception ex) {
						LOG.error("Сканирование прервано: " + ex.getMessage());
					}

					return;
				} else {
					// Reached for any first argument other than "shutdown" or "scan"; the text is
					// only logged and the application is not started.
					String message = "\n"
							+ "Неверный формат запуска приложения                             \n"
							+ "Для запуска основного приложения наберите                      \n" + "   java -jar TerminalDaemon.jar                                \n"
							+ "Для корректной остановки приложения                            \n" + "   java -jar TerminalDaemon.jar shutdown                       \n"
							+ "Для запуска утилиты конфигурирования                           \n" + "   java -jar TerminalDaemon.jar configure                      \n"
							+ "Для сканирования устройств с консоли                           \n" + "   java -jar TerminalDaemon.jar scan                           \n"
							+ "-----------------------------------------------                \n" + "Разработано компанией Northwind:                               \n"
							+ "   http://www.vendor.example                                   \n" + "   http://www.portal.example                                   \n"
							+ "   info@vendor.example                                         \n";

					LOG.info(message);

					return;
				}
			}

			HtmlTerminalApplication app = new HtmlTerminalApplication();

			// If the Commander cannot be built, the message is logged, also shown in a Swing
			// dialog, and main returns before the application starts.
			try {
				new Commander(app);
			} catch (Exception ex) {
				String msg = "Ошибка при запуске приложения, возможно запущена вторая копия ПО";
				LOG.error(msg);
				LOG.debug(ex, ex);
				JOptionPane.showMessageDialog(null, msg, "Ошибка при чтении конфигурации", JOptionPane.ERROR_MESSAGE);
				return;
			}

			LOG.info("classpath: " + SystemProp.getJavaClasspath());

			// Failures here are logged only at debug level, and app.start() still runs afterwards.
			try {
				NativeInterface.open();
				NativeInterface.runEventPump();
			} catch (Throwable ex) {
				LOG.debug(ex, ex);
			}

			app.start();
		} catch (Throwable ex) {
			LOG.error(ex, ex);
		}
	}
}

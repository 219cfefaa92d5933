package ru.torteza.app;

import chrriis.dj.nativeswing.swtimpl.NativeInterface;

import com.sun.net.ssl.internal.ssl.Provider;

import i18n.B;

import java.io.File;
import java.security.Security;
import java.util.Date;
import java.util.Map;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

import org.apache.log4j.Logger;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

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
import ru.torteza.module.Paths;
import ru.torteza.reference.ReferenceException;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.menu.Menu;
import ru.torteza.system.util.OsDetector;
import ru.torteza.system.util.PathUtils;
import ru.torteza.system.util.ResourceUtil;

public class Main {

	private final static Logger LOG = Logger.getLogger(LoggerId.ID_START);

	public static void main(String[] args) {
		try {

			// Successful DNS lookups are cached for a day (86400 s); failed lookups are not
			// cached, so they are retried at once.
			Security.setProperty("networkaddress.cache.ttl", "86400");
			Security.setProperty("networkaddress.cache.negative.ttl", "0");

			//Добавление SSL-провайдера
			Security.addProvider(new Provider());

			try {
				// BouncyCastle is optional; if it fails to register, startup continues.
				Security.addProvider(new BouncyCastleProvider());
			} catch (Exception dex) {
				LOG.error(dex, dex);
			}
			// The styled message file is set only when the menu has a design name; reference
			// errors keep the default messages.
			try {
				Menu menu = ReferenceManager.getInstance().getMenu();
				String menuDesign = menu == null ? null : menu.getMenuDesign();
				if (menuDesign != null && !menuDesign.isEmpty()) {
					B.styleMessage = new File(PathUtils.getAppHome() + "/resources/i18n/" + menuDesign);
				}
			} catch (ReferenceException ignored) {
			}
			B.message = new File(PathUtils.getAppHome() + "/resources/i18n/");
			// Runtime paths are set before branching, so shutdown and scan see the same
			// configuration as a normal start.
			RuntimeConfiguration.getInstance().setSoftwareType(SoftwareType.Terminal);
			RuntimeConfiguration.getInstance().setHomePath(PathUtils.getAppHome());
			RuntimeConfiguration.getInstance().setDsPath(Paths.getAutoCompletePath());
			RuntimeConfiguration.getInstance().setBinPath(PathUtils.getFilePath("bin"));
			// The first argument picks the mode: shutdown, scan, or usage text for anything else;
			// no argument starts the terminal.
			if (args.length > 0) {
				if (args[0].equals("shutdown")) {
					try {
						Commander.shutdown();
						LOG.info("Комманда останова успешно послана");
					} catch (Exception ex) {
						LOG.error("Ошибка при посылке комманды останова" + ex.getMessage());
					}
				} else if (args[0].equals("scan")) {
					Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionListener());
					try {
						// In scan mode the Commander is created only to take the port, so a scan
						// fails while the main application is running.
						new Commander(null);
						try {
							Scanner sc = new Scanner(DTFImpl.getInstance());
							LOG.info("---------------------------------------------------------");
							LOG.info(new Date() + " Начинаю сканирование устройств");
							// A null blacklist argument is passed on as is; ports that
							// ResourceUtil returns are skipped.
							Map<BasePort, DeviceType> devices = sc.scanSerialPorts(null, null, ResourceUtil.getPortsBlacklist(null));
							LOG.info(new Date() + " Завершил сканирование");
							LOG.info("---------------------------------------------------------");
							if (devices.size() > 0) {
								for (BasePort conn : devices.keySet()) {
									DeviceType dt = devices.get(conn);
									LOG.info("Порт: " + conn.getName() + ", тип: " + conn.getType());
									LOG.info("    Класс устройства: " + dt.getDeviceClass());
									LOG.info("    Тип устройства  : " + dt);
									// Port parameters are printed only for serial ports, because
									// only SerialPort has getParams.
									if (conn.getType() == PortType.SerialPort) {
										LOG.info("    Параметры порта : " + ((SerialPort) conn).getParams());
									}
									LOG.info("");
								}
							} else {
								LOG.info("Устройств не обнаружено");
							}
							LOG.info("---------------------------------------------------------");
						} catch (Exception ex) {
							LOG.error("Сканирование прервано: " + ex.getMessage());
						}
					} catch (Exception ex) {
						LOG.error("Ошибка при запуске приложения, возможно запущена вторая копия ПО");
						LOG.debug(ex,ex);
					}
				} else {
					String message = ""
                            + "\n"
                            + "Неверный формат запуска приложения                             \n"
                            + "Для запуска основного приложения наберите                      \n"
                            + "   java -jar TerminalDaemon.jar                                \n"
                            + "Для корректной остановки приложения                            \n"
                            + "   java -jar TerminalDaemon.jar shutdown                       \n"
                            + "Для запуска утилиты конфигурирования                           \n"
                            + "   java -jar TerminalDaemon.jar configure                      \n"
                            + "Для сканирования устройств с консоли                           \n"
                            + "   java -jar TerminalDaemon.jar scan                           \n"
                            + "-----------------------------------------------                \n"
                            + "Разработано компанией Example Vendor:                          \n"
                            + "   http://www.vendor.example                                   \n"
                            + "   http://www.payments.example                                 \n"
                            + "   info@vendor.example                                         \n";
                    LOG.info(message);
				}
			} else {

				// The system look and feel is applied only when OsDetector reports 2.
				if ( OsDetector.current() == OsDetector.WINDOWS ) {
					try {
						UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
					} catch (Throwable e) {
						LOG.debug(e, e);
					}
				}

				try {
					// The skin loader is loaded by name so that its static setup runs; a missing
					// class is only logged.
					Class.forName("ru.torteza.skin.SkinLoader");
				} catch (Exception ex) {
					LOG.debug(ex, ex);
				}
				TerminalApplication app = new TerminalApplication();

				try {
					// The Commander must be created before app.start(); failure to bind means
					// another copy is running, so startup stops here.
					new Commander(app);
				} catch (Exception ex) {
					String msg = "Ошибка при запуске приложения, возможно запущена вторая копия ПО";
					LOG.info(msg);
					LOG.debug(ex, ex);
					JOptionPane.showMessageDialog(null, msg, "Ошибка при чтении конфигурации", JOptionPane.ERROR_MESSAGE);
					return;
				}
				LOG.info("classpath: " + SystemProp.getJavaClasspath());

				try {
					// The native interface must be opened before any UI that uses it; a failure is
					// logged and startup goes on.
					NativeInterface.open();
					NativeInterface.runEventPump();
				} catch (Throwable th ) {
					LOG.debug(th ,th);
				}


				app.start();
			}
		} catch (Throwable e) {
			LOG.error(e, e);
		}
	}
}

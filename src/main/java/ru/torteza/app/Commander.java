package ru.torteza.app;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

import ru.torteza.app.configuration.SystemProp;
import ru.torteza.system.util.ThreadUtil;

/**
 * Local control channel: a listener on the loopback port accepts one-line text commands, and
 * "stop" asks the application to stop.
 */
public class Commander {
	/**
	 * The port is read once at class load, so the listener and shutdown() always use the same
	 * value.
	 */
	private static final int port = SystemProp.getAppPort();

	private static final String cmdStop = "stop";

	private Application application;
	private ServerSocket serverSocket;

	private Logger log;

	private class SocketListener implements Runnable {
		@Override
		public void run() {
			log.info("Start thread " + new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(new Date()));
			while (!Thread.currentThread().isInterrupted()) {
				Socket socket = null;
				try {
					log.info("Ожидаю соединение");
					socket = serverSocket.accept();
					log.info("Соединение установлено");
					// Reads time out after 10 seconds, so a client that connects but never sends a
					// line cannot block the listener.
					socket.setSoTimeout(10000);
					BufferedReader br = new BufferedReader(new InputStreamReader(socket.getInputStream()));
					BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
					String cmd;
					// Only the first line is read; one command per connection, and the socket is
					// closed afterwards.
					cmd = br.readLine();
					if (cmd != null) {
						if (cmd.equals(cmdStop)) {
							// This reply is never flushed, and the socket is closed right after,
							// so the client may not receive it.
							bw.write("Stoping application");
							log.info("Получена комманда останова приложения");
							// The application is null in scan mode, where "stop" is acknowledged
							// and logged but nothing is stopped.
							if (application != null) {
								application.stop();
							}
						} else {
							log.error("Получена неизвестная комманда: " + cmd);
						}
					} else {
						log.error("Ошибка при чтении данных");
					}

				} catch (Exception ex) {
					log.error(ex);

				} finally {
					if (socket != null) {
						try {
							socket.close();
						} catch (Exception ignored) {
						}
					}
				}
				// The one-second pause after each connection limits how fast commands are taken,
				// including after repeated accept failures.
				ThreadUtil.sleep(1000L);
			}
			try {
				serverSocket.close();
			} catch (Exception ex) {
				log.error(ex,ex);
			}
			log.info("Stop thread");
		}
	}

	public Commander(Application application) throws ApplicationException {
		this.application = application;
		log= Logger.getLogger(LoggerId.ID_START);
		log.setAdditivity(false);
		try {
			serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
			Thread th = new Thread(new SocketListener(), "NetworkCommandListener");
			// The daemon thread does not keep the JVM alive once other threads end.
			th.setDaemon(true);
			th.start();
		} catch (IOException ex) {
			throw new ApplicationException("Не могу подключится к "+ port + " порту. ", ex);
		}
	}

	/**
	 * Client side of the channel: sends "stop" with a newline, because the listener reads one
	 * line.
	 */
	public static void shutdown() throws ApplicationException {
		Socket socket = null;
		try {
			socket = new Socket("127.0.0.1", port);
			BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
			bw.write(cmdStop + '\n');
			bw.flush();
		} catch (IOException ex) {
			throw new ApplicationException(ex);
		} finally {
			if (socket != null) {
				try {
					socket.close();
				} catch (Exception ignored) {
				}
			}
		}
	}
}

package ru.torteza.app.html.connector.websocket;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;
import org.java_websocket.WebSocket;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.handshake.ClientHandshake;

/**
 * Web socket сервер для HTML-интерфейса (Java-WebSocket). Один на приложение: принимает
 * соединения браузера на локальном адресе, передает каждое текстовое сообщение слушателям
 * сообщений, сообщает слушателям соединения о подключении и отключении, а ответы рассылает всем
 * подключенным клиентам.
 */
public class WebSocketServer {
	private static final Logger log = Logger.getLogger(WebSocketServer.class);

	private static final WebSocketServer instance = new WebSocketServer();

	/**
	 * Copy-on-write lists let server threads walk the listeners while others are added, without
	 * locking; each add copies the array.
	 */
	private final List<WebSocketMessageListener> messageListeners = new CopyOnWriteArrayList<>();

	private final List<WebSocketConnectListener> connectListeners = new CopyOnWriteArrayList<>();

	/**
	 * Работающий сервер; null, пока сервер не запущен. Сервер Java-WebSocket запускается только
	 * один раз, поэтому после остановки при следующем старте создается новый.
	 */
	private Server server;

	private WebSocketServer() {
	}

	public static WebSocketServer getInstance() {
		return instance;
	}

	public void addMessageListener(WebSocketMessageListener listener) {
		messageListeners.add(listener);
	}

	public void addConnectListener(WebSocketConnectListener listener) {
		connectListeners.add(listener);
	}

	/**
	 * Запускает сервер на порту port локального адреса. Повторный вызов у работающего сервера
	 * ничего не делает.
	 */
	public synchronized void start(int port) {
		if (server != null) {
			log.warn("Web socket сервер уже запущен на порту " + server.getPort());
			return;
		}
		// Bound to loopback only, so only clients on this machine can connect. Address reuse, set
		// before start, lets a restart bind the port while the old socket still lingers.
		server = new Server(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		server.setReuseAddr(true);
		// Returns before the port is bound. A bind failure comes later to onError with conn null,
		// which clears server.
		server.start();
		log.info("Запуск web socket сервера на порту " + port);
	}

	/**
	 * Закрывает все соединения и останавливает сервер.
	 */
	public synchronized void stop() {
		if (server == null) {
			return;
		}
		try {
			server.stop(1000);
			log.info("Web socket сервер остановлен");
		} catch (InterruptedException e) {
			// Restores the interrupt flag. The finally block still clears server, so the next
			// start creates a new instance.
			Thread.currentThread().interrupt();
			log.error("Прервана остановка web socket сервера", e);
		} finally {
			server = null;
		}
	}

	/**
	 * Отправляет текстовое сообщение всем подключенным клиентам.
	 */
	public void sendMessage(String message) {
		// Read once into a local so a concurrent stop cannot null it during the loop.
		Server s = server;
		if (s == null) {
			log.warn("Web socket сервер не запущен, сообщение не отправлено: " + message);
			return;
		}
		int sent = 0;
		for (WebSocket conn : s.getConnections()) {
			if (!conn.isOpen()) {
				continue;
			}
			// A client may close between isOpen and send; that is only logged at debug and not
			// counted.
			try {
				conn.send(message);
				sent++;
			} catch (WebsocketNotConnectedException e) {
				log.debug("Клиент " + conn.getRemoteSocketAddress() + " отключился до отправки");
			}
		}
		if (sent == 0) {
			log.warn("Нет подключенных клиентов, сообщение не отправлено: " + message);
		}
	}

	private class Server extends org.java_websocket.server.WebSocketServer {

		Server(InetSocketAddress address) {
			super(address);
		}

		@Override
		public void onStart() {
			log.info("Web socket сервер слушает " + getAddress());
		}

		@Override
		public void onOpen(WebSocket conn, ClientHandshake handshake) {
			log.info("Подключен клиент " + conn.getRemoteSocketAddress());
			for (WebSocketConnectListener l : connectListeners) {
				// Throwable is caught per listener, here and in onClose and onMessage, so one
				// failure neither skips the rest nor reaches the server thread.
				try {
					l.connected();
				} catch (Throwable e) {
					log.error("Ошибка обработки подключения", e);
				}
			}
		}

		@Override
		public void onClose(WebSocket conn, int code, String reason, boolean remote) {
			log.info("Отключен клиент " + conn.getRemoteSocketAddress() + ", код " + code + " " + reason);
			for (WebSocketConnectListener l : connectListeners) {
				try {
					l.disconnected();
				} catch (Throwable e) {
					log.error("Ошибка обработки отключения", e);
				}
			}
		}

		@Override
		public void onMessage(WebSocket conn, String message) {
			for (WebSocketMessageListener l : messageListeners) {
				try {
					l.onMessage(message);
				} catch (Throwable e) {
					log.error("Ошибка обработки сообщения: " + message, e);
				}
			}
		}

		@Override
		public void onError(WebSocket conn, Exception ex) {
			// conn == null: ошибка самого сервера (например, порт занят), после нее он остановлен
			if (conn == null) {
				log.error("Ошибка web socket сервера", ex);
				synchronized (WebSocketServer.this) {
					// Cleared only if still current, so a late error from an old instance cannot
					// drop a server started after it.
					if (server == this) {
						server = null;
					}
				}
			} else {
				log.error("Ошибка соединения с " + conn.getRemoteSocketAddress(), ex);
			}
		}
	}
}

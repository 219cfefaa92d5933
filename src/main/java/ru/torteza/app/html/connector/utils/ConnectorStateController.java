package ru.torteza.app.html.connector.utils;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

import ru.torteza.app.html.connector.model.Connector;
import ru.torteza.app.html.connector.model.ConnectorErrors;
import ru.torteza.app.html.connector.model.ConnectorState;
import ru.torteza.app.html.connector.model.GuiNotifier;
import ru.torteza.srv.api.event.Event;
import ru.torteza.srv.api.event.EventType;
import ru.torteza.srv.connector.ClientInterface;

/**
 * Контроллер для управления состоянием коннектора
 * 
 */
public class ConnectorStateController {

	/**
	 * Текущее состояние коннектора
	 */
	private ConnectorState previos;

	/**
	 * Таблица допустимых переходов состояний
	 */
	private Map<ConnectorState, Set<ConnectorState>> jumpTable;

	/**
	 * Время когда было установлено текущее состояние
	 */
	private Calendar statetime;

	/**
	 * Время жизни сессии
	 */
	public static final int TimeOut = 90;

	/**
	 * Логгер
	 */
	private Logger log;

	/**
	 *  Объект уведомления GUI
	 */
	private GuiNotifier notifier;

	/**
	 *  Коннектор
	 */
	private Connector connector;

	/**
	 *  Интерфейс работы с сервером
	 */
	private ClientInterface clientInterface;

	/**
	 * Исключение возникающее при попытке перейти в недопустимое состояние коннектора
	 */
	public class WrongMethodInvocation extends Exception {

		/**
		 * Inner, non-static class, so an instance needs an enclosing controller.
		 */
		public WrongMethodInvocation(String message) {
			super(message);
		}
	}

	/**
	 * 
	 * @param notifier объект уведомления GUI
	 * @param connector коннектор
	 * @param clientInterface  интерфейс работы с сервером
	 * @param log  логгер
	 */
	public ConnectorStateController(GuiNotifier notifier, Connector connector, ClientInterface clientInterface,
			Logger log)
	{
		this.clientInterface = clientInterface;
		this.notifier = notifier;
		this.connector = connector;
		this.log = log;
		previos = ConnectorState.none;
		statetime = new GregorianCalendar();
		// A state reachable as previos with no entry in the map allows no transitions from it;
		// demand has none, so reaching it blocks further transitions.
		jumpTable = new HashMap<ConnectorState, Set<ConnectorState>>();
		Set<ConnectorState> buf = new HashSet<ConnectorState>();
		buf.add(ConnectorState.load);
		jumpTable.put(ConnectorState.none, buf);
		buf = new HashSet<ConnectorState>();
		buf.add(ConnectorState.begin);
		jumpTable.put(ConnectorState.load, buf);
		buf = new HashSet<ConnectorState>();
		buf.add(ConnectorState.payment);
		buf.add(ConnectorState.cancel);
		buf.add(ConnectorState.demand);
		jumpTable.put(ConnectorState.begin, buf);
		buf = new HashSet<ConnectorState>();
		buf.add(ConnectorState.cancel);
		buf.add(ConnectorState.finish);
		buf.add(ConnectorState.cbcactivate);
		buf.add(ConnectorState.reinit);
		jumpTable.put(ConnectorState.payment, buf);
		buf = new HashSet<ConnectorState>();
		buf.add(ConnectorState.load);
		buf.add(ConnectorState.reinit);
		buf.add(ConnectorState.cancel);
		jumpTable.put(ConnectorState.finish, buf);
		buf = new HashSet<ConnectorState>();
		buf.add(ConnectorState.load);
		buf.add(ConnectorState.cancel);
		buf.add(ConnectorState.reinit);
		jumpTable.put(ConnectorState.cancel, buf);
		buf = new HashSet<ConnectorState>();
		buf.add(ConnectorState.cancel);
		buf.add(ConnectorState.finish);
		buf.add(ConnectorState.cbcactivate);
		buf.add(ConnectorState.reinit);
		jumpTable.put(ConnectorState.cbcactivate, buf);
		buf = new HashSet<ConnectorState>();
		buf.add(ConnectorState.cancel);
		buf.add(ConnectorState.payment);
		buf.add(ConnectorState.reinit);
		jumpTable.put(ConnectorState.reinit, buf);
		buf = new HashSet<ConnectorState>();
		buf.add(ConnectorState.none);
		buf.add(ConnectorState.load);
		buf.add(ConnectorState.begin);
		buf.add(ConnectorState.payment);
		buf.add(ConnectorState.cancel);
		buf.add(ConnectorState.finish);
		buf.add(ConnectorState.cbcactivate);
		buf.add(ConnectorState.demand);
		buf.add(ConnectorState.reinit);
		// The ping entry is never read, because go2NewState returns early for ping before the
		// lookup.
		jumpTable.put(ConnectorState.ping, buf);
		// The timer thread is never shut down and reads previos and statetime with no
		// synchronization; it is a daemon, so it does not keep the stopped program alive.
		ScheduledExecutorService service = Executors.newSingleThreadScheduledExecutor(r -> {
			Thread t = new Thread(r, "ConnectorSessionTimer");
			t.setDaemon(true);
			return t;
		});
		service.scheduleAtFixedRate(new Runnable() {

			@Override
			public void run() {
				// Only begin, payment and cbcactivate time out; 90 seconds after the last
				// transition or ping it cancels the session.
				if (previos == ConnectorState.begin
						|| previos == ConnectorState.payment
						|| previos == ConnectorState.cbcactivate)
				{
					// Fires every second while still in the state, so notifications repeat until
					// onCancel moves the state out.
					if ((new GregorianCalendar().getTimeInMillis() - statetime.getTimeInMillis()) / 1000 >= TimeOut) {
						log.error("Контроллер сессий. Время жизни истекло");
						notifier.onError(ConnectorErrors.SessionTimeIsUp, "Session Controller. Life time expired");
						clientInterface.sendEvent(new Event(EventType.SoftwareFault,
								"Session observer: session time is up"));
						int result = connector.onCancel(0);
						if (result != 0) {
							connector.onCancel(1);
						}
					}
				}
			}
		}, 0, 1, TimeUnit.SECONDS);
	}

	/**
	 * @return текущее состояние коннектора
	 */
	public ConnectorState getPrevios() {
		return previos;
	}

	/**
	 * Переход коннектора в новое состояние
	 * @param newState  новое состояние
	 * @throws WrongMethodInvocation если переход из текущего состояния недопустим
	 */
	public void go2NewState(ConnectorState newState) throws WrongMethodInvocation {
		// Ping only refreshes the timeout clock and leaves the state unchanged.
		if (newState == ConnectorState.ping) {
			statetime = new GregorianCalendar();
			return;
		}
		if (jumpTable.get(previos) != null && jumpTable.get(previos).contains(newState)) {
			log.info("Состояние коннектора переведено из " + previos + " в " + newState);
			previos = newState;
			statetime = new GregorianCalendar();
		} else {
			throw new WrongMethodInvocation("Не возможно перейти в состояние  " + newState + "  из " + previos);
		}
	}

	/**
	 * Принудительно устанавливает состояние коннектора без проверки переходов
	 * @param newState новое состояние
	 */
	public void rollback(ConnectorState newState) {
		log.info("Откатываю состояние конектора в " + newState);
		previos = newState;
	}
}

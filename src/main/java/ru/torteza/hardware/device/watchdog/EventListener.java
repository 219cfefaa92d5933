package ru.torteza.hardware.device.watchdog;

/**
 * Слушатель событий датчиков (концевиков), подключенных к сторожевому таймеру.
 */
public interface EventListener {

	/**
	 * Событие датчика для сервера. Слушатели создают его как {@code new Event(EventType, String)}
	 * внутри своих onEvent, где это имя закрывает серверное событие.
	 */
	class Event extends ru.torteza.srv.api.event.Event {

		private static final long serialVersionUID = 1L;

		/** Назначение входа сторожевого таймера */
		public enum Channel {
			/** дверь сервисной зоны */
			Door,
			/** дверь сейфа (кассета) */
			Safe,
			/** датчик удара */
			Shock,
			/** питание */
			Power
		}

		/** Состояние входа */
		public enum Type {
			/**
			 * WatchDog.onSwitch maps an open input to Open and a closed one to Close.
			 */
			Open,
			Close
		}

		public Event(ru.torteza.srv.api.event.EventType type, String message) {
			super(type, message);
		}
	}

	/** Канал и его новое состояние */
	class EventPair {

		private final Event.Channel channel;
		private final Event.Type type;

		public EventPair(Event.Channel channel, Event.Type type) {
			this.channel = channel;
			this.type = type;
		}

		public Event.Channel getChannel() {
			return channel;
		}

		public Event.Type getType() {
			return type;
		}

		@Override
		public String toString() {
			// Reads like "Safe is Open".
			return channel + " is " + type;
		}
	}

	/**
	 * Called by WatchDog for each change of a mapped input; exceptions it throws are logged there
	 * and do not reach other listeners.
	 */
	void onEvent(EventPair event);
}

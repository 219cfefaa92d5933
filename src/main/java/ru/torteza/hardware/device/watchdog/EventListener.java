package ru.torteza.hardware.device.watchdog;

/**
 * Слушатель событий датчиков (концевиков), подключенных к сторожевому таймеру.
 */
public interface EventListener {

	/** Событие датчика */
	class Event {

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
			Open,
			Close
		}

		private Event() {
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
			return channel + " is " + type;
		}
	}

	void onEvent(EventPair event);
}

package ru.torteza.srv.api.fiscalinfo;

import java.io.Serializable;
import java.util.Objects;

/**
 * Состояние фискального устройства для сервера: тип, состояние и размер очереди неотправленных документов.
 */
public class FiscalInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private FiscalType type;
	private FiscalState state;
	private int queue;

	/**
	 * A new instance has null type and state and a zero queue.
	 */
	public FiscalInfo() {
	}

	public FiscalType getType() {
		return type;
	}

	public void setType(FiscalType type) {
		this.type = type;
	}

	public FiscalState getState() {
		return state;
	}

	public void setState(FiscalState state) {
		this.state = state;
	}

	public int getQueue() {
		return queue;
	}

	public void setQueue(int queue) {
		this.queue = queue;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof FiscalInfo)) {
			return false;
		}
		FiscalInfo other = (FiscalInfo) o;
		// queue is boxed for Objects.equals, which then compares the int values.
		return Objects.equals(type, other.type) && Objects.equals(state, other.state) && Objects.equals(queue, other.queue);
	}

	/**
	 * Uses the same three fields as equals, so equal objects hash alike. All three are mutable, so
	 * changing one while the object is a hash set element or map key loses it.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(type, state, queue);
	}

	@Override
	public String toString() {
		return "FiscalInfo[type=" + type + ", state=" + state + ", queue=" + queue + "]";
	}
}

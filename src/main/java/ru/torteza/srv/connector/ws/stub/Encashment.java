package ru.torteza.srv.connector.ws.stub;

import java.io.Serializable;

/**
 * Серверная инкассация: инкассация, которую нужно провести на автомате, её строки и ход исполнения.
 */
public class Encashment implements Serializable {

	private static final long serialVersionUID = 1L;

	private MoneyCollection moneyCollection;
	private EncashmentEntred[] encasmentEntreds;
	/**
	 * Both flags only go from false to true, and no method here clears them.
	 */
	private boolean started;
	private boolean finished;

	public Encashment() {
	}

	public MoneyCollection getMoneyCollection() {
		return moneyCollection;
	}

	public EncashmentEntred[] getEncasmentEntreds() {
		return encasmentEntreds;
	}

	public boolean isStarted() {
		return started;
	}

	public boolean isFinished() {
		return finished;
	}

	public void setMoneyCollection(MoneyCollection moneyCollection) {
		this.moneyCollection = moneyCollection;
	}

	/**
	 * The array is stored as given, not copied, so later changes by the caller show through.
	 */
	public void setEncasmentEntreds(EncashmentEntred[] encasmentEntreds) {
		this.encasmentEntreds = encasmentEntreds;
	}

	/** Отмечает, что исполнение инкассации начато. */
	public void setStarted() {
		this.started = true;
	}

	/** Отмечает, что инкассация исполнена и результат отправлен. */
	public void setFinished() {
		// Does not check started, so finished can be set on an encashment that was never marked
		// started.
		this.finished = true;
	}

	@Override
	public String toString() {
		return "Encashment[moneyCollection=" + moneyCollection + ", encasmentEntreds=" + encasmentEntreds + ", started=" + started + ", finished=" + finished + "]";
	}
}

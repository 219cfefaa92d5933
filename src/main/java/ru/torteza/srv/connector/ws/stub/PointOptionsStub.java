package ru.torteza.srv.connector.ws.stub;

import java.io.Serializable;

/**
 * Параметры точки для передачи в HTML-интерфейс.
 */
public class PointOptionsStub implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * No setter: set only through the one-argument constructor, and null after the empty one.
	 */
	private ru.torteza.reference.point.PointOptions pointOptions;

	public PointOptionsStub() {
	}

	public PointOptionsStub(ru.torteza.reference.point.PointOptions pointOptions) {
		this.pointOptions = pointOptions;
	}

	public ru.torteza.reference.point.PointOptions getPointOptions() {
		return pointOptions;
	}

	@Override
	public String toString() {
		return "PointOptionsStub[pointOptions=" + pointOptions + "]";
	}
}

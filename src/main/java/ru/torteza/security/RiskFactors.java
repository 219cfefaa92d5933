package ru.torteza.security;

import java.util.List;

/**
 * Итог проверки окружения: признаки риска, службы удалённого доступа и прослушиваемые TCP-порты.
 */
public class RiskFactors {

	private final String[] factors;
	private final List<Service> services;
	private final int[] ports;

	/**
	 * The arrays and list are kept as given, not copied, and the getters return the same
	 * references.
	 */
	public RiskFactors(String[] factors, List<Service> services, int[] ports) {
		this.factors = factors;
		this.services = services;
		this.ports = ports;
	}

	public String[] getFactors() {
		return factors;
	}

	public List<Service> getServices() {
		return services;
	}

	public int[] getPorts() {
		return ports;
	}
}

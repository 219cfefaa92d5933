package ru.torteza.srv.api.security;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Признаки изменённого окружения: факторы риска, файлы драйверов, системные службы и порты.
 */
public class EnvRiskFactors implements Serializable {

	private static final long serialVersionUID = 1L;

	private String[] factors;
	private ru.torteza.srv.api.oth.FileInfo[] files;
	private SystemService[] services;
	private int[] ports;

	public EnvRiskFactors(String[] factors, ru.torteza.srv.api.oth.FileInfo[] files, SystemService[] services, int[] ports) {
		this.factors = factors;
		this.files = files;
		this.services = services;
		this.ports = ports;
	}

	public String[] getFactors() {
		return factors;
	}

	public ru.torteza.srv.api.oth.FileInfo[] getFiles() {
		return files;
	}

	public SystemService[] getServices() {
		return services;
	}

	public int[] getPorts() {
		return ports;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof EnvRiskFactors)) {
			return false;
		}
		EnvRiskFactors other = (EnvRiskFactors) o;
		// Arrays.equals compares element by element using each element's equals, which FileInfo
		// and SystemService define over their fields.
		return Arrays.equals(factors, other.factors) && Arrays.equals(files, other.files)
				&& Arrays.equals(services, other.services) && Arrays.equals(ports, other.ports);
	}

	@Override
	public int hashCode() {
		// Uses only factors and ports, which equals also compares, so equal objects still hash
		// alike. Null arrays hash as 0, so an instance with both null gives 0 * 31 + 0 = 0.
		return Arrays.hashCode(factors) * 31 + Arrays.hashCode(ports);
	}

	@Override
	public String toString() {
		return "EnvRiskFactors[factors=" + factors + ", files=" + files + ", services=" + services + ", ports=" + ports + "]";
	}
}

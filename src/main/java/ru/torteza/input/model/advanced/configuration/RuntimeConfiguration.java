package ru.torteza.input.model.advanced.configuration;

import java.io.File;

/**
 * Settings of the running program that scenarios need: its type and its folders (the home, the
 * auto-complete data and the binaries).
 */
public class RuntimeConfiguration {

	/**
	 * One shared instance; the fields are volatile, so a value set by one thread is seen by the
	 * others without locking.
	 */
	private static final RuntimeConfiguration instance = new RuntimeConfiguration();

	private volatile SoftwareType softwareType;
	private volatile String homePath;
	private volatile File dsPath;
	private volatile File binPath;

	private RuntimeConfiguration() {
	}

	public static RuntimeConfiguration getInstance() {
		return instance;
	}

	public SoftwareType getSoftwareType() {
		return softwareType;
	}

	public void setSoftwareType(SoftwareType softwareType) {
		this.softwareType = softwareType;
	}

	/**
	 * Null until set; SequenceManager then falls back to the application home.
	 */
	public String getHomePath() {
		return homePath;
	}

	public void setHomePath(String homePath) {
		this.homePath = homePath;
	}

	/** The folder of the auto-complete data sources. */
	public File getDsPath() {
		return dsPath;
	}

	public void setDsPath(File dsPath) {
		this.dsPath = dsPath;
	}

	public File getBinPath() {
		return binPath;
	}

	public void setBinPath(File binPath) {
		this.binPath = binPath;
	}
}

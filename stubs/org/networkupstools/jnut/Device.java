package org.networkupstools.jnut;

import java.io.IOException;

/**
 * Stand-in for the jNut library (org.networkupstools.jnut, not served by any registry here):
 * one device (UPS) of a NUT server, reached through its {@link Client}.
 */
public class Device {

	private final String name;
	private final String description;
	private final Client client;

	Device(String name, String description, Client client) {
		this.name = name;
		this.description = description;
		this.client = client;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * @return the variable of this name; its value is read from the server by
	 *         {@link Variable#getValue()}
	 */
	public Variable getVariable(String varName) throws IOException, NutException {
		return new Variable(varName, this);
	}

	Client getClient() {
		return client;
	}

	@Override
	public String toString() {
		return name;
	}
}

package org.networkupstools.jnut;

import java.io.IOException;

/**
 * Stand-in for the jNut library (org.networkupstools.jnut, not served by any registry here):
 * a variable of a NUT device, for example ups.status; the value is asked from the server
 * (GET VAR) on each call.
 */
public class Variable {

	private final String name;
	private final Device device;

	Variable(String name, Device device) {
		this.name = name;
		this.device = device;
	}

	public String getName() {
		return name;
	}

	public Device getDevice() {
		return device;
	}

	public String getValue() throws IOException, NutException {
		return device.getClient().getVariableValue(device.getName(), name);
	}

	@Override
	public String toString() {
		return name;
	}
}

package coffee.machine.model;

/**
 * Stand-in for the coffee machine library (coffee.machine.*, not served by any registry here):
 * versions and serial number of the coffee machine.
 */
public class VersionData {

	private final String serialNumber;
	private final String firmwareCoffeMachinne;
	private final String softwareVersion;

	public VersionData(String serialNumber, String firmwareCoffeMachinne, String softwareVersion) {
		this.serialNumber = serialNumber;
		this.firmwareCoffeMachinne = firmwareCoffeMachinne;
		this.softwareVersion = softwareVersion;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public String getFirmwareCoffeMachinne() {
		return firmwareCoffeMachinne;
	}

	public String getSoftwareVersion() {
		return softwareVersion;
	}

	@Override
	public String toString() {
		return "VersionData{serial=" + serialNumber + ", firmware=" + firmwareCoffeMachinne + ", software=" + softwareVersion + "}";
	}
}

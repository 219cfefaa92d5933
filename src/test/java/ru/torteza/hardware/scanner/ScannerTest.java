package ru.torteza.hardware.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;

import ru.torteza.TestHome;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.io.BasePort;
import ru.torteza.io.serial.DataBits;
import ru.torteza.io.serial.Parity;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.serial.StopBits;
import ru.torteza.stub.DeviceControl;
import ru.torteza.system.util.ResourceUtil;

/**
 * The port scan of {@code Main scan} finds the device stand-ins on the stand-in serial lines of the
 * sample home (serial-ports).
 */
public class ScannerTest {

	@Test
	public void scanFindsTheStandInDevicesAndSkipsBlacklistedPorts() throws Exception {
		// Besides /dev/ttyS1, the file holds a '#' line, so the scan runs with a comment line in
		// the blacklist.
		File blacklist = new File(TestHome.get(), "scanner-test-blacklist");
		Files.write(blacklist.toPath(), Arrays.asList("# not to touch", "/dev/ttyS1"), StandardCharsets.UTF_8);

		// With null port and parameter lists, the scan covers the lines of the sample home. Every
		// device found settles on 9600 8N1, as the loop below checks.
		Map<BasePort, DeviceType> found = new Scanner(DTFImpl.getInstance()).scanSerialPorts(null, null,
				ResourceUtil.getPortsBlacklist(blacklist.getPath()));

		SerialParams p9600 = new SerialParams(9600, DataBits.Eight, StopBits.One, Parity.None);
		assertEquals(DeviceType.ValidatorStub, found.get(new SerialPort("/dev/ttyS0")));
		assertEquals(DeviceType.HopperStub, found.get(new SerialPort("/dev/ttyS2")));
		assertEquals(DeviceType.CdmStub, found.get(new SerialPort("/dev/ttyS3")));
		assertFalse(found.containsKey(new SerialPort("/dev/ttyS1"))); // blacklisted
		assertFalse(found.containsKey(new SerialPort("/dev/ttyS4"))); // nothing attached
		for (BasePort port : found.keySet()) {
			assertEquals(p9600, ((SerialPort) port).getParams());
		}
	}

	/** A device answering with something unknown is not taken; attached later, it is found */
	@Test
	public void unknownAnswersAreSkippedAndAttachedDevicesFound() {
		TestHome.get();
		Scanner scanner = new Scanner(DTFImpl.getInstance());
		// /dev/ttyUSB7 has nothing attached at first, so the first scan finds nothing on it.
		java.util.List<String> port = Collections.singletonList("/dev/ttyUSB7");
		assertTrue(scanner.scanSerialPorts(port, null, null).isEmpty()); // no such line
		// An unknown device name still attaches, and execute returns true, but its answers are not
		// taken as any device type.
		assertTrue(DeviceControl.execute("port attach /dev/ttyUSB7 NoSuchDevice"));
		assertTrue(scanner.scanSerialPorts(port, null, null).isEmpty());
		DeviceControl.execute("port attach /dev/ttyUSB7 CoinAcceptorStub");
		SerialParams p19200 = new SerialParams(19200, DataBits.Eight, StopBits.One, Parity.None);
		// With 19200 8N1 passed as the only parameters, the port found carries exactly those
		// parameters.
		Map<BasePort, DeviceType> found = scanner.scanSerialPorts(port, Collections.singletonList(p19200), null);
		assertEquals(Collections.singletonMap(new SerialPort("/dev/ttyUSB7"), DeviceType.CoinAcceptorStub), found);
		assertEquals(p19200, ((SerialPort) found.keySet().iterator().next()).getParams());
		DeviceControl.execute("port detach /dev/ttyUSB7");
		// After a detach the same scan is empty again, so nothing found earlier is kept between
		// scans.
		assertTrue(scanner.scanSerialPorts(port, null, null).isEmpty());
	}
}

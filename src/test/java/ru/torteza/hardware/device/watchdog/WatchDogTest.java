package ru.torteza.hardware.device.watchdog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

import ru.torteza.TestHome;
import ru.torteza.app.configuration.Configuration;
import ru.torteza.app.configuration.DeviceConfiguration;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.stub.DeviceControl;

/**
 * A switch of the watchdog of configuration.xml reaches the EventListener as the event of the
 * channel the switch is mapped to; remapped and unmapped switches.
 */
public class WatchDogTest {

	/**
	 * The list is copy-on-write, so the listener can add to it while an assertion reads its
	 * toString.
	 */
	private final List<String> events = new CopyOnWriteArrayList<String>();

	/**
	 * Creates a watchdog and records each event it reports as "<channel> is <type>". Fails at once
	 * if the factory returns null for the type.
	 */
	private WatchDog create(DeviceType type, SerialPort port, WatchDogSettings settings) {
		WatchDog wd = WatchDogFactory.createInstance(type, port, settings);
		assertNotNull(wd);
		wd.addEventListener(new EventListener() {
			@Override
			public void onEvent(EventListener.EventPair event) {
				events.add(event.getChannel() + " is " + event.getType());
			}
		});
		return wd;
	}

	@Test
	public void switchEventReachesTheListener() {
		TestHome.get();
		Configuration conf = Configuration.getInstance();
		DeviceConfiguration<SerialPort> cfg = conf.getWatchDogConfiguration();
		// The expected list shows the mapping of configuration.xml: switch 1 goes to Door and
		// switch 2 to Safe.
		create(cfg.getDeviceType(), cfg.getPort(), conf.getWatchDogSettings());

		DeviceControl.execute("watchdog switch 1 open");
		DeviceControl.execute("watchdog switch 1 close");
		DeviceControl.execute("watchdog switch 2 open");
		assertEquals("[Door is Open, Door is Close, Safe is Open]", events.toString());
	}

	@Test
	public void remappedAndUnmappedSwitches() {
		TestHome.get();
		WatchDogSettings settings = new WatchDogSettings();
		// A null channel unmaps switch 1, and switch 2 has no entry here. Only switch 4, mapped to
		// Power, reaches the listener.
		settings.addSwitch(1, null);
		settings.addSwitch(4, EventListener.Event.Channel.Power);
		create(DeviceType.WatchDogStub, new SerialPort("/dev/ttyS5"), settings);

		DeviceControl.execute("watchdog switch 1 open");
		DeviceControl.execute("watchdog switch 2 open");
		DeviceControl.execute("watchdog switch 4 open");
		assertEquals("[Power is Open]", events.toString());

		// no mapping configured: the model's default one
		events.clear();
		WatchDogSettings none = new WatchDogSettings();
		create(DeviceType.WatchDogStub, new SerialPort("/dev/ttyS5"), none);
		// Empty settings give no entry for switch 4, yet the model's default map still sends
		// switch 3 as Shock and nothing for switch 4.
		assertNull(none.getSwitchMap().get(4));
		DeviceControl.execute("watchdog switch 3 close");
		DeviceControl.execute("watchdog switch 4 close");
		assertEquals("[Shock is Close]", events.toString());
	}
}

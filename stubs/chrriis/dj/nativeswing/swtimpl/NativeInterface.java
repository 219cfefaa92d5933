package chrriis.dj.nativeswing.swtimpl;

import org.apache.log4j.Logger;

/**
 * Stand-in for DJ Native Swing (chrriis.dj.nativeswing, native browser integration through SWT;
 * not served by any registry here). There is no native side: open() only marks the interface
 * open and runEventPump() returns at once, so the program goes on with its Swing components.
 */
public class NativeInterface {

	private static final Logger log = Logger.getLogger(NativeInterface.class);

	private static volatile boolean open;

	private NativeInterface() {
	}

	public static void open() {
		if (!open) {
			open = true;
			log.info("Native interface stand-in: no native browser");
		}
	}

	public static boolean isOpen() {
		return open;
	}

	/** The real library runs the SWT event loop here; the stand-in has none. */
	public static void runEventPump() {
	}

	public static void close() {
		open = false;
	}
}

/*
 * Opens a menu item chosen by a scanned barcode, but only while the recorded module type is 1. The
 * constructor registers an inner callback with the scanner. onChange stores the module type that
 * the callback checks before it matches scanned data against the menu. Scan progress appears as a
 * wait screen through a context that setContext stores in a static field shared by all instances.
 */
package ru.torteza.app.context.handler;

import i18n.B;

import java.util.HashMap;
import java.util.Map;

import ru.torteza.app.AppEnvironment;
import ru.torteza.app.context.InputModuleContext;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.wait.WaitScreen;
import ru.torteza.gui.utils.menu.MenuByBarcodeVisitor;
import ru.torteza.gui.utils.menu.MenuUtils;
import ru.torteza.hardware.device.scanner.BarcodeScanner;
import ru.torteza.hardware.device.scanner.BarcodeScannerListener;
import ru.torteza.module.ModuleTypeListener;
import ru.torteza.reference.menu.MenuItem;

public class BarcodeListener implements ModuleTypeListener {
	private static final long serialVersionUID = -866213032806229932L;
	/**
	 * Stays null until setContext is called, and scanning-progress notifications are ignored until
	 * then.
	 */
	private static InputModuleContext context;

	public BarcodeListener() {
		// Field initializers run before this body, so sc is already set here even though it is
		// declared below.
		sc.addListener(new LocalBarcodeListener());
	}

	public static void setContext(InputModuleContext context) {
		BarcodeListener.context = context;
	}

	private final transient BarcodeScanner sc = BarcodeScanner.getScanner();
	/**
	 * Volatile so a type written by onChange is visible to the scanner callback if that callback
	 * runs on another thread.
	 */
	private transient volatile int module;

	@Override
	public void onChange(int moduleType) {
		this.module = moduleType;
	}

	private class LocalBarcodeListener implements BarcodeScannerListener {

		@Override
		public void onData(String data) {
			// scanned codes are handled only while module type 1 is active
			if (data == null || module != 1)
				return;

			// The trimmed value is used both for the menu lookup and for the "barcode" entry
			// passed to open.
			data = data.trim();

			MenuByBarcodeVisitor bv = new MenuByBarcodeVisitor(data);
			MenuUtils.processMenu(bv);

			// With no matching item the scan is silently ignored; with several, only the first one
			// collected by the visitor is opened.
			if (!bv.getItems().isEmpty()) {
				MenuItem menuItem = bv.getItems().get(0);
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("barcode", data);

				AppEnvironment.getInstance().open(menuItem, map);
			}
		}

		@Override
		public void scanningProcess(boolean inProcess) {
			if (context != null) {
				if (inProcess) {
					WaitScreen dialog = ComponentFactory.getInstance().createWaitScreen(
							B.get("barcode.stage.processing"));
					context.showWait(dialog);
				} else
					context.showWait(null);
			}
		}
	};
}

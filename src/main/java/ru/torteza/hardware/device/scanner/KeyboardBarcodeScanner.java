package ru.torteza.hardware.device.scanner;

import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;

import ru.torteza.hardware.device.DeviceInfoListener;

/**
 * Сканер в режиме клавиатуры: код - быстро набранная строка символов, завершенная Enter.
 * Символы, набранные с интервалом больше допустимого, считаются вводом человека и не
 * перехватываются.
 */
public class KeyboardBarcodeScanner extends BaseBarcodeScanner implements KeyEventDispatcher {

	private final StringBuilder buffer = new StringBuilder();
	private long lastKey;

	public KeyboardBarcodeScanner(BarcodeScannerOptions options, DeviceInfoListener infoListener) {
		super(options, infoListener);
	}

	/** Подключение к очереди событий клавиатуры */
	@Override
	public void run() {
		KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(this);
	}

	@Override
	public synchronized boolean dispatchKeyEvent(KeyEvent e) {
		if (e.getID() != KeyEvent.KEY_TYPED) {
			return false;
		}
		long now = e.getWhen();
		// With 50 ms, keys at 0, 30 and 70 ms form one code, while a key at 200 ms starts over.
		if (now - lastKey > options.getKeyInterval()) {
			buffer.setLength(0);
		}
		lastKey = now;
		char c = e.getKeyChar();
		if (c == '\n' || c == '\r') {
			if (buffer.length() >= options.getMinLength()) {
				String code = buffer.toString();
				buffer.setLength(0);
				onRaw(code);
				// Only the closing Enter of a code is consumed; its characters have already
				// reached the focused component.
				return true;
			}
			buffer.setLength(0);
			// A short buffer passes Enter on as ordinary input.
			return false;
		}
		if (c != KeyEvent.CHAR_UNDEFINED && !Character.isISOControl(c)) {
			buffer.append(c);
		}
		return false;
	}
}

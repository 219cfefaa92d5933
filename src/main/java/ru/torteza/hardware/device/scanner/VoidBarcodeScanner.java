package ru.torteza.hardware.device.scanner;

/**
 * Сканер-заглушка, когда сканер не настроен: кодов не бывает.
 */
public class VoidBarcodeScanner extends BarcodeScanner {
}

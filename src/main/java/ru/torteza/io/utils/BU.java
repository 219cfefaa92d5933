package ru.torteza.io.utils;

/**
 * Байтовые утилиты: шестнадцатеричная запись.
 */
public final class BU {

	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	private BU() {
	}

	/** @return число в виде 0x.. */
	public static String toHex(long value) {
		// E.g. 255 gives "0xFF"; negative values print as 64-bit two's complement, so -1 gives
		// "0xFFFFFFFFFFFFFFFF".
		return "0x" + Long.toHexString(value).toUpperCase();
	}

	/** @return байты подряд в шестнадцатеричном виде ("0AFF"); null для null */
	public static String toHexString(byte[] data) {
		if (data == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(data.length * 2);
		for (byte b : data) {
			// High nibble then low nibble; the & 0xF drops the sign bits of negative bytes, so
			// (byte) 0xFF gives "FF".
			sb.append(HEX[(b >> 4) & 0xF]).append(HEX[b & 0xF]);
		}
		return sb.toString();
	}
}

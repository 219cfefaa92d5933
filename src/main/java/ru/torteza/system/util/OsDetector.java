package ru.torteza.system.util;

/**
 * Определение операционной системы: {@link #LINUX} (1), {@link #WINDOWS} (2), {@link #OTHER} (0).
 */
public class OsDetector {

	public static final int OTHER = 0;
	public static final int LINUX = 1;
	public static final int WINDOWS = 2;

	/**
	 * Read once at class load; a missing os.name becomes "" and gives OTHER.
	 */
	private static final int current = detect(System.getProperty("os.name", ""));

	private OsDetector() {
	}

	/**
	 * @return код текущей операционной системы
	 */
	public static int current() {
		return current;
	}

	static int detect(String osName) {
		String name = osName.toLowerCase();
		if (name.startsWith("windows")) {
			return WINDOWS;
		}
		// "nix" also matches Unix-like names, which are treated as Linux; "Mac OS X" matches none
		// and gives OTHER.
		if (name.contains("linux") || name.contains("nix") || name.contains("nux")) {
			return LINUX;
		}
		return OTHER;
	}
}

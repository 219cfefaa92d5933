/*
 * Returns a fixed timeout for each listed module type code.
 */
package ru.torteza.module;

public class StaticTimeoutManager extends TimeoutManager {
	
	@Override
	public int getTimeout(int moduleType) {
		switch (moduleType) {
			case 0:    return 1;
			case 1:    return 45;
			case 2:    return 120;
			case 3:    return 120;
			case 9:    return 120;
			case 8:    return 90;
			case 11:   return 10;
			default:
		}
		// Reached for any code not listed in the switch, so -1 marks an unknown module type.
		return -1;
	}
}

/*
 * Holds one process-wide TimeoutManager implementation; getInstance returns null until setInstance
 * has been called.
 */
package ru.torteza.module;

public abstract class TimeoutManager {
	
	private static TimeoutManager instance;
	
	public static TimeoutManager getInstance() {
		return instance;
	}
	
	public static void setInstance(TimeoutManager instance) {
		TimeoutManager.instance = instance;
	}
	
	public abstract int getTimeout(int moduleType);
}

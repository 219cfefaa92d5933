/*
 * A single no-argument restore() contract, whose meaning is left to implementers.
 */
package ru.torteza.module;

public interface Restorable {
	void restore();
}

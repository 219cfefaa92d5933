package ru.torteza.dynamic.input.model.message;

/**
 * The kinds of messages of a dynamic screen.
 */
public enum MessageType {
	/**
	 * Written by name() and read back by valueOf after upper-casing; a missing type reads as INFO.
	 */
	INFO, WARNING, ERROR
}

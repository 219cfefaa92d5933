/*
 * Checked exception for failures while building a module's screen description, declared by _start
 * below.
 */
package ru.torteza.module.input;

public class DescriptionException extends Exception {

    public DescriptionException(Throwable t) {
        super(t);
    }

    public DescriptionException(String mess, Throwable t) {
        super(mess, t);
    }

    public DescriptionException(String message) {
        super(message);
    }

    public DescriptionException() {
    }
}

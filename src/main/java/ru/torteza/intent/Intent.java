/*
 * Action run by process(), tagged through getType() with a numeric code such as those below.
 */
package ru.torteza.intent;

public interface Intent {
    final int TIMEOUT = 0;
    final int OPEN_HANDLER = 1;
    final int EXIT = 2;
    final int BACK = 3;

    public void process();
    public int getType();
}

/*
 * Callback contract for adding and removing extra terminal state codes.
 */
package ru.torteza.app.state;

public interface AddStateListener {
    public void onAddState(Integer state);

    public void onRemoveState(Integer state);
}

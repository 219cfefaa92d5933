/*
 * Callback pair through which a StatusTask reports success or hands over the failing result.
 */
package ru.torteza.module.input.ntscoffee;

public interface StatusActionListener {
    public void onSuccess();

    public void onError(Object object);
}

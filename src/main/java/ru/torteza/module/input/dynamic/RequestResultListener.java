/*
 * Receives OnlineRequest outcomes; returning true makes OnlineRequest show its own error dialog.
 */
package ru.torteza.module.input.dynamic;

import ru.torteza.dynamic.input.model.transport.message.TransportMessage;

public interface RequestResultListener {
     boolean onResult(int error, TransportMessage result);
     boolean onException(Exception ex);
}

/*
 * Callback contract for reporting when a web socket connection opens or closes.
 */
package ru.torteza.app.html.connector.websocket;

public interface WebSocketConnectListener {
    public void connected();
    public void disconnected();
}

/*
 * Callback contract for receiving each text message from a web socket.
 */
package ru.torteza.app.html.connector.websocket;

public interface WebSocketMessageListener {
    public void onMessage(String message);
}

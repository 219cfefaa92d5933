/*
 * Relays fiscal controller status to the server. The first status, or a change in the online or
 * operable flag, raises one event. The full state is sent on such changes and also whenever the
 * queue size is a multiple of ten.
 */
package ru.torteza.application;

import ru.torteza.fcontroller.FiscalControllerListener;
import ru.torteza.fcontroller.FiscalControllerStatus;
import ru.torteza.srv.api.event.Event;
import ru.torteza.srv.api.event.EventType;
import ru.torteza.srv.api.fcontroller.FiscalControllerState;
import ru.torteza.srv.connector.ClientInterface;

public class FiscalControllerStatusObserver implements FiscalControllerListener {

  private ClientInterface server;
  private FiscalControllerStatus lastStatus;

  public FiscalControllerStatusObserver(ClientInterface server) {
    if (server == null) {
      throw new IllegalArgumentException("Сервер не может быть пустой");
    }
    this.server = server;
  }
  
  @Override
  public void onStatusChanged(FiscalControllerStatus status) {
    
    if (status != null) {
      if (lastStatus == null || 
          lastStatus.isOnline() != status.isOnline() ||
          lastStatus.isOperable() != status.isOperable()) 
      {
        // Not operable takes precedence: blocked, else connection lost, else (operable and online)
        // restored. So a healthy first status reports restored.
        if (!status.isOperable()) {
          server.sendEvent(new Event(EventType.SknoBlocked));
        } else if (!status.isOnline()) {
          server.sendEvent(new Event(EventType.SknoConnectionLost));
        } else if (status.isOperable()) {
          server.sendEvent(new Event(EventType.SknoConnectionRestored));
        }
      } 
      // The queue test holds for 0, 10, 20 and so on, so an empty queue sends the state on every
      // call even with no change.
      if (lastStatus == null || 
          lastStatus.isOnline() != status.isOnline() ||
          lastStatus.isOperable() != status.isOperable() ||
          status.getQueueSize() % 10 == 0) 
      {
        server.sendFiscalControllerState(new FiscalControllerState(status));
      }
      
      lastStatus = status;
    }
  }
  
}

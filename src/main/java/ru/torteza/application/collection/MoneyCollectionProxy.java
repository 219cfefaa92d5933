/*
 * Sits between validator status events and a MoneyCollectionObserver so that forwarding can be
 * paused. While the proxy is locked, update queues statuses in arrival order instead of forwarding
 * them, and unlock replays that backlog to the observer. All methods share one monitor, so a
 * replay cannot interleave with new updates.
 */
package ru.torteza.application.collection;

import java.util.ArrayList;
import java.util.List;

import ru.torteza.hardware.device.cashin.validator.status.ValidatorStatus;
import ru.torteza.hardware.device.cashin.validator.status.ValidatorStatusListener;

public class MoneyCollectionProxy implements ValidatorStatusListener {
  private final MoneyCollectionObserver observer;
  private final List<ValidatorStatus> stats = new ArrayList<ValidatorStatus>();
  private ValidatorStatus currentStatus;
  private boolean locked;

  public MoneyCollectionProxy(MoneyCollectionObserver observer) {
    this.observer = observer;
  }

  public synchronized void update(ValidatorStatus status) {
    // Set even while locked, so canEncash reflects the latest status rather than the last
    // forwarded one.
    currentStatus = status;
    if (locked)
      stats.add(status);
    else
      observer.update(status);
  }

  public synchronized boolean canEncash() {
    return currentStatus != ValidatorStatus.StackOut;
  }

  public synchronized void lock() {
    locked = true;
  }

  public synchronized void unlock() {
    locked = false;
    if (!stats.isEmpty()) {
      for (ValidatorStatus status : stats) {
        // locked is already false, so each replayed status goes straight to the observer; the
        // reentrant monitor allows this nested call.
        update(status);
      }
      stats.clear();
    }
  }
}

package lannovo.listener;

import java.util.Hashtable;

/**
 * Receives the events of a subscription.
 */
public interface RemoteEventListener {

  /**
   * The payload, when there is one, is under the "object" key.
   */
  public void eventArrived(Hashtable event);
}

package lannovo.dht;

import java.io.Serializable;

/**
 * Told the value an asynchronous lookup found, or null.
 */
public interface DHTGetClient {

  /**
   * Implementations must accept null, which means the lookup found nothing.
   */
  public void getResult(Serializable value);
}

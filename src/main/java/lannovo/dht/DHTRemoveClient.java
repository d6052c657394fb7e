package lannovo.dht;

/**
 * Told whether an asynchronous remove found the value.
 */
public interface DHTRemoveClient {

  public void removeResult(boolean removed);
}

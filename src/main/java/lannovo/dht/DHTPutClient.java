package lannovo.dht;

/**
 * Told whether an asynchronous bind was stored.
 */
public interface DHTPutClient {

  public void putResult(boolean stored);
}

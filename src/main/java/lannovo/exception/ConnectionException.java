package lannovo.exception;

/**
 * The bus could not subscribe, unsubscribe or publish.
 */
public class ConnectionException extends RemoteException {

  public ConnectionException() {
    super();
  }

  /**
   * EventServer and its subclasses pass only the SessionException's message here.
   */
  public ConnectionException(String msg) {
    super(msg);
  }
}

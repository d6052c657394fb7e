package lannovo.exception;

/**
 * A remote call failed; the base of Lannovo's call exceptions.
 */
public class RemoteException extends Exception {

  public RemoteException() {
    super();
  }

  /**
   * LannovoRemoteObject sends instances as reply objects, which works because Throwable is
   * Serializable.
   */
  public RemoteException(String msg) {
    super(msg);
  }
}

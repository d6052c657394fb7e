package lannovo.exception;

/**
 * No answer came after all retransmissions.
 */
public class TimeoutException extends RemoteException {

  public TimeoutException() {
    super();
  }

  public TimeoutException(String msg) {
    super(msg);
  }
}

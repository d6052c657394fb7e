package lannovo.exception;

/**
 * An anycall named a method that the listener does not serve.
 */
public class UnmatchedAnycallMethodException extends RemoteException {

  public UnmatchedAnycallMethodException() {
    super();
  }

  /**
   * LannovoRemoteObject passes just the unmatched method name as the message.
   */
  public UnmatchedAnycallMethodException(String msg) {
    super(msg);
  }
}

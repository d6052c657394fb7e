package lannovo.exception;

/**
 * No member of the group accepted an anycall.
 */
public class NotSatisfiedException extends RemoteException {

  public NotSatisfiedException() {
    super();
  }

  public NotSatisfiedException(String msg) {
    super(msg);
  }
}

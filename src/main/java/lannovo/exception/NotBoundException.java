package lannovo.exception;

/**
 * No object is bound under the name looked up.
 */
public class NotBoundException extends RemoteException {

  public NotBoundException() {
    super();
  }

  public NotBoundException(String msg) {
    super(msg);
  }
}

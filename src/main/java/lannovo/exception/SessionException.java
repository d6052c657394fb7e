package lannovo.exception;

/**
 * A session could not be made or used; wraps its cause.
 */
public class SessionException extends Exception {

  public SessionException(String msg) {
    super(msg);
  }

  /**
   * LannovoConnection.open wraps its IOException here, keeping the cause.
   */
  public SessionException(Throwable cause) {
    super(cause);
  }
}

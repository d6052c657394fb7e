package lannovo;

/**
 * Call settings: a call waits TIMEOUT times DELAY ms for its answer, and is sent RETRANSMISSIONS
 * times.
 */
public class Context {

  /**
   * Per the class comment, 20 × 100 ms gives 2000 ms per send.
   */
  public static final int TIMEOUT = 20;

  public static final int DELAY = 100;

  public static final int RETRANSMISSIONS = 3;

  public static final String CLASS_ID = "lannovo.classID";
}

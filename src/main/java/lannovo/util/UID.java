package lannovo.util;

/**
 * Unique ids for remote objects.
 */
public class UID {

  public static String getUID() {
    // A random UUID string of 36 characters. Uniqueness is not checked.
    return java.util.UUID.randomUUID().toString();
  }
}

package lannovo.annotation;

/**
 * Whether the caller waits for the result.
 */
public enum SynchronyType {
  /**
   * This is the only value, so every remote method has this type.
   */
  SYNCHRONOUS
}

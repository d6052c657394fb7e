package lannovo.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * After hopped calls, copies of the object are activated on the nodes that call it most.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface HoppedFaultTolerant {

  /**
   * Caps the hops checked per hopped call. The local node is not counted.
   */
  int replicas();
}

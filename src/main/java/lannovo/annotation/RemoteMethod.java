/*
 * Read at runtime by the skeleton to pick methods by granularity.
 */
package lannovo.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * How a remote method is called.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface RemoteMethod {

  /**
   * An annotation without a granularity counts as MULTICALL.
   */
  Granularity granularity() default Granularity.MULTICALL;

  SynchronyType type() default SynchronyType.SYNCHRONOUS;
}

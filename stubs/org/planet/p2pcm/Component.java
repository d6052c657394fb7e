// Stand-in for the component model library that is not served by any registry: only the members
// that ActivatorImpl calls.
package org.planet.p2pcm;

/** A component that can be activated on a node. */
public interface Component {

  public void init();

  public String getUID();
}

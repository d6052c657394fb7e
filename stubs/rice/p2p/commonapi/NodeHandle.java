// Stand-in for the overlay library (FreePastry is not served by any registry): a small
// full-membership overlay over loopback TCP, written from this project's callers.
package rice.p2p.commonapi;

import java.io.Serializable;

/** A reference to a node that can be sent to other nodes. */
public abstract class NodeHandle implements Serializable {

  public abstract Id getId();

  public abstract boolean isAlive();
}

// Stand-in for the overlay library (FreePastry is not served by any registry): Scribe trees on the
// stand-in overlay, written from this project's callers.
package rice.p2p.scribe;

import rice.p2p.commonapi.NodeHandle;
import rice.p2p.scribe.messaging.AnycastMessage;
import rice.p2p.scribe.messaging.SubscribeMessage;

/** Which subscribers a node adopts, and in what order an anycast visits the tree. */
public class ScribePolicy {

  public boolean allowSubscribe(SubscribeMessage message, ScribeClient[] clients,
      NodeHandle[] children) {
    return true;
  }

  /** Children first, then the parent. */
  public void directAnycast(AnycastMessage message, NodeHandle parent, NodeHandle[] children) {
    for (NodeHandle child : children)
      message.addLast(child);
    if (parent != null)
      message.addLast(parent);
  }
}

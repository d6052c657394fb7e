// Stand-in for the overlay library (FreePastry is not served by any registry): Scribe trees on the
// stand-in overlay, written from this project's callers.
package rice.p2p.scribe.messaging;

import rice.p2p.commonapi.NodeHandle;
import rice.p2p.scribe.Topic;

/** Tells a subscriber that the source is now its parent. */
public class SubscribeAckMessage extends ScribeMessage {

  public SubscribeAckMessage(NodeHandle source, Topic topic) {
    super(source, topic);
  }
}

// Stand-in for the overlay library (FreePastry is not served by any registry): Scribe trees on the
// stand-in overlay, written from this project's callers.
package rice.p2p.scribe.messaging;

import rice.p2p.commonapi.NodeHandle;
import rice.p2p.scribe.Topic;

/** Tells a parent that the source leaves its children. */
public class UnsubscribeMessage extends ScribeMessage {

  public UnsubscribeMessage(NodeHandle source, Topic topic) {
    super(source, topic);
  }
}

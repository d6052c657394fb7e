// Stand-in for the overlay library (FreePastry is not served by any registry): Scribe trees on the
// stand-in overlay, written from this project's callers.
package rice.p2p.scribe.messaging;

import rice.p2p.commonapi.NodeHandle;
import rice.p2p.scribe.Topic;

/** Tells a subscriber that no node took its subscription. */
public class SubscribeFailedMessage extends ScribeMessage {

  private final int id;

  public SubscribeFailedMessage(NodeHandle source, Topic topic, int id) {
    super(source, topic);
    this.id = id;
  }

  public int getId() {
    return id;
  }
}

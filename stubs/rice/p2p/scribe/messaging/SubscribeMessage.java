// Stand-in for the overlay library (FreePastry is not served by any registry): Scribe trees on the
// stand-in overlay, written from this project's callers.
package rice.p2p.scribe.messaging;

import rice.p2p.commonapi.Id;
import rice.p2p.commonapi.NodeHandle;
import rice.p2p.scribe.ScribeContent;
import rice.p2p.scribe.Topic;

/** A request to join a topic's tree, routed towards its root. */
public class SubscribeMessage extends AnycastMessage {

  private final NodeHandle subscriber;
  private final Id previousParent;
  private final int id;

  public SubscribeMessage(NodeHandle source, Topic topic, Id previousParent, int id,
      ScribeContent content) {
    super(source, topic, content);
    this.subscriber = source;
    this.previousParent = previousParent;
    this.id = id;
  }

  public NodeHandle getSubscriber() {
    return subscriber;
  }

  public Id getPreviousParent() {
    return previousParent;
  }

  public int getId() {
    return id;
  }
}

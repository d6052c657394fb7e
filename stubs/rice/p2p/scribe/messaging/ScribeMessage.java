// Stand-in for the overlay library (FreePastry is not served by any registry): Scribe trees on the
// stand-in overlay, written from this project's callers.
package rice.p2p.scribe.messaging;

import rice.p2p.commonapi.Message;
import rice.p2p.commonapi.NodeHandle;
import rice.p2p.scribe.Topic;

/** A message about a topic; its previous hop starts as its source. */
public abstract class ScribeMessage implements Message {

  protected NodeHandle source;
  protected Topic topic;
  private NodeHandle previousHop;

  public ScribeMessage(NodeHandle source, Topic topic) {
    this.source = source;
    this.topic = topic;
    this.previousHop = source;
  }

  public NodeHandle getSource() {
    return source;
  }

  public Topic getTopic() {
    return topic;
  }

  public void setPreviousHop(NodeHandle hop) {
    previousHop = hop;
  }

  public NodeHandle getPreviousHop() {
    return previousHop;
  }
}

package lannovo.messaging.pastry;

import rice.p2p.commonapi.NodeHandle;
import rice.p2p.scribe.ScribeContent;
import rice.p2p.scribe.Topic;
import rice.p2p.scribe.messaging.ScribeMessage;

/**
 * An event sent straight to one node, for the subscribers of its topic there.
 */
public class DirectMessage extends ScribeMessage {

  /**
   * The event itself; this message only carries it to the one node.
   */
  private final ScribeContent content;

  /**
   * source is the sending node; topic picks which subscribers on the destination receive content.
   */
  public DirectMessage(NodeHandle source, Topic topic, ScribeContent content) {
    super(source, topic);
    this.content = content;
  }

  public ScribeContent getContent() {
    return content;
  }
}

// Stand-in for the overlay library (FreePastry is not served by any registry): Scribe trees on the
// stand-in overlay, written from this project's callers.
package rice.p2p.scribe.messaging;

import rice.p2p.commonapi.NodeHandle;
import rice.p2p.scribe.ScribeContent;
import rice.p2p.scribe.Topic;

/** Content on its way to a topic's root, to be published there. */
public class PublishRequestMessage extends ScribeMessage {

  private final ScribeContent content;

  public PublishRequestMessage(NodeHandle source, Topic topic, ScribeContent content) {
    super(source, topic);
    this.content = content;
  }

  public ScribeContent getContent() {
    return content;
  }
}

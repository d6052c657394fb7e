// Stand-in for the overlay library (FreePastry is not served by any registry): Scribe trees on the
// stand-in overlay, written from this project's callers.
package rice.p2p.scribe.messaging;

import rice.p2p.commonapi.NodeHandle;
import rice.p2p.scribe.ScribeContent;
import rice.p2p.scribe.Topic;

/** Content sent down a topic's tree. */
public class PublishMessage extends ScribeMessage {

  private final ScribeContent content;

  public PublishMessage(NodeHandle source, Topic topic, ScribeContent content) {
    super(source, topic);
    this.content = content;
  }

  public ScribeContent getContent() {
    return content;
  }
}

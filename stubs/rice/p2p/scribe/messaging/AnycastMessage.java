// Stand-in for the overlay library (FreePastry is not served by any registry): Scribe trees on the
// stand-in overlay, written from this project's callers.
package rice.p2p.scribe.messaging;

import java.util.ArrayList;

import rice.p2p.commonapi.NodeHandle;
import rice.p2p.scribe.ScribeContent;
import rice.p2p.scribe.Topic;

/** An anycast that walks the tree, keeping the nodes it has visited and those still to visit. */
public class AnycastMessage extends ScribeMessage {

  private ScribeContent content;
  private final ArrayList<NodeHandle> visited = new ArrayList<NodeHandle>();
  private final ArrayList<NodeHandle> toVisit = new ArrayList<NodeHandle>();

  public AnycastMessage(NodeHandle source, Topic topic, ScribeContent content) {
    super(source, topic);
    this.content = content;
  }

  public ScribeContent getContent() {
    return content;
  }

  public void setContent(ScribeContent content) {
    this.content = content;
  }

  public void setSource(NodeHandle source) {
    this.source = source;
  }

  public void addVisited(NodeHandle handle) {
    if (!visited.contains(handle))
      visited.add(handle);
    toVisit.remove(handle);
  }

  public void addLast(NodeHandle handle) {
    if (!visited.contains(handle) && !toVisit.contains(handle))
      toVisit.add(handle);
  }

  /** The next handle not yet visited, marked visited, or null. */
  public NodeHandle getNext() {
    if (toVisit.isEmpty())
      return null;
    NodeHandle next = toVisit.remove(0);
    visited.add(next);
    return next;
  }
}

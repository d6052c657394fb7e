// Stand-in for the overlay library (FreePastry is not served by any registry): Scribe trees on the
// stand-in overlay, written from this project's callers.
package rice.p2p.scribe;

/** A member of a topic on this node. */
public interface ScribeClient {

  public void deliver(Topic topic, ScribeContent content);

  /** True when this client takes the anycast. */
  public boolean anycast(Topic topic, ScribeContent content);
}

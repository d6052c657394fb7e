// Stand-in for the overlay library (FreePastry is not served by any registry): a small
// full-membership overlay over loopback TCP, written from this project's callers.
package rice.p2p.commonapi;

/** A message on its way, as forward sees it. */
public interface RouteMessage {

  public Message getMessage();

  public Id getDestinationId();

  public NodeHandle getNextHopHandle();
}

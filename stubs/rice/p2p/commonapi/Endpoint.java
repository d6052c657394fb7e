// Stand-in for the overlay library (FreePastry is not served by any registry): a small
// full-membership overlay over loopback TCP, written from this project's callers.
package rice.p2p.commonapi;

/** An application's access to the overlay. */
public interface Endpoint {

  /** Routes msg to the node closest to id, or to hint when it is given. */
  public void route(Id id, Message msg, NodeHandle hint);

  public NodeHandleSet replicaSet(Id id, int maxRank);

  public NodeHandleSet neighborSet(int num);

  public Id getId();

  public NodeHandle getLocalNodeHandle();
}

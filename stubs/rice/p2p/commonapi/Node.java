// Stand-in for the overlay library (FreePastry is not served by any registry): a small
// full-membership overlay over loopback TCP, written from this project's callers.
package rice.p2p.commonapi;

/** A node of the overlay that applications register with. */
public interface Node {

  public Id getId();

  public Endpoint buildEndpoint(Application application, String instance);
}

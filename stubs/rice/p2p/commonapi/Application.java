// Stand-in for the overlay library (FreePastry is not served by any registry): a small
// full-membership overlay over loopback TCP, written from this project's callers.
package rice.p2p.commonapi;

/** What the overlay calls on an application. */
public interface Application {

  /** Called at the sender and at the destination; false stops the message. */
  public boolean forward(RouteMessage message);

  public void deliver(Id id, Message message);

  public void update(NodeHandle handle, boolean joined);
}

// Stand-in for the overlay library (FreePastry is not served by any registry): a small
// full-membership overlay over loopback TCP, written from this project's callers.
package rice.pastry;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.net.InetSocketAddress;

import rice.p2p.commonapi.Id;

/** A node's id and socket address. It is alive while the local node counts it a member. */
public class NodeHandle extends rice.p2p.commonapi.NodeHandle {

  private final NodeId id;
  private final InetSocketAddress address;
  private transient PastryNode localNode;

  public NodeHandle(NodeId id, InetSocketAddress address) {
    this.id = id;
    this.address = address;
  }

  public Id getId() {
    return id;
  }

  public InetSocketAddress getAddress() {
    return address;
  }

  public void setLocalNode(PastryNode node) {
    localNode = node;
  }

  public boolean isAlive() {
    return localNode != null && localNode.isMember(id);
  }

  public boolean equals(Object o) {
    return o instanceof NodeHandle && id.equals(((NodeHandle) o).id);
  }

  public int hashCode() {
    return id.hashCode();
  }

  public String toString() {
    return "[NodeHandle " + id + " " + address + "]";
  }

  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    in.defaultReadObject();
    localNode = PastryNode.READING.get();
  }
}

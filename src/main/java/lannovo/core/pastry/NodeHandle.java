package lannovo.core.pastry;

import java.net.InetSocketAddress;

/**
 * <p/> This class is a node handle of Lannovo.
 */
public class NodeHandle extends rice.pastry.NodeHandle implements lannovo.core.NodeHandle {

  public NodeHandle(Id id, InetSocketAddress address) {
    // In open, address carries the port actually bound, which may be any free port.
    super(id, address);
  }

}

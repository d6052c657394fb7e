package lannovo.core.pastry;

import java.net.ServerSocket;

import rice.pastry.PastryNode;

/**
 * <p/> This class is a node of Lannovo.
 */
public class Node extends PastryNode implements lannovo.core.Node {

  public Node(NodeHandle handle, ServerSocket server) {
    // LannovoConnection.open passes a server socket it has already bound.
    super(handle, server);
  }

}

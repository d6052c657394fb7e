package lannovo.core.pastry;

import rice.pastry.NodeId;

/**
 * <p/> This class is an id of Lannovo.
 */

public class Id extends NodeId implements lannovo.core.Id {

  /**
   * Wraps the given bytes as a Pastry node id that also serves as a Lannovo id.
   */
  public Id(byte[] material) {
    super(material);
  }

}

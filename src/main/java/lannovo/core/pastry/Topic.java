package lannovo.core.pastry;

import rice.p2p.commonapi.Id;

/**
 * <p/> This class is a topic of Lannovo.
 */
public class Topic extends rice.p2p.scribe.Topic implements lannovo.core.Topic {

  public Topic(Id id) {
    // LannovoConnection makes these from a hash of the subscription env.
    super(id);
  }

}

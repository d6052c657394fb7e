package lannovo.messaging.pastry;

import java.util.ArrayList;

import rice.p2p.commonapi.NodeHandle;
import rice.p2p.scribe.Topic;
import rice.p2p.scribe.messaging.ScribeMessage;

/**
 * The interceptors of a topic, sent by an old root to the new one.
 */
public class InterceptorDataMessage extends ScribeMessage {

  /**
   * Stored and returned as given, without a copy, so later changes to the list show through.
   */
  private final ArrayList interceptors;

  public InterceptorDataMessage(NodeHandle source, Topic topic, ArrayList interceptors) {
    super(source, topic);
    this.interceptors = interceptors;
  }

  public ArrayList getInterceptors() {
    return interceptors;
  }
}

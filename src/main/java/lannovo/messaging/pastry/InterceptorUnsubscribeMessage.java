/*
 * A Scribe message that names an interceptor only by its string id, the same kind of id a
 * subscribe message carries beside the handle.
 */
package lannovo.messaging.pastry;

import rice.p2p.commonapi.NodeHandle;
import rice.p2p.scribe.Topic;
import rice.p2p.scribe.messaging.ScribeMessage;

/**
 * Removes an interceptor from a topic's root.
 */
public class InterceptorUnsubscribeMessage extends ScribeMessage {

  private final String interceptorId;

  public InterceptorUnsubscribeMessage(NodeHandle source, Topic topic, String interceptorId) {
    super(source, topic);
    this.interceptorId = interceptorId;
  }

  public String getInterceptorId() {
    return interceptorId;
  }
}

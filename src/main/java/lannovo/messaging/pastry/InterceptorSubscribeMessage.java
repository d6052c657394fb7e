/*
 * A Scribe message that names an interceptor by both its node handle and its string id for one
 * topic. The handle says where the interceptor runs, and the id alone is what an unsubscribe
 * message carries.
 */
package lannovo.messaging.pastry;

import rice.p2p.commonapi.NodeHandle;
import rice.p2p.scribe.Topic;
import rice.p2p.scribe.messaging.ScribeMessage;

/**
 * Adds an interceptor, on the node of the given handle, to a topic's root.
 */
public class InterceptorSubscribeMessage extends ScribeMessage {

  private final NodeHandle interceptorHandle;
  private final String interceptorId;

  public InterceptorSubscribeMessage(NodeHandle source, Topic topic,
      NodeHandle interceptorHandle, String interceptorId) {
    super(source, topic);
    this.interceptorHandle = interceptorHandle;
    this.interceptorId = interceptorId;
  }

  public NodeHandle getInterceptorHandle() {
    return interceptorHandle;
  }

  public String getInterceptorId() {
    return interceptorId;
  }
}

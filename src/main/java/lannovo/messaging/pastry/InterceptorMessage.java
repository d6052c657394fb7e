/*
 * Carries a published event, its original publisher and the interceptors still to visit as an
 * immutable Scribe message. The five-argument constructor starts with interception unfinished, and
 * the six-argument one lets the sender set that flag.
 */
package lannovo.messaging.pastry;

import java.util.ArrayList;

import rice.p2p.commonapi.NodeHandle;
import rice.p2p.scribe.ScribeContent;
import rice.p2p.scribe.Topic;
import rice.p2p.scribe.messaging.ScribeMessage;

/**
 * A published event on its way through the topic's interceptors, with those still to come; when
 * finished, the root publishes it.
 */
public class InterceptorMessage extends ScribeMessage {

  /**
   * The node that published the event, kept alongside the source that super stores so the two can
   * differ.
   */
  private final NodeHandle publisher;
  private final ScribeContent content;
  private final ArrayList interceptors;
  private final boolean interceptionFinished;

  public InterceptorMessage(NodeHandle source, NodeHandle publisher, Topic topic,
      ScribeContent content, ArrayList interceptors) {
    this(source, publisher, topic, content, interceptors, false);
  }

  public InterceptorMessage(NodeHandle source, NodeHandle publisher, Topic topic,
      ScribeContent content, ArrayList interceptors, boolean interceptionFinished) {
    super(source, topic);
    this.publisher = publisher;
    this.content = content;
    this.interceptors = interceptors;
    this.interceptionFinished = interceptionFinished;
  }

  public NodeHandle getPublisher() {
    return publisher;
  }

  public ScribeContent getContent() {
    return content;
  }

  public ArrayList getInterceptors() {
    return interceptors;
  }

  public boolean isInterceptionFinished() {
    return interceptionFinished;
  }
}

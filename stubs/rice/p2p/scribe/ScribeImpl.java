// Stand-in for the overlay library (FreePastry is not served by any registry): Scribe trees on the
// stand-in overlay, written from this project's callers.
package rice.p2p.scribe;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

import rice.p2p.commonapi.Application;
import rice.p2p.commonapi.Endpoint;
import rice.p2p.commonapi.Id;
import rice.p2p.commonapi.Message;
import rice.p2p.commonapi.Node;
import rice.p2p.commonapi.NodeHandle;
import rice.p2p.commonapi.RouteMessage;
import rice.p2p.scribe.messaging.AnycastMessage;
import rice.p2p.scribe.messaging.PublishMessage;
import rice.p2p.scribe.messaging.PublishRequestMessage;
import rice.p2p.scribe.messaging.SubscribeAckMessage;
import rice.p2p.scribe.messaging.SubscribeMessage;
import rice.p2p.scribe.messaging.UnsubscribeMessage;

/**
 * Multicast trees: a topic's root is the node closest to its id; a subscriber becomes a child of
 * the node that takes its subscribe message, and published content goes down from the root.
 */
public class ScribeImpl implements Application {

  protected Hashtable topics = new Hashtable();
  protected Endpoint endpoint;
  protected NodeHandle handle;
  protected ScribePolicy policy = new ScribePolicy();
  private int subscribeIds = 0;

  public ScribeImpl(Node node, String instance) {
    endpoint = node.buildEndpoint(this, instance);
    handle = endpoint.getLocalNodeHandle();
  }

  public void subscribe(Topic topic, ScribeClient client) {
    subscribe(topic, client, null);
  }

  public synchronized void subscribe(Topic topic, ScribeClient client, ScribeContent content) {
    TopicManager manager = (TopicManager) topics.get(topic);
    if (manager == null) {
      manager = new TopicManager(topic, client);
      topics.put(topic, manager);
    } else if (client != null && !manager.clients.contains(client)) {
      manager.clients.add(client);
    }
    if (manager.getParent() == null && !isRoot(topic))
      endpoint.route(topic.getId(),
          new SubscribeMessage(handle, topic, null, subscribeIds++, content), null);
  }

  public void publish(Topic topic, ScribeContent content) {
    endpoint.route(topic.getId(), new PublishRequestMessage(handle, topic, content), null);
  }

  public void anycast(Topic topic, ScribeContent content) {
    endpoint.route(topic.getId(), new AnycastMessage(handle, topic, content), null);
  }

  public boolean isRoot(Topic topic) {
    return endpoint.replicaSet(topic.getId(), 1).getHandle(0).equals(handle);
  }

  /** Adopts child in topic's tree and tells it so. */
  public synchronized void addChild(Topic topic, NodeHandle child) {
    if (child.equals(handle))
      return;
    TopicManager manager = (TopicManager) topics.get(topic);
    if (manager == null) {
      manager = new TopicManager(topic, null);
      topics.put(topic, manager);
    }
    if (!manager.children.contains(child))
      manager.children.add(child);
    endpoint.route(null, new SubscribeAckMessage(handle, topic), child);
  }

  public NodeHandle[] getChildren(Topic topic) {
    TopicManager manager = (TopicManager) topics.get(topic);
    return manager == null ? new NodeHandle[0] : manager.getChildren();
  }

  public NodeHandle getParent(Topic topic) {
    TopicManager manager = (TopicManager) topics.get(topic);
    return manager == null ? null : manager.getParent();
  }

  /**
   * This stub passes every message on unchanged. In FreePastry's Scribe, forward is where a node
   * already in a topic's tree takes a passing subscribe message and adopts the subscriber, so in
   * this stub only the topic's root ever adopts children.
   */
  public boolean forward(RouteMessage message) {
    return true;
  }

  public void deliver(Id id, Message message) {
    if (message instanceof SubscribeAckMessage) {
      SubscribeAckMessage ack = (SubscribeAckMessage) message;
      TopicManager manager = (TopicManager) topics.get(ack.getTopic());
      if (manager != null)
        manager.setParent(ack.getSource());
    } else if (message instanceof SubscribeMessage) {
      SubscribeMessage sMessage = (SubscribeMessage) message;
      addChild(sMessage.getTopic(), sMessage.getSubscriber());
    } else if (message instanceof PublishRequestMessage) {
      PublishRequestMessage prMessage = (PublishRequestMessage) message;
      deliver(id, new PublishMessage(prMessage.getSource(), prMessage.getTopic(),
          prMessage.getContent()));
    } else if (message instanceof PublishMessage) {
      PublishMessage pMessage = (PublishMessage) message;
      TopicManager manager = (TopicManager) topics.get(pMessage.getTopic());
      if (manager == null)
        return;
      for (ScribeClient client : manager.getClients())
        client.deliver(pMessage.getTopic(), pMessage.getContent());
      for (NodeHandle child : manager.getChildren())
        endpoint.route(null, pMessage, child);
    } else if (message instanceof UnsubscribeMessage) {
      synchronized (this) {
        unsubscribed((UnsubscribeMessage) message);
      }
    }
  }

  private void unsubscribed(UnsubscribeMessage uMessage) {
    TopicManager manager = (TopicManager) topics.get(uMessage.getTopic());
    if (manager == null)
      return;
    manager.children.remove(uMessage.getSource());
    if (manager.clients.isEmpty() && manager.children.isEmpty()
        && !manager.containsInterceptors()) {
      topics.remove(uMessage.getTopic());
      if (manager.getParent() != null)
        endpoint.route(null, new UnsubscribeMessage(handle, uMessage.getTopic()),
            manager.getParent());
    }
  }

  public void update(NodeHandle handle, boolean joined) {
  }

  /** What this node knows of one topic: its parent, children, local clients and interceptors. */
  public class TopicManager {

    private final Topic topic;
    private NodeHandle parent;
    private final Vector<ScribeClient> clients = new Vector<ScribeClient>();
    private final Vector<NodeHandle> children = new Vector<NodeHandle>();
    private final ArrayList<InterceptorApp> interceptors = new ArrayList<InterceptorApp>();

    public TopicManager(Topic topic, ScribeClient client) {
      this.topic = topic;
      if (client != null)
        clients.add(client);
    }

    public NodeHandle getParent() {
      return parent;
    }

    public void setParent(NodeHandle parent) {
      this.parent = parent;
    }

    public NodeHandle[] getChildren() {
      return children.toArray(new NodeHandle[0]);
    }

    public ScribeClient[] getClients() {
      return clients.toArray(new ScribeClient[0]);
    }

    /** Removes client; true when nothing is left in this topic here. */
    public boolean removeClient(ScribeClient client) {
      clients.remove(client);
      return clients.isEmpty() && children.isEmpty();
    }

    /** This node's id, then its parent's, as far as this node knows the way to the root. */
    public Id[] getPathToRoot() {
      // FreePastry's TopicManager keeps the whole path to the root; this stub returns at most two
      // ids, this node's and its parent's.
      return parent == null ? new Id[] {handle.getId()}
          : new Id[] {handle.getId(), parent.getId()};
    }

    public synchronized void addInterceptor(String id, ScribeClient client, NodeHandle nh) {
      for (InterceptorApp app : interceptors)
        if (app.getInterceptorId().equals(id)) {
          if (client != null)
            app.application = client;
          return;
        }
      interceptors.add(new InterceptorApp(id, client, nh));
    }

    public synchronized void removeInterceptor(String id) {
      interceptors.removeIf(app -> app.getInterceptorId().equals(id));
    }

    public synchronized boolean containsInterceptors() {
      return !interceptors.isEmpty();
    }

    /** A copy of the interceptors in the order they were added. */
    public synchronized ArrayList getInterceptors() {
      return new ArrayList<InterceptorApp>(interceptors);
    }

    public synchronized boolean existsInterceptor(String id) {
      return interceptors.stream()
          .anyMatch(app -> app.getInterceptorId().equals(id));
    }

    public synchronized ScribeClient getInterceptorClient(String id) {
      for (InterceptorApp app : interceptors)
        if (app.getInterceptorId().equals(id))
          return app.getApplication();
      return null;
    }
  }

  /** An interceptor of a topic: its id, its node and, on that node, its client. */
  public static class InterceptorApp implements Serializable {

    private final String interceptorId;
    private transient ScribeClient application;
    private final NodeHandle applicationNodeHandle;

    public InterceptorApp(String interceptorId, ScribeClient application, NodeHandle nh) {
      this.interceptorId = interceptorId;
      this.application = application;
      this.applicationNodeHandle = nh;
    }

    public String getInterceptorId() {
      return interceptorId;
    }

    public ScribeClient getApplication() {
      return application;
    }

    public NodeHandle getApplicationNodeHandle() {
      return applicationNodeHandle;
    }
  }
}

/*
 * A session on one overlay node, which also holds the node's Bunshin DHT. Each env table is hashed
 * into a topic. Subscriptions are recorded per listener object and per topic, so the kernel gets
 * one subscription for each pair. Interceptors are registered under an id built from the env hash
 * and this node's id. The session also keeps the table of objects active here and a lazily made
 * activator client.
 */
package lannovo.core.pastry;

import lannovo.ERemote;
import lannovo.activation.ActivatorClient;
import lannovo.exception.SessionException;
import lannovo.listener.RemoteEventListener;
import lannovo.listener.RemoteInterceptorListener;
import lannovo.session.pastry.NotificationParser;
import lannovo.util.Bus;
import lannovo.util.HashGenerator;
import lannovo.util.PriorityList;

import java.io.IOException;
import java.io.Serializable;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Hashtable;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Properties;

import rice.p2p.scribe.Topic;

/**
 * <p/> A session on a node of the overlay: binds lannovo.port when it is free (that node starts
 * the ring), else joins the ring at lannovo.host:lannovo.port.
 */
public class LannovoConnection implements lannovo.core.LannovoConnection {

  private Node node;
  private LannovoKernel kernel;
  private bunshin.Bunshin dht;
  /**
   * An IdentityHashMap keys subscriptions by listener identity, so distinct listeners that are
   * equal stay separate.
   */
  private final Map<Object, Hashtable<Topic, NotificationParser>> parsers =
      new IdentityHashMap<Object, Hashtable<Topic, NotificationParser>>();
  private final Hashtable<String, ERemote> activeObjects = new Hashtable<String, ERemote>();
  private final Properties env = new Properties();
  private ActivatorClient activator = null;
  private boolean closed = false;

  public void open(Hashtable connEnv) throws SessionException {
    // Kept so that getActivator can build the activator's env from it.
    env.putAll(connEnv);
    try {
      InetAddress host = InetAddress.getByName((String) connEnv.get("lannovo.host"));
      int port = Integer.parseInt((String) connEnv.get("lannovo.port"));
      ServerSocket server;
      InetSocketAddress bootstrap = null;
      try {
        // When the port binds, this node starts the ring. On BindException it takes an ephemeral
        // port and joins the ring at host:port.
        server = new ServerSocket(port, 50, host);
      } catch (BindException e) {
        server = new ServerSocket(0, 50, host);
        bootstrap = new InetSocketAddress(host, port);
      }
      // The node's id comes from 20 random bytes.
      byte[] material = new byte[20];
      new SecureRandom().nextBytes(material);
      node = new Node(new NodeHandle(new Id(material),
          new InetSocketAddress(host, server.getLocalPort())), server);
      kernel = new LannovoKernel("lannovo", this);
      dht = new bunshin.Bunshin(node, "bunshin");
      if (bootstrap != null)
        node.join(bootstrap);
    } catch (IOException e) {
      // A node made before the failure is destroyed before the exception is thrown.
      if (node != null)
        node.destroy();
      throw new SessionException(e);
    }
  }

  public synchronized void close() {
    // A second close does nothing.
    if (closed)
      return;
    closed = true;
    node.destroy();
  }

  public bunshin.Bunshin getDHT() {
    return dht;
  }

  private static lannovo.core.pastry.Topic topic(Hashtable env) {
    // The topic is derived from the whole table, so publisher and subscriber must pass matching
    // tables.
    return new lannovo.core.pastry.Topic(HashGenerator.generateSessionHash(env));
  }

  /**
   * The string forms wrap the subject in the same table, so subscribe(l, "x") and a table
   * {subject: "x"} reach one topic.
   */
  private static Hashtable subject(String subject) {
    Hashtable env = new Hashtable();
    env.put("subject", subject);
    return env;
  }

  // ############################## SCRIBE ##################################

  public void subscribe(RemoteEventListener listener, String subject)
      throws SessionException {
    subscribe(listener, subject(subject));
  }

  public void subscribe(RemoteEventListener listener, Hashtable env)
      throws SessionException {
    addParser(listener, env);
  }

  private void addParser(Object listener, Hashtable env) {
    lannovo.core.pastry.Topic topic = topic(env);
    NotificationParser parser = new NotificationParser(listener, this);
    synchronized (parsers) {
      Hashtable<Topic, NotificationParser> byTopic = parsers.get(listener);
      if (byTopic == null)
        parsers.put(listener, byTopic = new Hashtable<Topic, NotificationParser>());
      // A repeated subscription of the same listener to the same topic is dropped, so the kernel
      // subscribes once and the new parser is discarded.
      if (byTopic.containsKey(topic))
        return;
      byTopic.put(topic, parser);
    }
    // The kernel is called outside the lock on parsers.
    kernel.subscribe((lannovo.core.Topic) topic, (lannovo.core.Client) parser);
  }

  public void unsubscribe(RemoteEventListener listener, String eventId)
      throws SessionException {
    unsubscribe(listener, subject(eventId));
  }

  public void unsubscribe(RemoteEventListener listener, Hashtable env)
      throws SessionException {
    removeParser(listener, env);
  }

  private void removeParser(Object listener, Hashtable env) {
    // After close, unsubscribing does nothing.
    if (closed)
      return;
    lannovo.core.pastry.Topic topic = topic(env);
    NotificationParser parser;
    synchronized (parsers) {
      Hashtable<Topic, NotificationParser> byTopic = parsers.get(listener);
      parser = byTopic == null ? null : byTopic.remove(topic);
    }
    // A pair that was never subscribed gives no parser, and the kernel is not called.
    if (parser != null)
      kernel.unsubscribe(topic, (lannovo.core.Client) parser);
  }

  public void publish(Hashtable env) throws SessionException {
    kernel.publish((lannovo.core.Topic) topic(env), new LannovoContent(env));
  }

  public void publish(Hashtable env, Serializable m) throws SessionException {
    // Writes into the caller's table.
    env.put("object", m);
    publish(env);
  }

  public void publishDirect(Hashtable env) throws SessionException {
    kernel.publishDirect(topic(env), new LannovoContent(env));
  }

  public void publishDirect(Hashtable env, Serializable m) throws SessionException {
    env.put("object", m);
    publishDirect(env);
  }

  // ############################# INTERCEPTOR ##########################

  private String interceptorId(Hashtable env) {
    // The same env on the same node gives the same id, which is how removeInterceptor finds the
    // interceptor that addInterceptor added.
    return HashGenerator.generateKeyId(env) + "@" + node.getId();
  }

  public void addInterceptor(RemoteInterceptorListener listener, Hashtable env)
      throws SessionException {
    kernel.addInterceptor(new NotificationParser(listener, this), topic(env), interceptorId(env));
  }

  public void removeInterceptor(Hashtable env) throws SessionException {
    kernel.removeInterceptor(topic(env), interceptorId(env));
  }

  public void continueInterception(Hashtable env, ArrayList omittedNextHops) {
    kernel.continueInterception(env, omittedNextHops);
  }

  // ############################# ANYCAST #############################

  public void addRemoteAnycallEventListener(RemoteEventListener listener, Hashtable env)
      throws SessionException {
    addParser(listener, env);
  }

  public void removeRemoteAnycallEventListener(RemoteEventListener listener,
      Hashtable env) throws SessionException {
    removeParser(listener, env);
  }

  public void anycall(Hashtable env) throws SessionException {
    kernel.anycast((lannovo.core.Topic) topic(env), new LannovoContent(env));
  }

  // ##################################################################

  public Collection getReplicaSet(lannovo.core.Id id, int k) {
    return kernel.getReplicaSet(id, k);
  }

  public Collection getNeighbourSet(int max) {
    return kernel.getNeighbourSet(max);
  }

  public Collection getChildren(Topic topic) {
    return Arrays.asList(kernel.getChildren(topic));
  }

  public rice.p2p.commonapi.NodeHandle getParent(Topic topic) {
    return kernel.getParent(topic);
  }

  public boolean isRoot(Topic topic) {
    return kernel.isRoot(topic);
  }

  public lannovo.core.Topic[] getAllTopics() {
    return kernel.getAllTopics();
  }

  public long getNetworkTime() {
    return System.currentTimeMillis();
  }

  public lannovo.core.NodeHandle getLocalNodeHandle() {
    return (lannovo.core.NodeHandle) node.getLocalHandle();
  }

  public lannovo.core.Node getLocalNode() {
    return node;
  }

  public lannovo.core.Id getLocalNodeId() {
    return (lannovo.core.Id) node.getId();
  }

  /** Made once: each client asks for its stub and keeps a subscription to the replies. */
  public synchronized ActivatorClient getActivator() {
    // Synchronized, so only one client is made even under concurrent calls.
    if (activator == null)
      activator = new ActivatorClient(Bus.activatorEnv(env));
    return activator;
  }

  public void addActiveObject(String objectId, ERemote obj) {
    activeObjects.put(objectId, obj);
  }

  public void removeActiveObject(String objectId) {
    activeObjects.remove(objectId);
  }

  public boolean containsActiveObject(String objectId) {
    return activeObjects.containsKey(objectId);
  }

  public Collection listActiveObjects() {
    // Returns a copy of the ids, not a live view.
    return new ArrayList<String>(activeObjects.keySet());
  }

  public PriorityList getComponentHops(String componentId) {
    return kernel.getComponentHops(componentId);
  }
}

// Stand-in for the overlay library (FreePastry is not served by any registry): a small
// full-membership overlay over loopback TCP, written from this project's callers.
package rice.pastry;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import rice.p2p.commonapi.Application;
import rice.p2p.commonapi.Endpoint;
import rice.p2p.commonapi.Id;
import rice.p2p.commonapi.Message;
import rice.p2p.commonapi.Node;
import rice.p2p.commonapi.NodeHandleSet;
import rice.p2p.commonapi.RouteMessage;

/**
 * A node that knows every other node of the ring. A key is served by the live node whose id is
 * closest to it; each message goes there in one hop over a TCP link.
 */
public class PastryNode implements Node {

  /** The node whose stream is being read on this thread, given to the handles read from it. */
  static final ThreadLocal<PastryNode> READING = new ThreadLocal<PastryNode>();

  private static final Logger logger = Logger.getLogger(PastryNode.class.getName());

  private final NodeHandle localHandle;
  private final ServerSocket server;
  private final Map<Id, NodeHandle> members = new ConcurrentHashMap<Id, NodeHandle>();
  private final Map<Id, ObjectOutputStream> links = new ConcurrentHashMap<Id, ObjectOutputStream>();
  private final Map<String, Application> apps = new ConcurrentHashMap<String, Application>();
  private final Map<Socket, Boolean> sockets = new ConcurrentHashMap<Socket, Boolean>();
  /** Not daemon threads: a process that listens stays while its node is up. */
  private final ExecutorService pool = Executors.newCachedThreadPool();
  private final CountDownLatch joined = new CountDownLatch(1);
  private final Semaphore welcomes = new Semaphore(0);
  private volatile ObjectOutputStream bootstrapLink;
  private volatile boolean running = true;

  public PastryNode(NodeHandle localHandle, ServerSocket server) {
    this.localHandle = localHandle;
    this.server = server;
    localHandle.setLocalNode(this);
    members.put(localHandle.getId(), localHandle);
    pool.execute(this::acceptLoop);
  }

  /**
   * Joins the ring through the node at bootstrap; waits until the membership has arrived and the
   * other members have taken this node in (what their applications sent on that comes first).
   */
  public void join(InetSocketAddress bootstrap) throws IOException {
    bootstrapLink = connect(bootstrap);
    write(bootstrapLink, new Join());
    try {
      if (!joined.await(10, TimeUnit.SECONDS))
        throw new IOException("No answer from the bootstrap node " + bootstrap);
      welcomes.tryAcquire(members.size() - 2, 10, TimeUnit.SECONDS);
    } catch (InterruptedException e) {
      throw new IOException(e);
    }
  }

  public Id getId() {
    return localHandle.getId();
  }

  public NodeHandle getLocalHandle() {
    return localHandle;
  }

  public boolean isMember(Id id) {
    return members.containsKey(id);
  }

  public Endpoint buildEndpoint(Application application, String instance) {
    apps.put(instance, application);
    return new NodeEndpoint(instance);
  }

  /** Leaves the ring: links close, and the other nodes drop this one. */
  public void destroy() {
    running = false;
    try {
      server.close();
    } catch (IOException e) {
    }
    for (ObjectOutputStream out : links.values())
      close(out);
    if (bootstrapLink != null)
      close(bootstrapLink);
    for (Socket s : sockets.keySet())
      try {
        s.close();
      } catch (IOException e) {
      }
    pool.shutdownNow();
  }

  // ------------------------------------------------------------------ membership

  private void addMember(NodeHandle h) {
    h.setLocalNode(this);
    if (members.putIfAbsent(h.getId(), h) == null)
      for (Application app : apps.values())
        synchronized (app) {
          app.update(h, true);
        }
  }

  private void dropMember(NodeHandle h) {
    ObjectOutputStream out = links.remove(h.getId());
    if (out != null)
      close(out);
    if (members.remove(h.getId()) != null && running)
      for (Application app : apps.values())
        synchronized (app) {
          app.update(h, false);
        }
  }

  private List<NodeHandle> byDistance(NodeId key) {
    List<NodeHandle> list = new ArrayList<NodeHandle>(members.values());
    list.sort(Comparator.comparing((NodeHandle h) -> ((NodeId) h.getId()).distance(key))
        .thenComparing(h -> ((NodeId) h.getId()).toBigInteger()));
    return list;
  }

  // ------------------------------------------------------------------ transport

  private static class Join implements Serializable {
  }

  private static class Members implements Serializable {
    final ArrayList<NodeHandle> handles;

    Members(ArrayList<NodeHandle> handles) {
      this.handles = handles;
    }
  }

  private static class Welcome implements Serializable {
  }

  private static class Joined implements Serializable {
    final NodeHandle handle;

    Joined(NodeHandle handle) {
      this.handle = handle;
    }
  }

  private static class Envelope implements Serializable {
    final String instance;
    final Id destination;
    final Message message;

    Envelope(String instance, Id destination, Message message) {
      this.instance = instance;
      this.destination = destination;
      this.message = message;
    }
  }

  private ObjectOutputStream connect(InetSocketAddress address) throws IOException {
    Socket s = new Socket(address.getAddress(), address.getPort());
    s.setTcpNoDelay(true);
    ObjectOutputStream out = new ObjectOutputStream(s.getOutputStream());
    write(out, localHandle);
    return out;
  }

  private static void write(ObjectOutputStream out, Object o) throws IOException {
    synchronized (out) {
      out.writeObject(o);
      out.reset();
      out.flush();
    }
  }

  private static void close(ObjectOutputStream out) {
    try {
      out.close();
    } catch (IOException e) {
    }
  }

  private void send(NodeHandle to, Object o) {
    try {
      ObjectOutputStream out = links.get(to.getId());
      if (out == null) {
        out = connect(to.getAddress());
        ObjectOutputStream old = links.putIfAbsent(to.getId(), out);
        if (old != null) {
          close(out);
          out = old;
        }
      }
      write(out, o);
    } catch (IOException e) {
      logger.fine(getId() + ": link to " + to + " failed: " + e);
      dropMember(to);
    }
  }

  private void acceptLoop() {
    while (running) {
      try {
        Socket s = server.accept();
        s.setTcpNoDelay(true);
        sockets.put(s, Boolean.TRUE);
        pool.execute(() -> readLoop(s));
      } catch (IOException | java.util.concurrent.RejectedExecutionException e) {
        return;
      }
    }
  }

  private void readLoop(Socket s) {
    READING.set(this);
    NodeHandle peer = null;
    try {
      ObjectInputStream in = new ObjectInputStream(s.getInputStream());
      peer = (NodeHandle) in.readObject();
      while (running) {
        Object o = in.readObject();
        if (o instanceof Join) {
          for (NodeHandle m : members.values())
            if (!m.equals(localHandle))
              send(m, new Joined(peer));
          addMember(peer);
          send(peer, new Members(new ArrayList<NodeHandle>(members.values())));
        } else if (o instanceof Members) {
          if (bootstrapLink != null)
            links.putIfAbsent(peer.getId(), bootstrapLink);
          for (NodeHandle h : ((Members) o).handles)
            if (!h.equals(localHandle))
              addMember(h);
          joined.countDown();
        } else if (o instanceof Joined) {
          addMember(((Joined) o).handle);
          send(((Joined) o).handle, new Welcome());
        } else if (o instanceof Welcome) {
          welcomes.release();
        } else {
          // In the order of the link, unless a handler waits: after a moment the next starts.
          Envelope e = (Envelope) o;
          try {
            pool.submit(() -> receive(e)).get(200, TimeUnit.MILLISECONDS);
          } catch (java.util.concurrent.TimeoutException late) {
          }
        }
      }
    } catch (Exception e) {
      sockets.remove(s);
      if (peer != null && running)
        dropMember(peer);
    }
  }

  private void receive(Envelope e) {
    Application app = apps.get(e.instance);
    if (app == null)
      return;
    try {
      if (app.forward(new Route(e.destination, e.message, localHandle)))
        app.deliver(e.destination, e.message);
    } catch (RuntimeException ex) {
      logger.log(Level.WARNING, getId() + ": handling " + e.message + " failed", ex);
    }
  }

  private static class Route implements RouteMessage {
    private final Id destination;
    private final Message message;
    private final NodeHandle nextHop;

    Route(Id destination, Message message, NodeHandle nextHop) {
      this.destination = destination;
      this.message = message;
      this.nextHop = nextHop;
    }

    public Message getMessage() {
      return message;
    }

    public Id getDestinationId() {
      return destination;
    }

    public rice.p2p.commonapi.NodeHandle getNextHopHandle() {
      return nextHop;
    }
  }

  private static class HandleSet implements NodeHandleSet {
    private final List<NodeHandle> handles;

    HandleSet(List<NodeHandle> handles) {
      this.handles = handles;
    }

    public int size() {
      return handles.size();
    }

    public rice.p2p.commonapi.NodeHandle getHandle(int i) {
      return handles.get(i);
    }
  }

  private class NodeEndpoint implements Endpoint {
    private final String instance;

    NodeEndpoint(String instance) {
      this.instance = instance;
    }

    public void route(Id id, Message msg, rice.p2p.commonapi.NodeHandle hint) {
      // A hint here replaces the key, so the message goes to the hint's node and deliver gets the
      // hint's id; in FreePastry the hint is only a first hop, and the message still goes on to
      // the node closest to the id, which gets the original id.
      NodeHandle dest = hint != null ? (NodeHandle) hint : byDistance((NodeId) id).get(0);
      Id destId = hint != null ? hint.getId() : id;
      Application app = apps.get(instance);
      // Each message takes a single hop, so forward runs only here, with the final node as next
      // hop, and once more on arrival, with the receiving node as its own next hop; FreePastry
      // calls forward at each node of a multi-hop route, with the real next hop.
      if (!app.forward(new Route(destId, msg, dest)))
        return;
      if (dest.equals(localHandle))
        app.deliver(destId, msg);
      else
        send(dest, new Envelope(instance, destId, msg));
    }

    public NodeHandleSet replicaSet(Id id, int maxRank) {
      List<NodeHandle> list = byDistance((NodeId) id);
      // Replicas are ranked from the full membership, so maxRank can reach any member, while
      // FreePastry draws a replica set only from the leaf set.
      return new HandleSet(list.subList(0, Math.min(maxRank, list.size())));
    }

    public NodeHandleSet neighborSet(int num) {
      List<NodeHandle> list = byDistance((NodeId) getId());
      // Neighbours are the members nearest on the ring, taken from the whole membership rather
      // than from a leaf set as in FreePastry.
      list.remove(localHandle);
      return new HandleSet(list.subList(0, Math.min(num, list.size())));
    }

    public Id getId() {
      return localHandle.getId();
    }

    public rice.p2p.commonapi.NodeHandle getLocalNodeHandle() {
      return localHandle;
    }
  }
}

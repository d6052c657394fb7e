// Stand-in for the Bunshin DHT, which no registry serves: written from this project's callers.
package bunshin;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import rice.p2p.commonapi.Application;
import rice.p2p.commonapi.Endpoint;
import rice.p2p.commonapi.Id;
import rice.p2p.commonapi.Message;
import rice.p2p.commonapi.Node;
import rice.p2p.commonapi.NodeHandle;
import rice.p2p.commonapi.NodeHandleSet;
import rice.p2p.commonapi.RouteMessage;

/**
 * A DHT over the overlay: values under (context, key, field), kept on the REPLICAS live nodes
 * closest to the key. A get asks them in order of closeness and takes the first value found.
 */
public class Bunshin implements Application {

  public static final int REPLICAS = 3;

  private enum Op { PUT, GET, REMOVE, ADD, DEL, LISTEN, UNLISTEN }

  private static class Request implements Message {
    final long id;
    final NodeHandle from;
    final Op op;
    final List<Object> entry;
    final Serializable value;

    Request(long id, NodeHandle from, Op op, List<Object> entry, Serializable value) {
      this.id = id;
      this.from = from;
      this.op = op;
      this.entry = entry;
      this.value = value;
    }
  }

  private static class Reply implements Message {
    final long id;
    final Serializable value;

    Reply(long id, Serializable value) {
      this.id = id;
      this.value = value;
    }
  }

  private final Endpoint endpoint;
  private final Map<List<Object>, Serializable> store =
      new ConcurrentHashMap<List<Object>, Serializable>();
  private final Map<List<Object>, RemoteListener> listeners =
      new ConcurrentHashMap<List<Object>, RemoteListener>();
  private final Map<Long, CompletableFuture<Serializable>> pending =
      new ConcurrentHashMap<Long, CompletableFuture<Serializable>>();
  private final AtomicLong ids = new AtomicLong();

  public Bunshin(Node node, String instance) {
    endpoint = node.buildEndpoint(this, instance);
  }

  private static List<Object> entry(String context, Id key, String field) {
    return new ArrayList<Object>(Arrays.asList(context, key, field));
  }

  private Serializable ask(NodeHandle to, Op op, List<Object> entry, Serializable value) {
    long id = ids.incrementAndGet();
    CompletableFuture<Serializable> f = new CompletableFuture<Serializable>();
    pending.put(id, f);
    try {
      endpoint.route(null, new Request(id, endpoint.getLocalNodeHandle(), op, entry, value), to);
      return f.get(5, TimeUnit.SECONDS);
    } catch (Exception e) {
      return null;
    } finally {
      pending.remove(id);
    }
  }

  /** Sends op to every replica of the key; true when any of them answered true. */
  private boolean toAll(Op op, String context, Id key, String field, Serializable value) {
    boolean any = false;
    NodeHandleSet set = endpoint.replicaSet(key, REPLICAS);
    for (int i = 0; i < set.size(); i++)
      any |= Boolean.TRUE.equals(ask(set.getHandle(i), op, entry(context, key, field), value));
    return any;
  }

  public void put(String context, Id key, String field, Serializable value) {
    toAll(Op.PUT, context, key, field, value);
  }

  public Serializable get(String context, Id key, String field) {
    NodeHandleSet set = endpoint.replicaSet(key, REPLICAS);
    for (int i = 0; i < set.size(); i++) {
      Serializable v = ask(set.getHandle(i), Op.GET, entry(context, key, field), null);
      if (v != null)
        return v;
    }
    return null;
  }

  /** True when a value was there. */
  public boolean remove(String context, Id key, String field) {
    return toAll(Op.REMOVE, context, key, field, null);
  }

  /** Adds values to, or removes them from, the collection kept in a field. */
  public void modify(String context, Id key, String field, Collection values, boolean add) {
    toAll(add ? Op.ADD : Op.DEL, context, key, field, new ArrayList(values));
  }

  public void setListener(String context, Id key, String field, RemoteListener listener) {
    toAll(Op.LISTEN, context, key, field, listener);
  }

  public void removeListener(String context, Id key, String field) {
    toAll(Op.UNLISTEN, context, key, field, null);
  }

  /** What this node holds as the closest node of a key (primary), or as one of its replicas. */
  public Hashtable localStore(boolean primary) {
    Hashtable h = new Hashtable();
    for (Map.Entry<List<Object>, Serializable> e : store.entrySet()) {
      Id key = (Id) e.getKey().get(1);
      boolean closest = endpoint.replicaSet(key, 1).getHandle(0)
          .equals(endpoint.getLocalNodeHandle());
      if (closest == primary)
        h.put(e.getKey().get(0) + "/" + key + "/" + e.getKey().get(2), e.getValue());
    }
    return h;
  }

  private synchronized Serializable apply(Request r) {
    Serializable old = store.get(r.entry);
    Serializable now = old;
    switch (r.op) {
      case GET:
        return old;
      case LISTEN:
        listeners.put(r.entry, (RemoteListener) r.value);
        return Boolean.TRUE;
      case UNLISTEN:
        return listeners.remove(r.entry) != null;
      case PUT:
        now = r.value;
        break;
      case REMOVE:
        now = null;
        break;
      default:
        ArrayList<Object> list = old instanceof Collection ? new ArrayList<Object>((Collection) old)
            : new ArrayList<Object>();
        for (Object v : (Collection) r.value)
          if (r.op == Op.DEL)
            list.remove(v);
          else if (!list.contains(v))
            list.add(v);
        now = list;
    }
    if (now == null)
      store.remove(r.entry);
    else
      store.put(r.entry, now);
    RemoteListener l = listeners.get(r.entry);
    if (l != null)
      l.changed((String) r.entry.get(0), (Id) r.entry.get(1), (String) r.entry.get(2), now);
    return old != null;
  }

  public boolean forward(RouteMessage message) {
    return true;
  }

  public void deliver(Id id, Message message) {
    if (message instanceof Request) {
      Request r = (Request) message;
      endpoint.route(null, new Reply(r.id, apply(r)), r.from);
    } else {
      Reply r = (Reply) message;
      CompletableFuture<Serializable> f = pending.get(r.id);
      if (f != null)
        f.complete(r.value);
    }
  }

  public void update(NodeHandle handle, boolean joined) {
  }
}

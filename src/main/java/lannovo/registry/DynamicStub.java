/*
 * Turns each call on a proxy of a remote interface into a DISPATCH event on the session bus, then
 * blocks until a reply with the same method name and call id arrives. init subscribes the handler
 * to events whose OBJ is the object id plus :RESULT. eventArrived files those replies in a shared
 * table and wakes the callers, while call publishes, waits and retransmits. The session and reply
 * table are transient, and readObject rebuilds them after deserialization.
 */
package lannovo.registry;

import lannovo.Context;
import lannovo.ERemote;
import lannovo.Session;
import lannovo.annotation.Granularity;
import lannovo.annotation.RemoteMethod;
import lannovo.core.pastry.Id;
import lannovo.exception.ConnectionException;
import lannovo.exception.RemoteException;
import lannovo.exception.SessionException;
import lannovo.exception.TimeoutException;
import lannovo.listener.RemoteEventListener;
import lannovo.util.Bus;
import lannovo.util.UID;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * The stub made at run time for an interface that has no stub class: each call is an event
 * sent as its method's granularity says, and waits for the reply as the generated stubs do.
 */
public class DynamicStub implements InvocationHandler, RemoteEventListener, Serializable {

  private final Properties eref;
  private final Class iface;
  private final String uid;
  private transient Session conn;
  private transient Hashtable subs;
  /**
   * Replies not yet taken, keyed by method name followed by call id; the table is also the monitor
   * that callers wait on.
   */
  private transient Hashtable<String, Hashtable> replies;

  public DynamicStub(Properties eref, Class iface) throws RemoteException {
    this.eref = eref;
    this.iface = iface;
    this.uid = eref.getProperty(Context.CLASS_ID);
    init();
  }

  /** A call id that no other call shares, in this process or another. */
  static String timestamp() {
    // Milliseconds and the UID joined by a dash; FileRegistry also uses this to tag its stub
    // request.
    return System.currentTimeMillis() + "-" + UID.getUID();
  }

  private void init() throws RemoteException {
    conn = Bus.getBus(eref);
    replies = new Hashtable<String, Hashtable>();
    subs = new Hashtable();
    subs.put("OBJ", uid + ":RESULT");
    try {
      conn.subscribe(this, subs);
    } catch (SessionException e) {
      throw new ConnectionException(e.getMessage());
    }
  }

  public void eventArrived(Hashtable event) {
    synchronized (replies) {
      // While a reply is still waiting, putIfAbsent keeps the first copy and ignores repeats from
      // retransmitted calls.
      replies.putIfAbsent((String) event.get("METHOD") + event.get("TIMESTAMP"), event);
      replies.notifyAll();
    }
  }

  public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
    // Methods are matched by name only, so any interface method called close, init, copy, getERef,
    // equals, hashCode or toString is handled here and never sent.
    switch (method.getName()) {
      case "close":
        conn.unsubscribe(this, subs);
        Bus.close();
        return null;
      case "init":
        init();
        return null;
      case "copy":
        return FileRegistry.loadStub(eref);
      case "getERef":
        return eref.clone();
      case "equals":
        return args[0] instanceof ERemote && eref.equals(((ERemote) args[0]).getERef());
      case "hashCode":
        return uid.hashCode();
      case "toString":
        return iface.getSimpleName() + "Stub[" + uid + "]";
      default:
        try {
          return call(method, args);
        } catch (InterruptedException | SessionException e) {
          // Restores the interrupt flag that wait cleared before the failure is wrapped as a
          // RemoteException.
          if (e instanceof InterruptedException)
            Thread.currentThread().interrupt();
          throw new RemoteException("Call to " + method.getName() + " failed: " + e);
        }
    }
  }

  private Object call(Method method, Object[] args) throws Throwable {
    RemoteMethod annotation = method.getAnnotation(RemoteMethod.class);
    // A method without @RemoteMethod is published to the topic as a MULTICALL.
    Granularity granularity = annotation == null ? Granularity.MULTICALL
        : annotation.granularity();
    String timestamp = timestamp();
    // Key and timestamp are fixed before the loop, so a reply to any retransmission satisfies the
    // same wait.
    String key = method.getName() + timestamp;
    Vector params = new Vector();
    if (args != null)
      params.addAll(Arrays.asList(args));

    for (int r = 0; r < Context.RETRANSMISSIONS; r++) {
      Hashtable msg = new Hashtable();
      msg.put("OBJECT", uid);
      msg.put("TYPE", "DISPATCH");
      msg.put("METHOD", method.getName());
      msg.put("TIMESTAMP", timestamp);
      msg.put("SOURCE_NHANDLE", conn.getLocalNodeHandle());
      if (granularity == Granularity.DIRECTCALL) {
        // DIRECTCALL takes the destination node handle from the first argument, so args must hold
        // at least one element.
        msg.put("DEST_NHANDLE", args[0]);
        conn.publishDirect(msg, params);
      } else if (granularity == Granularity.HOPPEDCALL) {
        msg.put("HOPPEDCALL", "true");
        msg.put("DYNAMIC_HOPPED_CALL", "true");
        msg.put("DEST_NHANDLE", objectNode());
        conn.publishDirect(msg, params);
      } else {
        conn.publish(msg, params);
      }

      Hashtable reply;
      synchronized (replies) {
        // Each attempt waits up to TIMEOUT times DELAY ms; Math.max(1, ...) keeps wait from
        // receiving 0, which would wait with no limit.
        long end = System.currentTimeMillis() + Context.TIMEOUT * Context.DELAY;
        while ((reply = replies.remove(key)) == null && System.currentTimeMillis() < end)
          replies.wait(Math.max(1, end - System.currentTimeMillis()));
      }
      if (reply != null) {
        if ("EXCEPTION".equals(reply.get("TYPE")))
          throw (Throwable) reply.get("object");
        return reply.get("object");
      }
    }
    // Reached once every attempt times out, or at once when RETRANSMISSIONS is not positive.
    throw new TimeoutException("Object seems to be down.");
  }

  /** The handle of the live node closest to the node that the reference names. */
  private Object objectNode() {
    // The hex node id is right-aligned into 20 bytes. Hex 1f gives one byte after 19 zeros, while
    // a 40-digit id with its top bit set gives 21 bytes with a sign byte, of which the last 20 are
    // kept.
    byte[] bytes = new BigInteger(eref.getProperty("lannovo.nodeID"), 16).toByteArray();
    byte[] material = new byte[20];
    int n = Math.min(20, bytes.length);
    System.arraycopy(bytes, bytes.length - n, material, 20 - n, n);
    return conn.getReplicaSet(new Id(material), 1).iterator().next();
  }

  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    // Rebuilds the transient session, subscription and reply table after the final fields are
    // read.
    in.defaultReadObject();
    try {
      init();
    } catch (RemoteException e) {
      throw new IOException(e);
    }
  }
}

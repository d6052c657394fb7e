/*
 * Serves the calls published to its uid by reflection. eventArrived finds a method of the remote
 * interface by name and argument count, invokes it on this object, and publishes a reply on
 * uid:RESULT. anycallEventArrived does the same for MANYCALL methods, gated by optional condition
 * methods. Replies are cached under method plus TIMESTAMP, so a retransmission gets the same reply
 * without a second run. Hopped calls trigger replication on busy nodes.
 */
package lannovo;

import lannovo.activation.ActivatorClient;
import lannovo.annotation.Granularity;
import lannovo.annotation.HoppedFaultTolerant;
import lannovo.annotation.LannovoRemoteInterface;
import lannovo.annotation.RemoteMethod;
import lannovo.core.NodeHandle;
import lannovo.exception.ConnectionException;
import lannovo.exception.RemoteException;
import lannovo.exception.SessionException;
import lannovo.exception.UnmatchedAnycallMethodException;
import lannovo.listener.BasicListener;
import lannovo.registry.FileRegistry;
import lannovo.util.Bus;
import lannovo.util.PriorityList;
import lannovo.util.UID;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * The skeleton of every class that implements an interface marked LannovoRemoteInterface: it
 * serves the calls addressed to its uid by reflection, with the reply format of the generated
 * skeletons.
 */
public class LannovoRemoteObject extends EventServer implements RemoteAnycallEventListener,
    ERemote {

  /**
   * Filter with OBJECT set to uid, passed to both subscribe and unsubscribe.
   */
  protected Hashtable subs = new Hashtable();
  /** Replies by method + TIMESTAMP, so a retransmitted call does not run twice. */
  private Hashtable receivedEvents = new Hashtable();
  /**
   * listeners is transient, so init recreates it when it is null.
   */
  private transient Hashtable<Class, Vector<BasicListener>> listeners =
      new Hashtable<Class, Vector<BasicListener>>();

  public LannovoRemoteObject() {
  }

  public LannovoRemoteObject(Properties env) throws RemoteException {
    super(env);
    if (!Registry.isConnected() && env.getProperty("lannovo-config.xml") != null)
      Registry.loadRegistry(env.getProperty("lannovo-config.xml"));
    // The class must implement an interface marked LannovoRemoteInterface. Otherwise
    // remoteInterface returns null and this line throws.
    className = remoteInterface().getName();
    uid = UID.getUID();
    // When env describes this class's stub, its classID is reused so existing stubs keep
    // reaching this object.
    if ((className + "Stub").equals(env.getProperty("lannovo.className"))
        && env.getProperty(Context.CLASS_ID) != null)
      uid = env.getProperty(Context.CLASS_ID);
    subs.put("OBJECT", uid);
    subscribe();
  }

  private void subscribe() throws RemoteException {
    try {
      conn.subscribe(this, subs);
    } catch (SessionException e) {
      throw new ConnectionException(e.getMessage());
    }
  }

  /** The most specific remote interface this object implements. */
  private Class remoteInterface() {
    // Checks only the interfaces each class declares directly, from the class up through its
    // superclasses; the first annotated one wins.
    for (Class c = getClass(); c != null; c = c.getSuperclass())
      for (Class i : c.getInterfaces())
        if (i.isAnnotationPresent(LannovoRemoteInterface.class))
          return i;
    return null;
  }

  /**
   * A null name, a negative count or a null granularity each match any method. A method without
   * RemoteMethod never matches a granularity filter. For example, (null, 2,
   * MANYCALL_LOCAL_CONDITION) finds the first two-argument method annotated as a local condition.
   */
  private Method remoteMethod(String name, int arguments, Granularity granularity) {
    for (Method m : remoteInterface().getMethods()) {
      RemoteMethod rm = m.getAnnotation(RemoteMethod.class);
      if ((name == null || m.getName().equals(name))
          && (arguments < 0 || m.getParameterCount() == arguments)
          && (granularity == null || (rm != null && rm.granularity() == granularity)))
        return m;
    }
    return null;
  }

  private Object invoke(Method m, Vector params) throws RemoteException {
    try {
      return m.invoke(this, params == null ? new Object[0] : params.toArray());
    } catch (InvocationTargetException e) {
      // A RemoteException thrown by the method passes through as is; any other cause is wrapped by
      // its toString.
      if (e.getCause() instanceof RemoteException)
        throw (RemoteException) e.getCause();
      throw new RemoteException(e.getCause().toString());
    } catch (IllegalAccessException | IllegalArgumentException e) {
      throw new RemoteException(e.toString());
    }
  }

  /**
   * A void method returns null, so its reply carries RESULT=VOID instead of an "object" entry.
   */
  private Hashtable reply(Hashtable event, String type, Object result) {
    Hashtable msg = new Hashtable();
    msg.put("OBJ", uid + ":RESULT");
    msg.put("TYPE", type);
    msg.put("METHOD", event.get("METHOD"));
    msg.put("TIMESTAMP", event.get("TIMESTAMP"));
    // The caller's handle is kept so that the reply can be sent directly back to it.
    if (event.get("SOURCE_NHANDLE") != null)
      msg.put("SOURCE_NHANDLE", event.get("SOURCE_NHANDLE"));
    if (result != null)
      msg.put("object", result);
    else
      msg.put("RESULT", "VOID");
    return msg;
  }

  public void eventArrived(Hashtable event) {
    String method = (String) event.get("METHOD");
    // Handled before the duplicate cache, so each stub request is served anew.
    if ("getBytes".equals(method)) {
      sendStubBytes(event);
      return;
    }
    // For example, METHOD "add" with TIMESTAMP 42 gives the key "add42". A retransmission with
    // that key resends the cached reply.
    String key = method + event.get("TIMESTAMP");
    Hashtable msg = (Hashtable) receivedEvents.get(key);
    if (msg == null) {
      Vector params = (Vector) event.get("object");
      Method m = remoteMethod(method, params == null ? 0 : params.size(), null);
      try {
        if (m == null)
          throw new RemoteException("No remote method " + method + " in " + className);
        msg = reply(event, "DISPATCH", invoke(m, params));
      } catch (RemoteException e) {
        // The exception itself travels as the reply's object.
        msg = reply(event, "EXCEPTION", e);
      }
      receivedEvents.put(key, msg);
    }
    try {
      if (event.get("SOURCE_NHANDLE") == null)
        dispatchEvent(msg);
      else
        dispatchDirectEvent(msg);
    } catch (RemoteException e) {
      e.printStackTrace();
    }
    // Replication runs only after the reply has been sent.
    if (event.get("HOPPEDCALL") != null)
      replicate();
  }

  /** Serves the bytes of the stub's class file from classStore, on uid:RESULTDYNAMIC. */
  private void sendStubBytes(Hashtable event) {
    Hashtable msg = new Hashtable();
    msg.put("OBJ", uid + ":RESULTDYNAMIC");
    msg.put("METHOD", "getBytes");
    msg.put("TIMESTAMP", event.get("TIMESTAMP"));
    try {
      try {
        // classStore is joined without a separator, so it must end with one.
        msg.put("object", getBytes(classStore + Bus.getClassName(className) + "Stub.class"));
        msg.put("TYPE", "DISPATCH");
      } catch (IOException e) {
        msg.put("object", e);
        msg.put("TYPE", "EXCEPTION");
      }
      dispatchEvent(msg);
    } catch (RemoteException e) {
      e.printStackTrace();
    }
  }

  /**
   * A manycall: when the local condition holds, the method runs and the global condition is
   * checked on its result; the call ends there when it holds, else it goes on to the next member
   * with the result in place of the first argument.
   */
  public Hashtable anycallEventArrived(Hashtable msg) throws UnmatchedAnycallMethodException {
    String method = (String) msg.get("METHOD");
    // A count of -1 ignores the number of arguments; only methods annotated MANYCALL are
    // considered.
    Method target = remoteMethod(method, -1, Granularity.MANYCALL);
    if (target == null)
      throw new UnmatchedAnycallMethodException(method);
    String key = method + msg.get("TIMESTAMP");
    Hashtable m1 = (Hashtable) receivedEvents.get(key);
    if (m1 != null)
      return m1;
    Vector params = (Vector) msg.get("object");
    try {
      // The forwarded message starts as a clone, so it keeps every field of the incoming one.
      m1 = (Hashtable) msg.clone();
      // When the local condition fails, the call goes on unchanged, with ANYCALL_RESULT TRUE.
      if (condition(Granularity.MANYCALL_LOCAL_CONDITION, params)) {
        Object rc = invoke(target, params);
        // For example, with params [5, "x"] and a result of 8, next is [8, "x"]. The global
        // condition is tested on next, and next is forwarded if the test fails.
        Vector next = new Vector(params);
        next.set(0, rc);
        if (condition(Granularity.MANYCALL_GLOBAL_CONDITION, next)) {
          m1 = reply(msg, "DISPATCH", rc);
          // ANYCALL_RESULT is FALSE on a final answer or an exception, and TRUE whenever the call
          // continues.
          m1.put("ANYCALL_RESULT", Boolean.FALSE);
        } else {
          m1.put("STATUS", "MANYCALL");
          m1.put("object", next);
          m1.put("ANYCALL_RESULT", Boolean.TRUE);
        }
      } else {
        m1.put("ANYCALL_RESULT", Boolean.TRUE);
      }
    } catch (RemoteException e) {
      m1 = reply(msg, "EXCEPTION", e);
      m1.put("ANYCALL_RESULT", Boolean.FALSE);
    }
    receivedEvents.put(key, m1);
    return m1;
  }

  private boolean condition(Granularity granularity, Vector params) throws RemoteException {
    Method m = remoteMethod(null, params.size(), granularity);
    // A missing condition method counts as satisfied. A present one counts only if it returns
    // Boolean.TRUE, so null counts as false.
    return m == null || Boolean.TRUE.equals(invoke(m, params));
  }

  /**
   * After a hopped call, activates copies on the nodes that call this object most; one call at a
   * time, so that a node gets one copy.
   */
  private synchronized void replicate() {
    HoppedFaultTolerant hft =
        (HoppedFaultTolerant) remoteInterface().getAnnotation(HoppedFaultTolerant.class);
    PriorityList hops = conn.getComponentHops(uid);
    if (hft == null || hops == null)
      return;
    ActivatorClient activator = conn.getActivator();
    int placed = 0;
    for (Object hop : hops) {
      // placed counts every non-local hop, including hops already active. With replicas=2 and hops
      // [local, A, B, C], only A and B are considered.
      if (placed == hft.replicas())
        break;
      if (hop.equals(conn.getLocalNodeHandle()))
        continue;
      placed++;
      try {
        if (!activator.isAlreadyActive((NodeHandle) hop, uid))
          activator.activate((NodeHandle) hop, this);
      } catch (RemoteException e) {
        e.printStackTrace();
      }
    }
  }

  public void addListener(Class eventClass, BasicListener listener) {
    listeners.computeIfAbsent(eventClass, c -> new Vector<BasicListener>()).add(listener);
  }

  public void removeListener(Class eventClass, BasicListener listener) {
    Vector<BasicListener> v = listeners.get(eventClass);
    if (v != null)
      v.remove(listener);
  }

  /** Publishes event on uid:RESULT:<its class's simple name>, and tells the local listeners. */
  public void triggerEvent(Serializable event) throws RemoteException {
    String name = event.getClass().getSimpleName();
    Hashtable msg = new Hashtable();
    msg.put("OBJ", uid + ":RESULT:" + name);
    msg.put("TYPE", "DISPATCH");
    msg.put("METHOD", name);
    dispatchEvent(msg, event);
    // Iterates over a copy, so a listener may remove itself from onEvent.
    Vector<BasicListener> v = listeners.get(event.getClass());
    if (v != null)
      for (BasicListener l : new Vector<BasicListener>(v))
        l.onEvent(event);
  }

  /** Connects again and serves calls here, as a moved object or a replica. */
  public void init() throws RemoteException {
    conn = Bus.getBus(eref);
    if (listeners == null)
      listeners = new Hashtable<Class, Vector<BasicListener>>();
    subscribe();
  }

  public void close() throws RemoteException {
    try {
      // Unsubscribes before closing the bus, while conn can still reach it.
      conn.unsubscribe(this, subs);
      Bus.close();
    } catch (SessionException e) {
      throw new ConnectionException(e.getMessage());
    }
  }

  public ERemote copy() throws RemoteException {
    return FileRegistry.loadStub(getERef());
  }
}

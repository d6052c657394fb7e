/*
 * Registers this object as an interceptor of the object whose classID its env gives, then handles
 * each intercepted call. For a call, it finds a public method here with the call's name and
 * argument count and invokes it. A Vector result replaces the call's arguments, and the call is
 * always handed on through continueInterception. The constructor fills subs before init, because
 * init registers with that table.
 */
package lannovo;

import lannovo.exception.ConnectionException;
import lannovo.exception.RemoteException;
import lannovo.exception.SessionException;
import lannovo.registry.FileRegistry;
import lannovo.util.Bus;
import lannovo.util.UID;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * An interceptor of the object whose lannovo.classID its env names: each published call to that
 * object first runs the method of the same name here; a Vector it returns replaces the call's
 * arguments.
 */
public class LannovoRemoteInterceptorObject extends EventServer implements
    RemoteInterceptorListener, EInterceptor {

  protected Hashtable subs = new Hashtable();

  public LannovoRemoteInterceptorObject() {
  }

  public LannovoRemoteInterceptorObject(Properties env) throws RemoteException {
    super(env);
    className = getClass().getName();
    uid = UID.getUID();
    // subs holds the intercepted object's classID, not this object's uid. addInterceptor and
    // removeInterceptor both derive the topic and the interceptor id from this same table.
    subs.put("OBJECT", env.getProperty(Context.CLASS_ID));
    init();
  }

  public void interceptorEventArrived(Hashtable request, ArrayList interceptors)
      throws RemoteException {
    Vector args = (Vector) request.get("object");
    // A call with no "object" entry becomes an empty array, so only zero-argument methods can
    // match it.
    Object[] params = args == null ? new Object[0] : args.toArray();
    for (Method m : getClass().getMethods())
      if (m.getName().equals(request.get("METHOD")) && m.getParameterCount() == params.length) {
        try {
          Object result = m.invoke(this, params);
          // A null or non-Vector result leaves the arguments as they were. For example, a returned
          // Vector of two strings becomes the two arguments the call goes on with.
          if (result instanceof Vector)
            request.put("object", result);
        } catch (InvocationTargetException e) {
          // Throwing here skips continueInterception, so the call is not passed on.
          throw new RemoteException("Unable to intercept " + m.getName() + ": " + e.getCause());
        } catch (IllegalAccessException | IllegalArgumentException e) {
          throw new RemoteException("Unable to intercept " + m.getName() + ": " + e);
        }
        break;
      }
    // This also runs when no method matched, so such calls pass through unchanged.
    conn.continueInterception(request, interceptors);
  }

  /** Stops intercepting the object's calls. */
  public void removeInterceptor() throws RemoteException {
    try {
      conn.removeInterceptor(subs);
    } catch (SessionException e) {
      throw new ConnectionException(e.getMessage());
    }
  }

  public void init() throws RemoteException {
    // conn is transient, so it is rebuilt from eref.
    conn = Bus.getBus(eref);
    try {
      conn.addInterceptor(this, subs);
    } catch (SessionException e) {
      throw new ConnectionException(e.getMessage());
    }
  }

  public void close() throws RemoteException {
    Bus.close();
  }

  public ERemote copy() throws RemoteException {
    return FileRegistry.loadStub(getERef());
  }
}

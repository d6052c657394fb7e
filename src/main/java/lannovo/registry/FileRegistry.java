/*
 * Turns reference property sets, read from a properties or XML file when needed, into ERemote
 * stubs. loadStub first looks for the named stub class on the class path. Failing that, it asks
 * the remote object for the class bytes and defines them in a fresh StubLoader, and as a last
 * resort it wraps the interface in a DynamicStub proxy. Constructor failures are unwrapped, so a
 * RemoteException thrown by a stub reaches the caller unchanged.
 */
package lannovo.registry;

import lannovo.Context;
import lannovo.ERemote;
import lannovo.Session;
import lannovo.exception.RemoteException;
import lannovo.exception.SessionException;
import lannovo.util.Bus;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.Hashtable;
import java.util.Properties;

/**
 * References kept in files: loads them and makes the stubs they name.
 */
public class FileRegistry {

  /** The properties in file: XML when its name ends in .xml, else plain. */
  public static Properties getEnvironment(String file) throws RemoteException {
    // try-with-resources closes the file even when parsing fails; any IOException, such as a
    // missing file, becomes a RemoteException.
    try (InputStream in = new FileInputStream(file)) {
      Properties p = new Properties();
      if (file.endsWith(".xml"))
        p.loadFromXML(in);
      else
        p.load(in);
      return p;
    } catch (IOException e) {
      throw new RemoteException("Impossible to get object properties: " + e.getMessage());
    }
  }

  public static ERemote loadERef(String file) throws RemoteException {
    return loadStub(getEnvironment(file));
  }

  public static ERemote loadERef(Properties eref) throws RemoteException {
    return loadStub(eref);
  }

  /**
   * The stub class the reference names when the class path has it; else its bytes, asked from
   * the object; else a stub made at run time over the object's interface.
   */
  public static ERemote loadStub(Properties eref) throws RemoteException {
    String stubName = eref.getProperty("lannovo.className");
    // A reference without an object id is refused before any class is loaded or any event is sent.
    if (eref.getProperty(Context.CLASS_ID) == null)
      throw new RemoteException("The reference names no object: " + stubName);
    try {
      Class stubClass;
      try {
        stubClass = Class.forName(stubName);
      } catch (ClassNotFoundException e) {
        byte[] bytes = fetchStubBytes(eref);
        if (bytes == null) {
          // The interface name is the stub name minus its last four characters; for example,
          // pkg.SimpleStub gives pkg.Simple.
          Class iface = Class.forName(stubName.substring(0, stubName.length() - 4));
          return (ERemote) Proxy.newProxyInstance(iface.getClassLoader(), new Class[] {iface},
              new DynamicStub(eref, iface));
        }
        // Each fetched stub gets its own loader, so fetching the same stub twice gives two
        // distinct classes.
        stubClass = new StubLoader().define(bytes);
      }
      // Every stub class, found or fetched, needs a public constructor that takes the reference
      // Properties.
      return (ERemote) stubClass.getConstructor(Properties.class).newInstance(eref);
    } catch (InvocationTargetException e) {
      // A RemoteException from the constructor is rethrown as is; other causes are wrapped with
      // their message.
      if (e.getCause() instanceof RemoteException)
        throw (RemoteException) e.getCause();
      throw new RemoteException("Impossible to load stub: " + e.getCause());
    } catch (ReflectiveOperationException e) {
      throw new RemoteException("Impossible to load stub: " + e);
    }
  }

  /** Makes an interceptor of implClassName, with the env that names the intercepted object. */
  public static ERemote loadInterceptor(Properties env, String implClassName)
      throws RemoteException {
    try {
      return (ERemote) Class.forName(implClassName).getConstructor(Properties.class)
          .newInstance(env);
    } catch (InvocationTargetException e) {
      if (e.getCause() instanceof RemoteException)
        throw (RemoteException) e.getCause();
      throw new RemoteException("Impossible to load interceptor: " + e.getCause());
    } catch (ReflectiveOperationException e) {
      throw new RemoteException("Impossible to load interceptor: " + e);
    }
  }

  /** Asks the object for its stub's class file; null when it has none or does not answer. */
  private static byte[] fetchStubBytes(Properties eref) throws RemoteException {
    Session conn = Bus.getBus(eref);
    String uid = eref.getProperty(Context.CLASS_ID);
    Hashtable filter = new Hashtable();
    // Listens on :RESULTDYNAMIC rather than the :RESULT that DynamicStub uses, so the stub request
    // and ordinary replies stay apart.
    filter.put("OBJ", uid + ":RESULTDYNAMIC");
    // The one-element array lets the lambda store the reply, and it also serves as the monitor the
    // caller waits on.
    Hashtable[] reply = new Hashtable[1];
    lannovo.listener.RemoteEventListener listener = event -> {
      synchronized (reply) {
        reply[0] = event;
        reply.notifyAll();
      }
    };
    try {
      conn.subscribe(listener, filter);
      Hashtable request = new Hashtable();
      request.put("OBJECT", uid);
      request.put("TYPE", "DISPATCH");
      request.put("METHOD", "getBytes");
      request.put("TIMESTAMP", DynamicStub.timestamp());
      conn.publish(request);
      synchronized (reply) {
        long end = System.currentTimeMillis() + Context.TIMEOUT * Context.DELAY;
        while (reply[0] == null && System.currentTimeMillis() < end)
          reply.wait(Math.max(1, end - System.currentTimeMillis()));
      }
      conn.unsubscribe(listener, filter);
    } catch (SessionException | InterruptedException e) {
      throw new RemoteException("Impossible to ask for the stub class: " + e);
    }
    // No reply within TIMEOUT times DELAY ms, or a reply whose TYPE is not DISPATCH, yields no
    // bytes and leads loadStub to the dynamic proxy.
    if (reply[0] == null || !"DISPATCH".equals(reply[0].get("TYPE")))
      return null;
    return (byte[]) reply[0].get("object");
  }

  private static class StubLoader extends ClassLoader {
    StubLoader() {
      super(FileRegistry.class.getClassLoader());
    }

    Class define(byte[] bytes) {
      // A null name makes defineClass take the class name from the bytes themselves.
      return defineClass(null, bytes, 0, bytes.length);
    }
  }
}

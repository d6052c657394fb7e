package lannovo.util;

import lannovo.Session;
import lannovo.SessionFactory;
import lannovo.activation.ActivatorImpl;
import lannovo.exception.ConnectionException;
import lannovo.exception.RemoteException;
import lannovo.exception.SessionException;

import java.util.Hashtable;
import java.util.Properties;

/**
 * The process's one session, shared by all its remote objects and stubs.
 */
public class Bus {

  /** The uid that the activators of all nodes share. */
  public static final String ACTIVATOR_UID = "lannovo.activation.Activator";

  /**
   * Null until getBus opens the session, and again after close, so the next getBus opens a new
   * one.
   */
  private static Session session = null;

  /** Opens the session on first use, and starts this node's activator. */
  public static Session getBus(Hashtable env) throws RemoteException {
    // The lock covers only opening the session. Only the call that opens it goes on to start the
    // activator, after the lock is released.
    synchronized (Bus.class) {
      if (session != null)
        return session;
      try {
        session = SessionFactory.createSession(env);
      } catch (SessionException e) {
        // Only the message of the session failure is kept.
        throw new ConnectionException(e.getMessage());
      }
    }
    Properties p = new Properties();
    p.putAll(env);
    new ActivatorImpl(activatorEnv(p));
    return session;
  }

  /** env with the class and uid of the activators. */
  public static Properties activatorEnv(Properties env) {
    // Cloned so the caller's settings stay as they were.
    Properties p = (Properties) env.clone();
    p.remove("lannovo-config.xml");
    p.setProperty("lannovo.classID", ACTIVATOR_UID);
    p.setProperty("lannovo.className", "lannovo.activation.ActivatorStub");
    return p;
  }

  public static synchronized void close() {
    if (session != null) {
      try {
        // A failure to close is ignored. The session is cleared either way.
        session.close();
      } catch (SessionException e) {
      }
      session = null;
    }
  }

  /** The path form of a class name: a.b.C gives a/b/C. */
  public static String getClassName(String name) {
    return name.replace('.', '/');
  }
}

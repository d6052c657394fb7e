/*
 * Wraps one listener object as a Scribe client for a topic and routes work by what the listener
 * implements. Deliveries go to RemoteEventListener, anycasts passing through go to
 * RemoteAnycallEventListener, and intercepted events go to RemoteInterceptorListener. The session
 * is used only to send an anycall result straight to its caller.
 */
package lannovo.session.pastry;

import lannovo.RemoteAnycallEventListener;
import lannovo.Session;
import lannovo.core.Topic;
import lannovo.core.pastry.LannovoContent;
import lannovo.exception.RemoteException;
import lannovo.exception.SessionException;
import lannovo.exception.UnmatchedAnycallMethodException;
import lannovo.listener.RemoteEventListener;
import lannovo.listener.RemoteInterceptorListener;
import lannovo.session.LannovoApplicationListener;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.logging.Logger;

import rice.p2p.scribe.ScribeClient;
import rice.p2p.scribe.ScribeContent;

/**
 * The member of a topic behind one listener: hands it the events, anycalls and intercepted
 * events of the topic.
 */
public class NotificationParser implements ScribeClient, LannovoApplicationListener {

  private static final Logger logger = Logger.getLogger(NotificationParser.class.getName());

  private final Object listener;
  private final Session session;

  public NotificationParser(Object listener, Session session) {
    this.listener = listener;
    this.session = session;
  }

  public void deliver(rice.p2p.scribe.Topic topic, ScribeContent content) {
    // Events reach only a RemoteEventListener; any other listener ignores them.
    if (listener instanceof RemoteEventListener)
      ((RemoteEventListener) listener).eventArrived(((LannovoContent) content).getData());
  }

  public LannovoContent interceptAnycast(Topic topic, LannovoContent content) {
    // A listener that does not take anycalls, or one that throws UnmatchedAnycallMethodException,
    // lets the content pass on unchanged.
    if (!(listener instanceof RemoteAnycallEventListener))
      return content;
    try {
      return new LannovoContent(
          ((RemoteAnycallEventListener) listener).anycallEventArrived(content.getData()));
    } catch (UnmatchedAnycallMethodException e) {
      return content;
    }
  }

  /** Takes an anycast whose result is final, and sends that result to the caller. */
  public boolean anycast(rice.p2p.scribe.Topic topic, ScribeContent content) {
    Hashtable data = ((LannovoContent) content).getData();
    // Only data whose ANYCALL_RESULT is Boolean.FALSE is taken. A missing key or any other value
    // returns false, and the anycast goes on.
    if (!Boolean.FALSE.equals(data.get("ANYCALL_RESULT")))
      return false;
    try {
      session.publishDirect(data);
    } catch (SessionException e) {
      logger.warning("Unable to send the anycall result: " + e);
    }
    // Returns true even when sending fails, so the anycast stops here and the failure is only
    // logged.
    return true;
  }

  public void receiveInterceptorMessage(Hashtable content, ArrayList interceptors) {
    // Expects a RemoteInterceptorListener; any other listener makes the cast throw.
    try {
      ((RemoteInterceptorListener) listener).interceptorEventArrived(content, interceptors);
    } catch (RemoteException e) {
      logger.warning("Interceptor failed: " + e);
    }
  }
}

package lannovo.listener;

import lannovo.exception.RemoteException;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Receives the events it intercepts, with the interceptors still to come.
 */
public interface RemoteInterceptorListener {

  /**
   * Passing interceptors on to continueInterception lets the call proceed.
   */
  public void interceptorEventArrived(Hashtable event, ArrayList interceptors)
      throws RemoteException;
}

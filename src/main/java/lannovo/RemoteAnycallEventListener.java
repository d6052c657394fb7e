package lannovo;

import lannovo.exception.UnmatchedAnycallMethodException;

import java.util.Hashtable;

/**
 * A group member that answers anycalls: it returns the request with its result filled in.
 */
public interface RemoteAnycallEventListener extends RemoteEventListener {

  /**
   * In LannovoRemoteObject, ANYCALL_RESULT TRUE in the returned table passes the call on.
   */
  public Hashtable anycallEventArrived(Hashtable event) throws UnmatchedAnycallMethodException;
}

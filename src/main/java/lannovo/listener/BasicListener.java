package lannovo.listener;

import java.io.Serializable;

/**
 * Told of the events a remote object triggers.
 */
public interface BasicListener {

  /**
   * In LannovoRemoteObject, this runs on the triggering thread after the event is published.
   */
  public void onEvent(Serializable event);
}

/*
 * Wraps an event table as Scribe content, holding the given table itself, with no copy.
 */
package lannovo.core.pastry;

import java.util.Hashtable;

import rice.p2p.scribe.ScribeContent;

/**
 * <p/> The event a Lannovo message carries.
 */
public class LannovoContent implements ScribeContent {

  private final Hashtable data;

  public LannovoContent(Hashtable data) {
    this.data = data;
  }

  public Hashtable getData() {
    return data;
  }

  public String toString() {
    return "[LannovoContent " + data + "]";
  }
}

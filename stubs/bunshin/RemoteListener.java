// Stand-in for the Bunshin DHT, which no registry serves: written from this project's callers.
package bunshin;

import java.io.Serializable;

import rice.p2p.commonapi.Id;

/** Kept with a DHT entry; called on each node that applies a change to it. */
public interface RemoteListener extends Serializable {

  /** value is the entry's new value, or null when it was removed. */
  public void changed(String context, Id key, String field, Serializable value);
}

// Stand-in for the overlay library (FreePastry is not served by any registry): Scribe trees on the
// stand-in overlay, written from this project's callers.
package rice.p2p.scribe;

import java.io.Serializable;

import rice.p2p.commonapi.Id;

/** A multicast group, known by its id. */
public class Topic implements Serializable {

  protected Id id;

  public Topic(Id id) {
    this.id = id;
  }

  public Id getId() {
    return id;
  }

  public boolean equals(Object o) {
    return o instanceof Topic && id.equals(((Topic) o).id);
  }

  public int hashCode() {
    return id.hashCode();
  }

  public String toString() {
    return "[Topic " + id + "]";
  }
}

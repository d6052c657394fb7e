// Stand-in for the overlay library (FreePastry is not served by any registry): Scribe trees on the
// stand-in overlay, written from this project's callers.
package rice.p2p.scribe;

import java.io.Serializable;

public interface ScribeContent extends Serializable {
}

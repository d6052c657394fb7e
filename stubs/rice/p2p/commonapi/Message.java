// Stand-in for the overlay library (FreePastry is not served by any registry): a small
// full-membership overlay over loopback TCP, written from this project's callers.
package rice.p2p.commonapi;

import java.io.Serializable;

public interface Message extends Serializable {
}

// Stand-in for the overlay library (FreePastry is not served by any registry): a small
// full-membership overlay over loopback TCP, written from this project's callers.
package rice.pastry;

import java.math.BigInteger;
import java.util.Arrays;

import rice.p2p.commonapi.Id;

/** A 160-bit id on the ring, equal to any other NodeId of the same bytes. */
public class NodeId implements Id {

  static final BigInteger RING = BigInteger.ONE.shiftLeft(160);

  private final byte[] material;

  public NodeId(byte[] material) {
    this.material = material.clone();
  }

  /** The id as a number on the ring. */
  public BigInteger toBigInteger() {
    return new BigInteger(1, material).mod(RING);
  }

  /** The distance to another id, the shorter way round the ring. */
  public BigInteger distance(NodeId other) {
    BigInteger d = toBigInteger().subtract(other.toBigInteger()).abs();
    return d.min(RING.subtract(d));
  }

  public boolean equals(Object o) {
    return o instanceof NodeId && Arrays.equals(material, ((NodeId) o).material);
  }

  public int hashCode() {
    return Arrays.hashCode(material);
  }

  public String toString() {
    StringBuilder sb = new StringBuilder();
    for (byte b : material)
      sb.append(String.format("%02X", b));
    return sb.toString();
  }
}

/*
 * Counts sightings of each item under the object's lock; iterator() hands out a snapshot ordered
 * from highest count to lowest, which later updates don't change.
 */
package lannovo.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

/**
 * Counts how often each item is seen; iterates the most counted first.
 */
public class PriorityList<T> implements Iterable<T>, Serializable {

  private final Hashtable<T, Integer> counts = new Hashtable<T, Integer>();

  public synchronized void update(T item) {
    Integer n = counts.get(item);
    counts.put(item, n == null ? 1 : n + 1);
  }

  public synchronized Iterator<T> iterator() {
    List<T> items = new ArrayList<T>(counts.keySet());
    // Subtracting a from b sorts in descending order: counts 5 and 2 put the item seen 5 times
    // first. Items with equal counts keep no set order.
    items.sort((a, b) -> counts.get(b) - counts.get(a));
    return items.iterator();
  }

  public String toString() {
    return counts.toString();
  }
}

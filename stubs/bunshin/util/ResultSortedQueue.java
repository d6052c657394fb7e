// Stand-in for the Bunshin DHT, which no registry serves: written from this project's callers.
package bunshin.util;

import java.io.Serializable;
import java.util.TreeMap;

/** The values found under one index key, sorted by their second key. */
public class ResultSortedQueue extends TreeMap<String, Serializable> {
}

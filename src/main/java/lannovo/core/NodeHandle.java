package lannovo.core;

/**
 * A reference to a node of the overlay, that can be sent in events.
 */
public interface NodeHandle {
}

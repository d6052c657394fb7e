package lannovo.core;

/**
 * A node of the overlay.
 */
public interface Node {
}

package lannovo.core;

/**
 * An id on the overlay.
 */
public interface Id {
}

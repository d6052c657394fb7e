package lannovo.core;

/**
 * A subscriber of topics on the local node.
 */
public interface Client {
}

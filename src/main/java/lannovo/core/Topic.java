package lannovo.core;

/**
 * A group of subscribers that events are published to.
 */
public interface Topic {
}

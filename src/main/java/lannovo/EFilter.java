package lannovo;

/**
 * Marks a class for which Filterc writes an interceptor skeleton.
 */
public interface EFilter {
}

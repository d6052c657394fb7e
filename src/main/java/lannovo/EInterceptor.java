package lannovo;

/**
 * A remote object that intercepts the calls to another.
 */
public interface EInterceptor extends ERemote {
}

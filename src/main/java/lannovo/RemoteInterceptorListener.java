package lannovo;

/**
 * The listener of interceptor objects.
 */
public interface RemoteInterceptorListener extends lannovo.listener.RemoteInterceptorListener {
}

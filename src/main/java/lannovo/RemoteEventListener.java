package lannovo;

/**
 * The event listener of stubs and skeletons.
 */
public interface RemoteEventListener extends lannovo.listener.RemoteEventListener {
}

/*
 * Callback contract through which a listener receives each SpriteEvent it is handed.
 */
package lannovo.samples.listener;

public interface SpriteListener {
    public void onEvent(SpriteEvent event);
}
